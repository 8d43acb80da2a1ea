// Stand-in for the platform: a print control bound to a data-source field.
package kd.bos.print.api.metedata.control;

import kd.bos.print.api.metedata.LocaleValue;

public class BaseDsControl extends Control {

    private static final long serialVersionUID = 1L;

    public String getDsType() {
        return getStr("dsType");
    }

    public void setDsType(String dsType) {
        put("dsType", dsType);
    }

    public String getDataSource() {
        return getStr("dataSource");
    }

    public void setDataSource(String dataSource) {
        put("dataSource", dataSource);
    }

    public String getBindField() {
        return getStr("bindField");
    }

    public void setBindField(String bindField) {
        put("bindField", bindField);
    }

    public void setBindText(LocaleValue bindText) {
        put("bindText", bindText);
    }
}
