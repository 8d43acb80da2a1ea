// Stand-in for the platform: the design metadata of a form (its app and its control aps).
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

public class FormMetadata {

    private String bizappId;

    private final List<ControlAp<?>> items = new ArrayList<>();

    public String getBizappId() {
        return bizappId;
    }

    public void setBizappId(String bizappId) {
        this.bizappId = bizappId;
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
