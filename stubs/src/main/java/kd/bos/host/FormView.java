// Stand-in for the platform: the view of a form that is not a list.
package kd.bos.host;

import kd.bos.form.AbstractFormView;

public class FormView extends AbstractFormView {
}
