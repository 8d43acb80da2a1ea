// Stand-in for the platform: a print job built by a caller task by task, optionally for a bill form.
package kd.bos.print.api;

public class PrintParam extends PrintWork {

    private String billFormId;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void add(PrintTask task) {
        getTaskList().add(task);
    }
}
