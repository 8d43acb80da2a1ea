/*
 * Builds the design data of a template copied to another form of the same kind. build parses a
 * copy of the source metadata, collects the ids of sub grids, then rebinds each data grid and
 * data-source control through matchDataSource: a non-null result becomes the new data source, null
 * clears the binding. Sub grids that fail to match are only recorded and passed to
 * subDataGridClean after the walk. The result is turned into a map whose entityId and formId point
 * at the target form.
 */
package kd.bos.print.business.designer.tplcopy.builder.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.print.api.metedata.PrintMetadata;
import kd.bos.print.api.metedata.control.BaseDsControl;
import kd.bos.print.api.metedata.control.Control;
import kd.bos.print.api.metedata.control.grid.datagrid.DataGrid;
import kd.bos.print.api.metedata.control.grid.datagrid.DataGridRow;
import kd.bos.print.business.designer.datasource.DsType;
import kd.bos.print.business.metedata.PrintMetadataUtil;
import kd.bos.print.business.metedata.service.AbstractTplService;

/**
 * 打印模板元数据生成器（另存为:同类型单据）
 * 绑定到原单据的字段在目标单据中存在时保留（数据源改为目标单据），否则清除；
 * 目标单据没有对应分录的从表整体删除，其他表格清除数据源及组合设置。
 * 关联、自定义数据源的绑定保留。复制出的模板编码和名称由创建模板时设置。
 */
public class TplSaveAsBuilder extends AbstractTplCopyBuilder {

    private static final String DATA_SOURCE = "dataSource";

    private final String oriFormId;
    private final String seleFormNumber;
    private final String seleEntityId;
    private final PrintMetadata oriPrintMetadata;

    public TplSaveAsBuilder(AbstractTplService tplService, String oriEntityId, String seleEntityId, String oriFormId,
                            String seleFormNumber, String seleFormName, PrintMetadata oriPrintMetadata,
                            String keyNumber, OrmLocaleValue tplNameOLV) {
        this.oriFormId = oriFormId;
        this.seleFormNumber = seleFormNumber;
        this.seleEntityId = seleEntityId;
        this.oriPrintMetadata = oriPrintMetadata;
    }

    @Override
    public Map build() {
        // 在副本上处理，不改动原模板元数据
        PrintMetadata metadata = PrintMetadataUtil.parseMetadata(oriPrintMetadata.toString());
        List<List<Control>> pages = metadata.getPages();
        // Gathered in a first pass over every page so a grid's sub-grid status is known even when
        // its parent grid comes later.
        Set<String> subGridIds = new HashSet<>(16);
        for (List<Control> page : pages) {
            for (Control control : page) {
                if (control instanceof DataGrid) {
                    subGridIds.addAll(((DataGrid) control).getSubGridId());
                }
            }
        }
        Map<String, Boolean> subGridCleanMap = new HashMap<>(16);
        for (List<Control> page : pages) {
            for (Control control : page) {
                if (control instanceof DataGrid) {
                    String ds = (String) control.get(DATA_SOURCE);
                    if (StringUtils.isBlank(ds)) {
                        continue;
                    }
                    // Grids pass no bind field, so only their data-source path is checked.
                    String newDs = matchDataSource(ds, null);
                    if (newDs != null) {
                        control.put(DATA_SOURCE, newDs);
                    } else if (subGridIds.contains(control.getId())) {
                        subGridCleanMap.put(control.getId(), Boolean.TRUE);
                    } else {
                        // Other unmatched grids lose their data source and the merge settings of
                        // each row; rows are only read when the rows entry is a list.
                        control.put(DATA_SOURCE, "");
                        if (control.get("rows") instanceof List) {
                            for (DataGridRow row : ((DataGrid) control).getRows()) {
                                cleanMerge(row);
                            }
                        }
                    }
                } else if (control instanceof BaseDsControl) {
                    BaseDsControl dsControl = (BaseDsControl) control;
                    // 系统字段、未绑定数据源的控件（如图片资源）保持不变
                    if (DsType.Sys.getCode().equals(dsControl.getDsType())
                            || StringUtils.isBlank(dsControl.getDataSource())) {
                        continue;
                    }
                    // Unlike grids, the bind field is passed, so the bound field itself must also
                    // exist in the target form.
                    String newDs = matchDataSource(dsControl.getDataSource(), dsControl.getBindField());
                    if (newDs != null) {
                        dsControl.setDataSource(newDs);
                    } else {
                        cleanBaseDsControl(dsControl);
                    }
                }
            }
        }
        subDataGridClean(pages, subGridCleanMap);

        // Round-trips through JSON so the returned map holds the rewritten pages as plain maps.
        Map tplMetedata = SerializationUtils.fromJsonString(metadata.toString(), Map.class);
        tplMetedata.put("entityId", seleEntityId);
        tplMetedata.put("formId", seleFormNumber);
        return tplMetedata;
    }

    /**
     * 绑定在目标单据中的数据源，不匹配时返回null。
     * 数据源为单据或其（子）分录的路径（单据.分录.子分录）；不属于原单据的数据源（关联、自定义）原样保留。
     * 原单据路径中的分录及绑定字段须在目标单据中存在，数据源改为目标单据的同一路径。
     */
    protected String matchDataSource(String dataSource, String bindField) {
        // path[0] is the form id; each later part names an entry property, walked down through
        // EntryProp item types, and any part that is missing or not an entry leaves seleType null.
        String[] path = dataSource.split("\\.");
        // A source not under the original form, such as a relation or custom one, is returned as
        // is, so callers keep its binding.
        if (!oriFormId.equals(path[0])) {
            return dataSource;
        }
        IDataEntityType seleType = EntityMetadataCache.getDataEntityType(seleFormNumber);
        for (int i = 1; i < path.length && seleType != null; i++) {
            IDataEntityProperty entry = seleType.getProperty(path[i]);
            seleType = entry instanceof EntryProp ? ((EntryProp) entry).getItemType() : null;
        }
        if (seleType == null
                || StringUtils.isNotBlank(bindField) && seleType.getProperty(bindField.split("\\.")[0]) == null) {
            return null;
        }
        // Only the leading form id is replaced: bill_a.entry1 with target bill_b becomes
        // bill_b.entry1.
        return seleFormNumber + dataSource.substring(oriFormId.length());
    }
}
