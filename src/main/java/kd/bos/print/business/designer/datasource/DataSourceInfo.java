/*
 * Carries what PrtDataSourceUtil.buildDataSource hands to loadDataSource: the data-source nodes,
 * appended to the designer's list as they are, and containWf, copied into OpResult.
 */
package kd.bos.print.business.designer.datasource;

import java.util.List;
import java.util.Map;

/**
 * The data sources of a template's form as sent to the designer.
 */
public class DataSourceInfo {

    private List<Map<String, Object>> dataSource;

    private boolean containWf;

    public DataSourceInfo() {
    }

    public DataSourceInfo(List<Map<String, Object>> dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Returns a raw List, so callers take its elements unchecked.
     */
    public List getDataSource() {
        return dataSource;
    }

    public void setDataSource(List<Map<String, Object>> dataSource) {
        this.dataSource = dataSource;
    }

    public boolean isContainWf() {
        return containWf;
    }

    public void setContainWf(boolean containWf) {
        this.containWf = containWf;
    }
}
