// Stand-in for the platform: an image of a form's design metadata.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class ImageAp extends ControlAp<Control> {

    private String imageKey;

    public void setImageKey(String imageKey) {
        this.imageKey = imageKey;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        put(map, "imageKey", imageKey);
        return map;
    }

    @Override
    protected Control createRuntimeControl() {
        return new Control();
    }
}
