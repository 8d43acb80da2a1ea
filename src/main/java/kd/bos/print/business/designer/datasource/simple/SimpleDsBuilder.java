package kd.bos.print.business.designer.datasource.simple;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.print.api.facade.IPrtDataSourceFacade;
import kd.bos.print.business.designer.datasource.BaseDsBuilder;
import kd.bos.print.business.designer.datasource.DsType;
import kd.bos.print.business.designer.datasource.FieldType;

/**
 * Builds a data source from an entity type: one field node per shown property, a base data field
 * as a container of its name, number and other properties.
 */
public abstract class SimpleDsBuilder extends BaseDsBuilder {

    private static final String BASEDATA_NAME = "name";

    private static final String BASEDATA_NUMBER = "number";

    protected MainEntityType entityType;

    /**
     * When set, only these properties are built. An entry is a property name, or for a range
     * field "key" + getColonSplit() + "name" of its start or end property.
     */
    protected Set<String> filterFields;

    protected List<IPrtDataSourceFacade> prtDataSourceServices;

    public SimpleDsBuilder setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
        return this;
    }

    public SimpleDsBuilder setPrtDataSourceServices(List<IPrtDataSourceFacade> prtDataSourceServices) {
        this.prtDataSourceServices = prtDataSourceServices;
        return this;
    }

    /**
     * The entity's number is the key and its caption the name.
     */
    @Override
    public void init() {
        dsType = DsType.Main;
        if (entityType != null) {
            key = entityType.getName();
            name = entityType.getDisplayName() == null ? key : entityType.getDisplayName().toString();
        }
    }

    /**
     * The field nodes of the entity's shown properties, only those of filterFields when it is set.
     */
    @Override
    public List buildItems() {
        List<Object> nodes = new ArrayList<>(16);
        if (entityType == null) {
            return nodes;
        }
        DsBuildInfo buildInfo = new DsBuildInfo();
        buildInfo.setDataEntityType(entityType);
        buildInfo.setViewPrefix("");
        buildInfo.setEnableFilter(filterFields != null);
        buildInfo.setParentKey(entityType.getName());
        buildPropItems(buildInfo, nodes);
        return nodes;
    }

    /**
     * Appends the nodes of every shown property of the build info's type.
     */
    protected void buildPropItems(DsBuildInfo buildInfo, List<Object> nodes) {
        IDataEntityType dataEntityType = buildInfo.getDataEntityType();
        for (IDataEntityProperty property : filterProperty(dataEntityType, buildInfo.isEnableFilter())) {
            builItemsFromProp(buildInfo, dataEntityType, nodes, property, buildInfo.getParentKey(),
                    buildInfo.getViewPrefix());
        }
    }

    /**
     * The shown properties of a type in their order; entries are left to the builders that show
     * them as grids, and the id companion of a reference goes with the reference. With
     * enableFilter and filterFields set, only the properties it names.
     */
    protected List<IDataEntityProperty> filterProperty(IDataEntityType dataEntityType, boolean enableFilter) {
        List<IDataEntityProperty> result = new ArrayList<>(16);
        Set<Object> refIdProps = new HashSet<>(8);
        for (IDataEntityProperty property : dataEntityType.getProperties()) {
            if (property instanceof DynamicComplexProperty) {
                refIdProps.add(((DynamicComplexProperty) property).getRefIdProp());
            }
        }
        for (IDataEntityProperty property : dataEntityType.getProperties()) {
            if (property instanceof EntryProp || refIdProps.contains(property)) {
                continue;
            }
            if (enableFilter && filterFields != null && !filterFields.contains(property.getName())
                    && getRangeName(property.getName()) == null) {
                continue;
            }
            if (isShowProperty(dataEntityType, property, dataEntityType.getName())) {
                result.add(property);
            }
        }
        return result;
    }

    /**
     * Primary keys and attachments (the attachment source lists those) are not shown; otherwise
     * every data-source facade must agree.
     */
    protected boolean isShowProperty(IDataEntityType dataEntityType, IDataEntityProperty property, String parentKey) {
        if (property instanceof PKFieldProp || property instanceof AttachmentProp) {
            return false;
        }
        if (prtDataSourceServices == null) {
            return true;
        }
        for (IPrtDataSourceFacade prtDataSourceService : prtDataSourceServices) {
            if (!prtDataSourceService.isShowFieldNode(dataEntityType, property, parentKey)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Appends the node of one property. A base data property becomes a container of its type's
     * properties, its name and number flagged NameProp / NumberProp; inside it a further base data
     * property offers only its name and number.
     */
    protected void builItemsFromProp(DsBuildInfo buildInfo, IDataEntityType dataEntityType, List<Object> nodes,
            IDataEntityProperty property, String parentKey, String viewPrefix) {
        String propKey = property.getName();
        String propName = getPropName(property);
        String viewName = StringUtils.isBlank(viewPrefix) ? propName : viewPrefix + "." + propName;
        if (property instanceof BasedataProp) {
            IDataEntityType refType = ((BasedataProp) property).getComplexType();
            List<Object> childNodes = new ArrayList<>(16);
            Map<String, Object> containNode = createContainNode(propKey, propName, childNodes);
            containNode.put("ViewName", viewName);
            if (refType != null) {
                boolean nested = dataEntityType != buildInfo.getDataEntityType();
                for (IDataEntityProperty refProp : filterProperty(refType, false)) {
                    String refKey = refProp.getName();
                    boolean isName = BASEDATA_NAME.equalsIgnoreCase(refKey);
                    boolean isNumber = BASEDATA_NUMBER.equalsIgnoreCase(refKey);
                    if (isName || isNumber) {
                        Map<String, Object> node = createPropNode(refProp, viewName);
                        node.put(isName ? "NameProp" : "NumberProp", Boolean.TRUE);
                        childNodes.add(node);
                    } else if (!nested) {
                        builItemsFromProp(buildInfo, refType, childNodes, refProp, propKey, viewName);
                    }
                }
            }
            nodes.add(containNode);
        } else {
            nodes.add(createPropNode(property, viewPrefix));
        }
    }

    /**
     * ":" — separates a range field's key from its name in filterFields.
     */
    protected String getColonSplit() {
        return ":";
    }

    private Map<String, Object> createPropNode(IDataEntityProperty property, String viewPrefix) {
        String propName = getPropName(property);
        FieldType fieldType = getFieldType(property);
        Map<String, Object> node = createFieldNode(property.getName(), propName,
                StringUtils.isBlank(viewPrefix) ? propName : viewPrefix + "." + propName, fieldType);
        if (fieldType != FieldType.Image && fieldType != FieldType.RichText) {
            node.put("SortedAble", Boolean.TRUE);
        }
        return node;
    }

    /**
     * The caption; a range's start or end property takes the name given in filterFields, and a
     * property without caption its key.
     */
    private String getPropName(IDataEntityProperty property) {
        String rangeName = getRangeName(property.getName());
        if (rangeName != null) {
            return rangeName;
        }
        LocaleString displayName = property.getDisplayName();
        String caption = displayName == null ? null : displayName.getLocaleValue();
        return StringUtils.isBlank(caption) ? property.getName() : caption;
    }

    private String getRangeName(String propKey) {
        if (filterFields == null) {
            return null;
        }
        String prefix = propKey + getColonSplit();
        for (String filterField : filterFields) {
            if (filterField.startsWith(prefix)) {
                return filterField.substring(prefix.length());
            }
        }
        return null;
    }

    private FieldType getFieldType(IDataEntityProperty property) {
        if (property instanceof PictureProp) {
            return FieldType.Image;
        }
        Class<?> type = property.getPropertyType();
        if (type != null && Date.class.isAssignableFrom(type)) {
            return FieldType.Date;
        }
        if (type == BigDecimal.class || type == Integer.class || type == Long.class
                || type == int.class || type == long.class) {
            return FieldType.Number;
        }
        return FieldType.Text;
    }

    /**
     * What the node building of one entity type works with.
     */
    public static class DsBuildInfo {

        private IDataEntityType dataEntityType;

        private String viewPrefix;

        private boolean enableFilter;

        private String parentKey;

        public IDataEntityType getDataEntityType() {
            return dataEntityType;
        }

        public void setDataEntityType(IDataEntityType dataEntityType) {
            this.dataEntityType = dataEntityType;
        }

        public String getViewPrefix() {
            return viewPrefix;
        }

        public void setViewPrefix(String viewPrefix) {
            this.viewPrefix = viewPrefix;
        }

        public boolean isEnableFilter() {
            return enableFilter;
        }

        public void setEnableFilter(boolean enableFilter) {
            this.enableFilter = enableFilter;
        }

        public String getParentKey() {
            return parentKey;
        }

        public void setParentKey(String parentKey) {
            this.parentKey = parentKey;
        }
    }
}
