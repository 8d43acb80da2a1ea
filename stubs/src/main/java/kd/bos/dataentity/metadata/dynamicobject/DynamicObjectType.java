// Stand-in for the platform: type of DynamicObject, an ordered set of properties found by name without regard to case.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private String alias;
    private LocaleString displayName;
    private final List<DynamicProperty> properties = new ArrayList<>();
    private final Map<String, DynamicProperty> byName = new HashMap<>();
    private DynamicSimpleProperty primaryKey;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public List<DynamicProperty> getProperties() {
        return Collections.unmodifiableList(properties);
    }

    @Override
    public DynamicProperty getProperty(String propName) {
        return propName == null ? null : byName.get(propName.toLowerCase(Locale.ROOT));
    }

    /** Adds a property; its ordinal is its slot in the objects of this type. */
    public void registerProperty(DynamicProperty property) {
        property.setOrdinal(properties.size());
        properties.add(property);
        byName.put(property.getName().toLowerCase(Locale.ROOT), property);
    }

    @Override
    public DynamicSimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(DynamicSimpleProperty primaryKey) {
        this.primaryKey = primaryKey;
    }

    @Override
    public String toString() {
        return name;
    }
}
