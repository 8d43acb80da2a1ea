/*
 * Builds the top-level print data-source node for a report, combining the report's main entity
 * type with its form and entity designer metadata. init() loads the entity type for entityNum and
 * takes key and name from it. build() reads the form's filter-panel and report-list controls,
 * reduces them to field keys, and matches those keys against entity fields through findFilterKeys.
 * The filter fields feed the inherited buildItems() as a 'filter' group. The list controls go to a
 * ReportEntryDsBuilder, which produces the 'reportEntry' group. isShowProperty decides which
 * entity properties may appear as field nodes.
 */
package kd.bos.print.business.designer.datasource.simple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.GeoPointProp;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.FlexField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.PictureField;
import kd.bos.metadata.entity.commonfield.StepperField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.report.ReportFilterAp;
import kd.bos.metadata.report.ReportListAp;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.api.facade.IPrtDataSourceFacade;
import kd.bos.print.business.designer.datasource.DsType;

public class ReportDsBuilder extends SimpleDsBuilder {

    /**
     * 主实体类信息
     */
    private MainEntityType mainEntityType;
    
    @Override
    public void init(){
        // Must run before build(), because build() looks up form and entity metadata by key, and
        // key is the entity type's name.
        mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        key = mainEntityType.getName();
        name = mainEntityType.getDisplayName().toString();
        dsType = DsType.Report;
    }
    
    @Override
    public Map<String, Object> build(){
        Map<String, Object> ds = super.build();
        ds.put("Icon", "zhushujuyuan");
        Map<String, Object> tag = new HashMap<>(2);
        tag.put("Name", ResManager.loadKDString("主表", "PrintDataSourceUtil_0", "bos-print-business"));
        tag.put("Color", "#FF991C");
        ds.put("Tag", tag);
        //过滤字段
        FormMetadata formMetadata = new MetadataReader<FormMetadata>(false).readMeta(MetadataDao.getIdByNumber(key, MetaCategory.Form),
                        OrmUtils.getDataEntityType(DesignFormMeta.class), true);
        // The form metadata supplies the filter and list controls, and this entity metadata
        // supplies the field definitions they are matched against.
        EntityMetadata entityMetadata = new MetadataReader<EntityMetadata>(false).readMeta(
                        MetadataDao.getIdByNumber(key, MetaCategory.Entity), OrmUtils.getDataEntityType(DesignEntityMeta.class), true);
        // Collects the direct children of each ReportFilterAp on the form; findFields then
        // descends through any containers among them to reach the field controls.
        List<ControlAp<?>> filterControls = formMetadata.getItems().stream()
                        .filter(f -> f instanceof ReportFilterAp)
                        .flatMap(control -> {
                            ReportFilterAp r = (ReportFilterAp)control;
                            return r.getItems().stream();
                        }).collect(Collectors.toList());

        List<String> filterKeys = findFields(filterControls).stream().map(AbstractElement::getKey).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(filterKeys)) {
            // Stepper, flex and picture fields are left out of the filter set. The rest is stored
            // in filterFields before buildItems() is called below.
            filterFields = findFilterKeys(filterKeys, entityMetadata.getItems(),
                            entityItem ->(entityItem instanceof StepperField) || (entityItem instanceof FlexField) || (entityItem instanceof PictureField)).item1;
        } else {
            filterFields = Collections.emptySet();
        }
        //报表列表字段
        List<ControlAp<?>> entryAps = formMetadata.getItems().stream()
                        .filter(f->f instanceof ReportListAp)
                        .flatMap(control->{
                            ReportListAp r = (ReportListAp)control;
                            return r.getItems().stream();
                        }).collect(Collectors.toList());
        // The filter group, when present, is inserted at index 0, and the report entry group is
        // appended after it.
        List items = new ArrayList(2);
        List filterItems = buildItems();
        if(!CollectionUtils.isEmpty(filterItems)) {
            Map<String, Object> filterItemMap = new HashMap(4);
            filterItemMap.put("Name", ResManager.loadKDString("过滤字段", "PrintDataSourceUtil_4", "bos-print-business"));
            filterItemMap.put("Key", "filter");
            filterItemMap.put("Icon", "danjuti");
            filterItemMap.put("Items", filterItems);
            items.add(0, filterItemMap);
        }

        // The entry builder gets the raw list controls and the same data-source services. Its
        // filterFields and entityItemMap come from findFilterKeys over the list's EntryFieldAp
        // keys with no extra exclusions, or are empty when there are no such keys.
        ReportEntryDsBuilder builder = new ReportEntryDsBuilder(entryAps);
        builder.setPrtDataSourceServices(prtDataSourceServices);
        List<String> entryKeys = findEntryFields(entryAps).stream().map(AbstractElement::getKey).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(entryKeys)) {
            Tuple<Set<String>, Map<String, EntityItem>> tupe= findFilterKeys(entryKeys, entityMetadata.getItems());
            builder.filterFields = tupe.item1;
            builder.setEntityItemMap(tupe.item2);
        } else {
            builder.filterFields = Collections.emptySet();
            builder.setEntityItemMap(Collections.EMPTY_MAP);
        }
        // The node built for the main entity type then has its Key, DsType and Name overwritten
        // with the report-entry values.
        Map<String, Object> entryNode = builder.setEntityType(mainEntityType).build();
        entryNode.put("Key", "reportEntry");
        entryNode.put("DsType", DsType.ReportEntry.getCode());
        entryNode.put("Name", ResManager.loadKDString("报表字段", "PrintDataSourceUtil_5", "bos-print-business"));
        // The entry group is kept only if it has at least one item. A sequence-number column node
        // is then put first among those items.
        if (entryNode.get("Items") != null && ((List) entryNode.get("Items")).size() > 0){
            List entryNodeItems = (List) entryNode.get("Items");
            Map<String, Object> noField = createNoFieldNode();
            entryNodeItems.add(0, noField);
            items.add(entryNode);
        }

        ds.put("Items",items);
        return ds;
    }

    /**
     * Synthetic 'seq' column: a sortable text field formatted as a number, not backed by any
     * entity property.
     */
    private Map<String, Object> createNoFieldNode() {
        Map<String, Object> noField = new HashMap<>(7);
        noField.put("Type", "Text");
        Map<String, String> initAttr = new HashMap<>(1);
        initAttr.put("TextFormat", "Number");
        noField.put("InitAttr", initAttr);
        noField.put("SortedAble", Boolean.TRUE);
        noField.put("Icon", "shuzhi2");
        noField.put("Key", "seq");
        noField.put("Name", ResManager.loadKDString("序号", "EntryDsBuilder_0", "bos-print-business"));
        noField.put("IsField", Boolean.TRUE);
        return noField;
    }

    /**
     * Variant that excludes no control types; it is used for the report list columns.
     */
    private Tuple<Set<String>, Map<String, EntityItem>> findFilterKeys(List<String> filterKeys, List<EntityItem<?>> items) {
        return findFilterKeys(filterKeys, items, entityItem -> false);
    }

    /**
     * Returns the set of keys to show and, for range fields only, a map from the range field's key
     * to its definition. A plain field adds its own key. A TimeRangeField or DateRangeField
     * instead adds two entries, its start and end date keys, each joined by the getColonSplit()
     * separator to the matching field name. Empty keys or empty items give two empty collections.
     */
    private Tuple<Set<String>, Map<String, EntityItem>> findFilterKeys(List<String> filterKeys, List<EntityItem<?>> items, Predicate<EntityItem> controlNoSupport) {
        if (CollectionUtils.isEmpty(filterKeys) || CollectionUtils.isEmpty(items)) {
            return new Tuple<>(Collections.EMPTY_SET, Collections.EMPTY_MAP);
        }
        Set<String> result = new HashSet<>(16);
        Map<String, EntityItem> entityItemMap = new HashMap<>(16);
        for (EntityItem entityItem : items) {
            // Items whose key is not among the form's keys, or that the predicate rejects, are
            // skipped. Repeated keys collapse in the set.
            if (filterKeys.contains(entityItem.getKey()) && !controlNoSupport.test(entityItem)) {
                if (entityItem instanceof TimeRangeField) {
                    TimeRangeField rangeField = (TimeRangeField) entityItem;
                    result.add(rangeField.getStartDateFieldKey() + getColonSplit() + rangeField.getStartDateFieldName());
                    result.add(rangeField.getEndDateFieldKey() + getColonSplit() + rangeField.getEndDateFieldName());
                    entityItemMap.put(entityItem.getKey(), entityItem);
                } else if (entityItem instanceof DateRangeField) {
                    DateRangeField rangeField = (DateRangeField) entityItem;
                    result.add(rangeField.getStartDateFieldKey() + getColonSplit() + rangeField.getStartDateFieldName());
                    result.add(rangeField.getEndDateFieldKey() + getColonSplit() + rangeField.getEndDateFieldName());
                    entityItemMap.put(entityItem.getKey(), entityItem);
                } else {
                    result.add(entityItem.getKey());
                }
            }
        }
        return new Tuple<>(result, entityItemMap);
    }


    /**
     * Depth-first walk that descends into every ContainerAp and keeps only EntryFieldAp leaves, in
     * form order.
     */
    private List<EntryFieldAp> findEntryFields(List<ControlAp<?>> entryAps) {
        List<EntryFieldAp> result = new ArrayList<>();
        for (ControlAp<?> entryAp : entryAps) {
            if (entryAp instanceof ContainerAp) {
                result.addAll(findEntryFields(((ContainerAp) entryAp).getItems()));
            } else if (entryAp instanceof EntryFieldAp) {
                result.add((EntryFieldAp)entryAp);
            }
        }
        return result;
    }

    /**
     * Same walk as findEntryFields, but it keeps any FieldAp; it is used for the filter panel.
     */
    private List<FieldAp> findFields(List<ControlAp<?>> controls) {
        List<FieldAp> result = new ArrayList<>();
        for (ControlAp<?> control : controls) {
            if (control instanceof ContainerAp) {
                List<FieldAp> child = findFields(((ContainerAp) control).getItems());
                result.addAll(child);
            } else if (control instanceof FieldAp) {
                result.add((FieldAp) control);
            }
        }
        return result;
    }

    /**
     * A property is hidden if it is a primary key, an attachment or a geo-point, or if it is the
     * master-id property of a reference entity type without being a MasterBasedataProp. Otherwise
     * it is shown when no data-source services are registered. When services exist, each one must
     * return true from isShowFieldNode, and the first false hides the property.
     */
    @Override
    protected boolean isShowProperty(IDataEntityType dataEntityType, IDataEntityProperty property, String parentKey) {
        if (property instanceof PKFieldProp || property instanceof AttachmentProp || property instanceof GeoPointProp) {
            return false;
        }
        if (dataEntityType instanceof RefEntityType) {
            String masteridPropName = ((RefEntityType) dataEntityType).getMasteridPropName();
            if (StringUtils.equals(masteridPropName, property.getName()) && !(property instanceof MasterBasedataProp)) {
                return false;
            }
        }
        if (prtDataSourceServices == null || prtDataSourceServices.isEmpty()) {
            return true;
        }
        for (IPrtDataSourceFacade prtDataSourceService : prtDataSourceServices) {
            if (!prtDataSourceService.isShowFieldNode(dataEntityType, property, parentKey)) {
                return false;
            }
        }
        return true;
    }
}
