// Stand-in for the platform: the style (margin) of a design-time control.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Style {

    private Margin margin;

    public void setMargin(Margin margin) {
        this.margin = margin;
    }

    /**
     * The client config of the style, e.g. {"margin":{"top":"20px","left":"20px"}}.
     */
    Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (margin != null) {
            map.put("margin", margin.createControl());
        }
        return map;
    }
}
