// Stand-in for the platform: opens forms from their show parameters, as the client asks the platform to.
package kd.bos.host;

import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.list.ListView;

/**
 * Opens a form: the view (a list view for forms of type list and treelist), its model, page cache,
 * controls and plugins, then the opening events. The returned view takes the host's actions
 * (click, itemClick, customEvent, doOperation, answerConfirm, upload, closeChild, ...).
 */
public final class FormHost {

    private FormHost() {
    }

    /** Opens a root form. */
    public static AbstractFormView open(FormShowParameter parameter) {
        return open(parameter, null);
    }

    /** Opens a form shown by the parent view (null for a root form). */
    public static AbstractFormView open(FormShowParameter parameter, AbstractFormView parentView) {
        FormDefinition definition = FormDefinition.get(parameter.getFormId());
        String type = definition.getConfig().getType();
        AbstractFormView view;
        if ("list".equals(type) || "treelist".equals(type)) {
            view = new ListView();
        } else {
            view = new FormView();
        }
        view.init(parameter, definition, parentView);
        view.open();
        return view;
    }
}
