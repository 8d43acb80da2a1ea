/*
 * Holds icon identifiers as string constants. The field icons are bound to FieldType constants and
 * reach node maps through getIcon. Editing a value here therefore changes the Icon entry emitted
 * for every field of that kind. The values are opaque identifiers and are used as they stand.
 */
package kd.bos.print.business.designer.datasource;

/**
 * All members are public static final Strings with no methods or other state; data source icons
 * and field icons are told apart only by their doc comments.
 */
public class IconConst {

    /**
     * 系统字段
     */
    public static final String SysDs = "xitongziduan";

    /**
     * 主数据源
     */
    public static final String MainDs = "zhushujuyuan";

    /**
     * 引入数据源
     */
    public static final String RefDs = "yinrushujuyuan";

    /**
     * 自定义数据源
     */
    public static final String CustomDs = "zidingyishujjuyuan";

    /**
     * 工作流数据源
     */
    public static final String WorkflowDs = "gongzuoliu";

    /**
     * 附件面板
     */
    public static final String AttachDs = "fujianmianban";

    /**
     * 单据体
     */
    public static final String EntryDs = "danjuti";

    /**
     * 子单据体
     */
    public static final String SubentryDs = "zidanjuti";

    /**
     * 创建人
     */
    public static final String Creator = "chuangjianren";

    /**
     * 修改人
     */
    public static final String Modifier = "xiugairen";

    /**
     * 物料
     */
    public static final String Materiel = "wuliao";

    /**
     * 文本字段
     */
    public static final String TextField = "wenben3";

    /**
     * 数值字段
     */
    public static final String NumberField = "shuzhi2";

    /**
     * 日期字段
     */
    public static final String DateField = "riqi2";

    /**
     * 时间字段
     */
    public static final String TimeField = "shijian";

    /**
     * 图片字段
     */
    public static final String ImageField = "tupian3";

    /**
     * 金额字段
     */
    public static final String AmountField = "jine";

    /**
     * 附件字段
     */
    public static final String AttachField = "fujian";

    /**
     *富文本字段
     */
    public static final String RichText = "fuwenben";

    /**
     * 其他字段
     */
    public static final String QT = "qita";
}
