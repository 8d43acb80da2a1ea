// Stand-in for the platform: the edit control of a basedata field (F7 listeners, the F7 lookup list).
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends Control {

    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /** The lookup list of the field's entity that the F7 button opens, as the listeners left it in beforeF7Select. */
    public ListShowParameter createF7Parameter() {
        BasedataProp field = (BasedataProp) view.getModel().getDataEntity().getDynamicObjectType().getProperty(key);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(field.getBaseEntityId());
        parameter.setLookUp(true);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, parameter);
        for (BeforeF7SelectListener listener : new ArrayList<>(beforeF7SelectListeners)) {
            listener.beforeF7Select(event);
        }
        return parameter;
    }
}
