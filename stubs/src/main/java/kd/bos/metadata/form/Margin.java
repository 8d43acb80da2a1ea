// Stand-in for the platform: the margin of a design-time control's style.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Margin {

    private String top;

    private String left;

    public void setTop(String top) {
        this.top = top;
    }

    public void setLeft(String left) {
        this.left = left;
    }

    /**
     * The client config of the margin: only the sides that are set.
     */
    Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (top != null) {
            map.put("top", top);
        }
        if (left != null) {
            map.put("left", left);
        }
        return map;
    }
}
