// Stand-in for the platform: an operation of a view (key, name from the form definition), run by the host between before/afterDoOperation.
package kd.bos.form.operate;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.host.FormDefinition;

public abstract class AbstractOperate {

    private final String operateKey;

    private final IFormView view;

    protected AbstractOperate(String operateKey, IFormView view) {
        this.operateKey = operateKey;
        this.view = view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public IFormView getView() {
        return view;
    }

    /** The operation's name in its form's definition; null when the form names none. */
    public LocaleString getOperateName() {
        String name = FormDefinition.get(view.getFormShowParameter().getFormId()).getOperationName(operateKey);
        return name == null ? null : new LocaleString("zh_CN", name);
    }

    /** The kind of the operation: its key up to the first "_" ("donothing_new" is a donothing). */
    public String getOperateType() {
        int i = operateKey.indexOf('_');
        return i < 0 ? operateKey : operateKey.substring(0, i);
    }

    /** Does the operation's own work (after beforeDoOperation was not cancelled) and reports it. */
    public abstract OperationResult execute();
}
