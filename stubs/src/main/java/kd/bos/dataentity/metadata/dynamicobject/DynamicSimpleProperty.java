// Stand-in for the platform: a property holding one plain value, converted to the property type on assignment.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {

    public DynamicSimpleProperty(String name, Class<?> propertyType) {
        super(name);
        setPropertyType(propertyType);
    }

    @Override
    protected Object convert(Object value) {
        return convertValue(value, getPropertyType());
    }

    public static Object convertValue(Object value, Class<?> type) {
        if (value instanceof DataEntityBase) {
            value = ((DataEntityBase) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            value = ((ILocaleString) value).getLocaleValue();
        }
        if (value == null || type == null || type == Object.class || type.isInstance(value)) {
            return value;
        }
        String text = value.toString().trim();
        if (type == String.class) {
            return value.toString();
        }
        if (type == Boolean.class) {
            if (value instanceof Number) {
                return ((Number) value).intValue() != 0;
            }
            return "1".equals(text) || "true".equalsIgnoreCase(text);
        }
        if (type == Date.class) {
            if (value instanceof Number) {
                return new Date(((Number) value).longValue());
            }
            throw new IllegalArgumentException("not a date: " + value);
        }
        if (text.isEmpty()) {
            return null;
        }
        if (type == Long.class) {
            return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(new BigDecimal(text).longValueExact());
        }
        if (type == Integer.class) {
            return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(new BigDecimal(text).intValueExact());
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(text);
        }
        return value;
    }
}
