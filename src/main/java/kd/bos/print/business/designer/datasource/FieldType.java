/*
 * Lists the field kinds a data source node can have, each carrying a code, an icon identifier and
 * a node type, all three of which createFieldNode in CustomDsBuilder reads.
 */
package kd.bos.print.business.designer.datasource;

public enum FieldType {

    /**
     * 文本字段
     */
    Text("Text", IconConst.TextField),

    /**
     * 数值字段
     */
    Number("Number", IconConst.NumberField),

    /**
     * 金额字段
     */
    Amount("Amount", IconConst.AmountField),

    /**
     * 时间字段
     */
    Time("Time", IconConst.TimeField),

    /**
     * 日期字段
     */
    Date("Date", IconConst.DateField),

    /**
     *附件
     */
    Attach("Attach", IconConst.AttachField),
    Image("Image", IconConst.ImageField, "Image"),
    RichText("RichText", IconConst.RichText, "RichText");

    private String type;
    private String code;
    private String icon;

    /**
     * The two-argument form fixes the type to Text, so only Image and RichText get a type other
     * than Text.
     */
    FieldType(String dsType, String icon) {
        code = dsType;
        this.icon = icon;
        type = "Text";
    }

    FieldType(String dsType, String icon, String type) {
        code = dsType;
        this.icon = icon;
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public String getIcon() {
        return icon;
    }

    public String getType() {
        return type;
    }
}
