// Stand-in for the platform: one print task (form, records, template, print type).
package kd.bos.print.api;

import java.util.List;

import kd.bos.print.api.metedata.PrintMetadata;

public class PrintTask {

    private String formId;
    private String pageId;
    private List<Object> pkIds;
    private PrintMetadata metadata;
    /** "billForm"（按单据数据打印）或 "dynamic"。 */
    private String printType;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public List<Object> getPkIds() {
        return pkIds;
    }

    public void setPkIds(List<Object> pkIds) {
        this.pkIds = pkIds;
    }

    public PrintMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(PrintMetadata metadata) {
        this.metadata = metadata;
    }

    public String getPrintType() {
        return printType;
    }

    public void setPrintType(String printType) {
        this.printType = printType;
    }
}
