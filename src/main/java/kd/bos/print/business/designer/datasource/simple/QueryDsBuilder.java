package kd.bos.print.business.designer.datasource.simple;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * Main data source of a query entity: its fields, printed row by row as a grid source.
 */
public class QueryDsBuilder extends SimpleDsBuilder {

    @Override
    public Map<String, Object> build() {
        Map<String, Object> ds = super.build();
        ds.put("IsDataGridDs", Boolean.TRUE);
        Map<String, Object> tag = new HashMap<>(2);
        tag.put("Name", ResManager.loadKDString("主表", "PrintDataSourceUtil_0", "bos-print-business"));
        tag.put("Color", "#FF991C");
        ds.put("Tag", tag);
        return ds;
    }
}
