// Stand-in for the platform: a print job (its tasks and output settings) handed to the print engine.
package kd.bos.print.api;

import java.util.ArrayList;
import java.util.List;

public class PrintWork {

    /** 输出类型。 */
    public enum EXP_TYPE {
        EXP_PDF("pdf");

        private final String code;

        EXP_TYPE(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    private String expType;
    private String pageId;
    private List<PrintTask> taskList = new ArrayList<>();
    private boolean horEconomizePaper;
    private boolean verEconomizePaper;
    private boolean economizeByBill;
    private String pageNumType;
    private boolean pageSeparation;
    private String fileCreateType;
    private String printerId;
    private boolean bizOp;
    private String appNumber;
    private String printLang;

    public String getExpType() {
        return expType;
    }

    public void setExpType(String expType) {
        this.expType = expType;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public List<PrintTask> getTaskList() {
        return taskList;
    }

    public void setTaskList(List<PrintTask> taskList) {
        this.taskList = taskList;
    }

    public boolean isHorEconomizePaper() {
        return horEconomizePaper;
    }

    public void setHorEconomizePaper(boolean horEconomizePaper) {
        this.horEconomizePaper = horEconomizePaper;
    }

    public boolean isVerEconomizePaper() {
        return verEconomizePaper;
    }

    public void setVerEconomizePaper(boolean verEconomizePaper) {
        this.verEconomizePaper = verEconomizePaper;
    }

    public boolean isEconomizeByBill() {
        return economizeByBill;
    }

    public void setEconomizeByBill(boolean economizeByBill) {
        this.economizeByBill = economizeByBill;
    }

    public String getPageNumType() {
        return pageNumType;
    }

    public void setPageNumType(String pageNumType) {
        this.pageNumType = pageNumType;
    }

    public void setPageSeparation(boolean pageSeparation) {
        this.pageSeparation = pageSeparation;
    }

    public void setFileCreateType(String fileCreateType) {
        this.fileCreateType = fileCreateType;
    }

    public String getPrinterId() {
        return printerId;
    }

    public void setPrinterId(String printerId) {
        this.printerId = printerId;
    }

    public boolean isBizOp() {
        return bizOp;
    }

    public void setBizOp(boolean bizOp) {
        this.bizOp = bizOp;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getPrintLang() {
        return printLang;
    }

    public void setPrintLang(String printLang) {
        this.printLang = printLang;
    }
}
