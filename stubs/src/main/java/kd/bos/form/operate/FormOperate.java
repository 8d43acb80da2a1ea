// Stand-in for the platform: an operation started from a form or list view.
package kd.bos.form.operate;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.mvc.list.ListView;

public class FormOperate extends AbstractOperate {

    public FormOperate(String operateKey, IFormView view) {
        super(operateKey, view);
    }

    /** A list runs the operation on its selected rows; on a form the operation's work is the client's. */
    @Override
    public OperationResult execute() {
        if (getView() instanceof ListView) {
            return ((ListView) getView()).executeOperate(this);
        }
        return new OperationResult();
    }
}
