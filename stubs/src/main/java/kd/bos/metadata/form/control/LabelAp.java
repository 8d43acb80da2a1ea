// Stand-in for the platform: a label of a form's design metadata.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.control.Label;
import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp<Label> {

    private Integer fontSize;

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    /**
     * The name is the label's caption.
     */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        put(map, "caption", getName());
        put(map, "fontSize", fontSize);
        return map;
    }

    @Override
    protected Label createRuntimeControl() {
        return new Label();
    }
}
