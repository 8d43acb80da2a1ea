// Stand-in for the platform: a print control; its JSON properties kept as map entries, class chosen by "type".
package kd.bos.print.api.metedata.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.print.api.metedata.control.grid.datagrid.DataGrid;

/**
 * A control keeps every property of its JSON object, so a layout survives a round trip through the
 * typed classes. The typed getters and setters read and write those entries.
 */
public class Control extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    /**
     * The control of the class its "type" names ("Text", "Image", "DataGrid", "Paper"); a control
     * of another type with a data binding is a BaseDsControl, else a plain Control.
     */
    public static Control of(Map<String, Object> props) {
        Object type = props.get("type");
        Control control;
        if ("Text".equals(type)) {
            control = new Text();
        } else if ("Image".equals(type)) {
            control = new Image();
        } else if ("DataGrid".equals(type)) {
            control = new DataGrid();
        } else if ("Paper".equals(type)) {
            control = new Paper();
        } else if (props.containsKey("bindField") || props.containsKey("dataSource") || props.containsKey("dsType")) {
            control = new BaseDsControl();
        } else {
            control = new Control();
        }
        control.putAll(props);
        return control;
    }

    protected String getStr(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    protected boolean getBool(String key) {
        Object value = get(key);
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }

    public String getId() {
        return getStr("id");
    }

    public String getParentId() {
        return getStr("parentId");
    }
}
