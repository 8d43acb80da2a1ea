/*
 * Shared helpers for builders that copy print template control metadata: one removes whole
 * sub-grids and their direct child controls from every page, one strips data-source bindings from
 * a bound control, and one resets a data grid row's merge settings. Each helper changes the
 * objects passed to it in place and returns nothing. They are protected, so subclasses pick which
 * cleanups to run.
 */
package kd.bos.print.business.designer.tplcopy.builder.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.api.metedata.LocaleValue;
import kd.bos.print.api.metedata.control.BaseDsControl;
import kd.bos.print.api.metedata.control.Control;
import kd.bos.print.api.metedata.control.Text;
import kd.bos.print.api.metedata.control.grid.datagrid.DataGrid;
import kd.bos.print.api.metedata.control.grid.datagrid.DataGridRow;
import kd.bos.print.business.designer.datasource.DsType;
import kd.bos.print.business.designer.tplcopy.builder.ITplCopyBuilder;

/**
 * 抽象的打印模板元数据生成器（处理通用操作）
 *
 */
public abstract class AbstractTplCopyBuilder implements ITplCopyBuilder {

    private static final Log logger = LogFactory.getLog(AbstractTplCopyBuilder.class);

    /**
     * 处理从表的数据格
     *
     * @param allPages    所有页面
     * @param subGridCleanMap    哪些从表需全清除
     */
    protected void subDataGridClean(List<List<Control>> allPages, Map<String, Boolean> subGridCleanMap) {
        // Only ids whose flag is exactly true are collected; null or false entries are skipped, so
        // a map with no true value leaves every page untouched.
        Set<String> subGridAllNotMatchSet = new HashSet<>(16);
        subGridCleanMap.forEach((id, clean) -> {
            if (clean != null && clean) {
                subGridAllNotMatchSet.add(id);
            }
        });
        if (!subGridAllNotMatchSet.isEmpty()) {
            for (List<Control> fieldsPerPage : allPages) {
                if (CollectionUtils.isEmpty(fieldsPerPage)) {
                    continue;
                }
                // An explicit iterator is used so controls can be removed while traversing; each
                // page list must therefore be modifiable.
                Iterator<Control> itr = fieldsPerPage.iterator();
                while (itr.hasNext()) {
                    Control fieldC = itr.next();
                    String parentId = fieldC.getParentId();
                    String curId = fieldC.getId();
                    // A grid that is kept still drops references to removed sub-grids, so its
                    // subGridId list is edited in place, e.g. ["g1","g2"] becomes ["g1"] when only
                    // "g2" is marked true.
                    if (fieldC instanceof DataGrid) {
                        DataGrid fieldDG = (DataGrid) fieldC;
                        List<String> subGridId = fieldDG.getSubGridId();
                        if (!CollectionUtils.isEmpty(subGridId)) {
                            Iterator<String> subItr = subGridId.iterator();
                            while (subItr.hasNext()) {
                                if (subGridAllNotMatchSet.contains(subItr.next())) {
                                    subItr.remove();
                                }
                            }
                        }
                    }
                    // A control goes if its own id or its direct parent id is marked, e.g. grid
                    // "g2" and a text whose parent is "g2" both vanish; only the immediate parent
                    // is checked, not deeper ancestors.
                    if ((null != curId && subGridAllNotMatchSet.contains(curId))
                            || (null != parentId && subGridAllNotMatchSet.contains(parentId))) {
                        itr.remove();
                    }
                }
            }
        }
    }

    /**
     * 清除组件的绑定
     */
    protected void cleanBaseDsControl(BaseDsControl fieldBDC) {
        // Controls bound to the system data source keep their binding untouched.
        if (DsType.Sys.getCode().equals(fieldBDC.getDsType())) {
            return;
        }
        // Every other control loses its bind field, bind text, data source and source type, all
        // set to empty values rather than null.
        fieldBDC.setBindField("");
        fieldBDC.setBindText(new LocaleValue(""));
        fieldBDC.setDataSource("");
        fieldBDC.setDsType("");
        // Text controls also carry a displayed view text that is cleared with the binding.
        if (fieldBDC instanceof Text) {
            Text fieldT = (Text) fieldBDC;
            fieldT.setViewText("");
        }
    }

    /**
     * 清除组合设置
     */
    protected void cleanMerge(DataGridRow fieldDGR) {
        // Merge-by field and its text, the summary field list (replaced by a new empty list) and
        // its text are all reset.
        fieldDGR.setMergeByField("");
        fieldDGR.setMergeByFieldText(new LocaleValue(""));
        fieldDGR.setMergeSummaryField(new ArrayList<>(1));
        fieldDGR.setMergeSummaryFieldText(new LocaleValue(""));
    }
}
