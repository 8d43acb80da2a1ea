// Stand-in for the platform: a print data grid (its rows and the ids of its sub grids).
package kd.bos.print.api.metedata.control.grid.datagrid;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.print.api.metedata.control.Control;

public class DataGrid extends Control {

    private static final long serialVersionUID = 1L;

    /** Ids of the sub grids; the list kept in the control, so changes stick. */
    public List<String> getSubGridId() {
        Object value = get("subGridId");
        if (!(value instanceof List)) {
            value = new ArrayList<String>();
            put("subGridId", value);
        }
        return (List<String>) value;
    }

    /** The rows ("rows"), each turned into a DataGridRow in place, so changes stick. */
    public List<DataGridRow> getRows() {
        Object value = get("rows");
        if (!(value instanceof List)) {
            value = new ArrayList<>();
            put("rows", value);
        }
        List rows = (List) value;
        for (int i = 0; i < rows.size(); i++) {
            Object row = rows.get(i);
            if (row instanceof Map && !(row instanceof DataGridRow)) {
                DataGridRow gridRow = new DataGridRow();
                gridRow.putAll((Map<String, Object>) row);
                rows.set(i, gridRow);
            }
        }
        return rows;
    }
}
