package kd.bos.print.business.designer.datasource;

/**
 * Kinds of designer data source. The code sent to the designer is the constant name, so a node
 * holding the enum itself serializes to the same text as one holding getCode().
 */
public enum DsType {

    /**
     * 系统字段
     */
    Sys(IconConst.SysDs),

    /**
     * 主数据源（单据、基础资料、查询）
     */
    Main(IconConst.MainDs),

    /**
     * 关联数据源
     */
    Ref(IconConst.RefDs),

    /**
     * 自定义数据源
     */
    Custom(IconConst.CustomDs),

    /**
     * 报表
     */
    Report(IconConst.MainDs),

    /**
     * 报表字段
     */
    ReportEntry(IconConst.EntryDs),

    /**
     * 单据体
     */
    Entry(IconConst.EntryDs),

    /**
     * 子单据体
     */
    Subentry(IconConst.SubentryDs),

    /**
     * 附件面板
     */
    Attach(IconConst.AttachDs),

    /**
     * 工作流
     */
    Workflow(IconConst.WorkflowDs),

    /**
     * 审批节点
     */
    Approveactivity(IconConst.WorkflowDs),

    /**
     * 审批线路
     */
    Approveline(IconConst.WorkflowDs);

    private final String icon;

    DsType(String icon) {
        this.icon = icon;
    }

    public String getCode() {
        return name();
    }

    public String getIcon() {
        return icon;
    }
}
