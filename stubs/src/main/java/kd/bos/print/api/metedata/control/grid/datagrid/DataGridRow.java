// Stand-in for the platform: a row of a print data grid with its merge settings.
package kd.bos.print.api.metedata.control.grid.datagrid;

import java.util.List;

import kd.bos.print.api.metedata.LocaleValue;
import kd.bos.print.api.metedata.control.Control;

public class DataGridRow extends Control {

    private static final long serialVersionUID = 1L;

    public void setMergeByField(String mergeByField) {
        put("mergeByField", mergeByField);
    }

    public void setMergeByFieldText(LocaleValue mergeByFieldText) {
        put("mergeByFieldText", mergeByFieldText);
    }

    public void setMergeSummaryField(List mergeSummaryField) {
        put("mergeSummaryField", mergeSummaryField);
    }

    public void setMergeSummaryFieldText(LocaleValue mergeSummaryFieldText) {
        put("mergeSummaryFieldText", mergeSummaryFieldText);
    }
}
