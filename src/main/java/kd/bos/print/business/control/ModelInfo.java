package kd.bos.print.business.control;

import java.io.Serializable;
import java.util.List;

/**
 * A cached designer model: its JSON, the print languages it was built for (a change of them
 * rebuilds it) and whether rich text is enabled.
 */
class ModelInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String data;

    private List<String> langs;

    private String enableRich;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public List<String> getLangs() {
        return langs;
    }

    public void setLangs(List<String> langs) {
        this.langs = langs;
    }

    public void setEnableRich(String enableRich) {
        this.enableRich = enableRich;
    }
}
