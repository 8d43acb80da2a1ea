// Stand-in for the platform: the runtime configuration of a form (caption, entity type, plugins).
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {

    private String formId;

    private LocaleString caption;

    private String entityTypeId;

    private String type;

    private final List<String> plugins = new ArrayList<>();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    /** The entity the form's model is built from. */
    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    /** form, list, treelist or bill. */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** Plugin class names, in order. */
    public List<String> getPlugins() {
        return plugins;
    }
}
