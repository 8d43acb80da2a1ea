/*
 * Lists the template operations written to the operation log, each with an operation key, a
 * display name and a message pattern. Names and messages are loaded as localized resources, with
 * the Chinese text as the default.
 */
package kd.bos.print.business.utils;

import kd.bos.dataentity.resource.ResManager;

/**
 * Operations on print templates written to the operation log: key, name, and the description with
 * the template numbers put in for %s.
 */
public enum PrintOpLogMsgEnum {

    TPL_ADD("new", "新增", "新增打印模板：%s"),
    TPL_COPY("copy", "复制", "复制生成打印模板：%s"),
    TPL_SAVE("save", "保存", "保存打印模板：%s"),
    TPL_DELETE("delete", "删除", "删除打印模板：%s"),
    TPL_ENABLE("enable", "启用", "启用打印模板：%s"),
    TPL_DISABLE("disable", "禁用", "禁用打印模板：%s"),
    TPL_EXPORT("export", "导出", "导出打印模板：%s"),
    TPL_SET_DEFAULT("setdefault", "设为默认", "设为默认打印模板：%s"),
    TPL_SET_UN_DEFAULT("setundefault", "取消默认", "取消默认打印模板：%s");

    private final String opKey;
    private final String opName;
    private final String message;

    PrintOpLogMsgEnum(String opKey, String opName, String message) {
        this.opKey = opKey;
        this.opName = opName;
        this.message = message;
    }

    public String getOpKey() {
        return opKey;
    }

    public String getOpName() {
        // Resource ids come from the constant name: TPL_SAVE uses PrintOpLogMsgEnum_TPL_SAVE_0 for
        // its name and PrintOpLogMsgEnum_TPL_SAVE_1 for its message. Renaming a constant therefore
        // changes the ids its translations are found under.
        return ResManager.loadKDString(opName, "PrintOpLogMsgEnum_" + name() + "_0", "bos-print-business");
    }

    public String getMessage(String numbers) {
        // The numbers string fills the single %s of the loaded pattern.
        return String.format(ResManager.loadKDString(message, "PrintOpLogMsgEnum_" + name() + "_1", "bos-print-business"),
                numbers);
    }
}
