// Stand-in for the platform: a vector icon of a form's design metadata.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.control.Vector;
import kd.bos.metadata.form.ControlAp;

public class VectorAp extends ControlAp<Vector> {

    private Boolean clickable;

    private String fontClass;

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setfontClass(String fontClass) {
        this.fontClass = fontClass;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        put(map, "clickable", clickable);
        put(map, "fontClass", fontClass);
        return map;
    }

    @Override
    protected Vector createRuntimeControl() {
        return new Vector();
    }
}
