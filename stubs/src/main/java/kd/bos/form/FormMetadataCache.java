// Stand-in for the platform: the runtime configuration and controls of a form, read from its form definition.
package kd.bos.form;

import kd.bos.form.container.Container;
import kd.bos.host.FormDefinition;

public class FormMetadataCache {

    private FormMetadataCache() {
    }

    public static FormConfig getFormConfig(String formId) {
        return FormDefinition.get(formId).getConfig();
    }

    /** The form's root control: a container holding the form's controls. */
    public static Container getRootControl(String formId) {
        Container root = new Container();
        root.setKey(formId);
        root.getItems().addAll(FormDefinition.get(formId).createControls());
        return root;
    }
}
