// Stand-in for the platform: a field of a form's design metadata.
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<Control> {

    @Override
    protected Control createRuntimeControl() {
        return new Control();
    }
}
