// Stand-in for the platform: an operation of a view (key, name), run by the host between before/afterDoOperation.
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

public abstract class AbstractOperate {

    private static final Map<String, String> NAMES = new HashMap<>();

    static {
        NAMES.put("new", "新增");
        NAMES.put("save", "保存");
        NAMES.put("submit", "提交");
        NAMES.put("unsubmit", "撤销");
        NAMES.put("delete", "删除");
        NAMES.put("refresh", "刷新");
    }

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

    /** The name of the operation's kind (key without its "_" suffix); null for a kind without a name. */
    public LocaleString getOperateName() {
        String name = NAMES.get(getOperateType());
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
