// Stand-in for the platform: the runtime configuration of a form, read from its form definition.
package kd.bos.form;

import kd.bos.host.FormDefinition;

public class FormMetadataCache {

    private FormMetadataCache() {
    }

    public static FormConfig getFormConfig(String formId) {
        return FormDefinition.get(formId).getConfig();
    }
}
