package kd.bos.print.business.designer;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of loading the designer's data sources: a source that fails adds its message and marks the
 * result failed, while the others still load. containWf tells whether the main form has a workflow.
 */
public class OpResult {

    private boolean success = true;

    private final List<String> errMsg = new ArrayList<>(2);

    private boolean containWf;

    public boolean isSuccess() {
        return success;
    }

    public List<String> getErrMsg() {
        return errMsg;
    }

    /**
     * Any error message makes the result a failure.
     */
    public void addErrMsg(String msg) {
        errMsg.add(msg);
        success = false;
    }

    public boolean isContainWf() {
        return containWf;
    }

    public void setContainWf(boolean containWf) {
        this.containWf = containWf;
    }
}
