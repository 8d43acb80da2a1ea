/*
 * Extends SimpleDsBuilder: build() takes the base node and adds a "主表" tag, and buildItems appends
 * entry grids after the header field nodes. buildEntryNodes recurses: an entry's fields come from
 * buildPropItems, which skips entry properties, and its own entries are then added by a nested
 * call with DsType.Subentry, so every level below the first is marked as a sub-grid.
 */
package kd.bos.print.business.designer.datasource.simple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.EntryProp;
import kd.bos.print.business.designer.datasource.DsType;

/**
 * Main data source of a bill or base data form: the header fields, then each entry as a grid
 * source holding its fields and its sub-entries as sub-grid sources.
 */
public class BillDsBuilder extends SimpleDsBuilder {

    @Override
    public Map<String, Object> build() {
        Map<String, Object> ds = super.build();
        Map<String, Object> tag = new HashMap<>(2);
        tag.put("Name", ResManager.loadKDString("主表", "PrintDataSourceUtil_0", "bos-print-business"));
        tag.put("Color", "#FF991C");
        ds.put("Tag", tag);
        return ds;
    }

    @Override
    public List buildItems() {
        // With no entity type set, the list from super is empty and no entries are searched.
        List<Object> nodes = super.buildItems();
        if (entityType != null) {
            buildEntryNodes(entityType, nodes, DsType.Entry);
        }
        return nodes;
    }

    /**
     * One grid node per entry of the type; an entry's own entries become its sub-grids.
     */
    private void buildEntryNodes(IDataEntityType dataEntityType, List<Object> nodes, DsType entryDsType) {
        for (IDataEntityProperty property : dataEntityType.getProperties()) {
            if (!(property instanceof EntryProp)
                    || !isShowProperty(dataEntityType, property, dataEntityType.getName())) {
                continue;
            }
            IDataEntityType entryType = ((EntryProp) property).getItemType();
            DsBuildInfo buildInfo = new DsBuildInfo();
            buildInfo.setDataEntityType(entryType);
            // An empty prefix makes an entry field's ViewName its bare caption; enableFilter stays
            // false, so filterFields never limits entry fields.
            buildInfo.setViewPrefix("");
            buildInfo.setParentKey(property.getName());
            List<Object> items = new ArrayList<>(16);
            buildPropItems(buildInfo, items);
            buildEntryNodes(entryType, items, DsType.Subentry);

            // Falls back to the property name when there is no display name or no locale value,
            // e.g. an uncaptioned entry named entryentity is shown as entryentity.
            String entryName = property.getDisplayName() == null ? null : property.getDisplayName().getLocaleValue();
            Map<String, Object> entryNode = createContainNode(property.getName(),
                    entryName == null ? property.getName() : entryName, items);
            entryNode.put("DsType", entryDsType.getCode());
            entryNode.put("Icon", entryDsType.getIcon());
            entryNode.put("IsDs", Boolean.TRUE);
            entryNode.put("IsDataGridDs", Boolean.TRUE);
            // Only sub-entries get IsSubDataGridDs; top-level entries carry just IsDataGridDs.
            if (entryDsType == DsType.Subentry) {
                entryNode.put("IsSubDataGridDs", Boolean.TRUE);
            }
            nodes.add(entryNode);
        }
    }
}
