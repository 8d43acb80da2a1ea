package kd.bos.print.business.designer.datasource;

import java.util.List;
import java.util.Map;

/**
 * The data sources of a template's form as sent to the designer, with the entity they were built
 * from and the versions of the node format.
 */
public class DataSourceInfo {

    private String entityId;

    private String formId;

    private String tplId;

    private List<Map<String, Object>> dataSource;

    private String version;

    private String minVersion;

    private boolean containWf;

    public DataSourceInfo() {
    }

    public DataSourceInfo(String entityId, String formId, String tplId, List<Map<String, Object>> dataSource,
            String version, String minVersion) {
        this.entityId = entityId;
        this.formId = formId;
        this.tplId = tplId;
        this.dataSource = dataSource;
        this.version = version;
        this.minVersion = minVersion;
    }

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
