// Stand-in for the platform: opens forms from their show parameters, as the client asks the platform to.
package kd.bos.host;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;

/**
 * Opens a form: the view (a list view for forms of type list and treelist, and for a list show parameter
 * such as an F7 list's), its model, page cache, controls and plugins, then the opening events. The
 * returned view takes the host's actions (click, itemClick, customEvent, doOperation, answerConfirm,
 * upload, clickF7, closeChild, ...).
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
        boolean list = "list".equals(type) || "treelist".equals(type);
        if (parameter instanceof BillShowParameter && list) {
            // The bill form of a list's entity shares the list's id; only the list is described.
            definition = FormDefinition.undescribed(parameter.getFormId());
            list = false;
        }
        AbstractFormView view = list || parameter instanceof ListShowParameter ? new ListView() : new FormView();
        view.init(parameter, definition, parentView);
        view.open();
        return view;
    }
}
