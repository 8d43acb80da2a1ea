// Stand-in for the platform: a data entity of a DynamicObjectType; values by property name (any case), dotted paths and "<basedata>_id".
package kd.bos.dataentity.entity;

import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private Object[] values;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        this.values = new Object[type.getProperties().size()];
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        DynamicSimpleProperty pk = type.getPrimaryKey();
        return pk == null ? null : pk.getValue(this);
    }

    /** Raw slot access for properties (no conversion, no loading). */
    public Object getSlot(int ordinal) {
        return ordinal < values.length ? values[ordinal] : null;
    }

    public void setSlot(int ordinal, Object value) {
        if (ordinal >= values.length) {
            values = Arrays.copyOf(values, type.getProperties().size());
        }
        values[ordinal] = value;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object get(IDataEntityProperty property) {
        return property.getValue(this);
    }

    public void set(IDataEntityProperty property, Object value) {
        property.setValue(this, value);
    }

    /** A property of this type, or a dotted path through referenced objects ("printtplid.number"). */
    public Object get(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property != null) {
            return property.getValue(this);
        }
        int dot = name == null ? -1 : name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head == null) {
                return null;
            }
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
        }
        throw new OrmException("实体" + type.getName() + "不存在属性" + name);
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property != null) {
            property.setValue(this, value);
            return;
        }
        int dot = name == null ? -1 : name.lastIndexOf('.');
        if (dot > 0 && get(name.substring(0, dot)) instanceof DynamicObject) {
            ((DynamicObject) get(name.substring(0, dot))).set(name.substring(dot + 1), value);
            return;
        }
        throw new OrmException("实体" + type.getName() + "不存在属性" + name);
    }

    /** Text of the value; a referenced object gives its pk, a multi-language value the current language's text. */
    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof DataEntityBase) {
            Object pk = ((DataEntityBase) value).getPkValue();
            return pk == null ? null : pk.toString();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value.toString();
    }

    public long getLong(String name) {
        Object value = DynamicSimpleProperty.convertValue(get(name), Long.class);
        return value == null ? 0L : (Long) value;
    }

    public int getInt(String name) {
        Object value = DynamicSimpleProperty.convertValue(get(name), Integer.class);
        return value == null ? 0 : (Integer) value;
    }

    public boolean getBoolean(String name) {
        Object value = DynamicSimpleProperty.convertValue(get(name), Boolean.class);
        return value != null && (Boolean) value;
    }

    public Date getDate(String name) {
        return (Date) DynamicSimpleProperty.convertValue(get(name), Date.class);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + "[" + getPkValue() + "]";
    }
}
