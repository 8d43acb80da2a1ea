// Stand-in for the platform: a multi-language text field; the value is an OrmLocaleValue (language -> text).
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class MuliLangTextProp extends TextProp {

    public MuliLangTextProp(String name) {
        super(name);
        setPropertyType(OrmLocaleValue.class);
    }

    @Override
    public Object getValue(Object dataEntity) {
        DynamicObject obj = (DynamicObject) dataEntity;
        Object value = obj.getSlot(getOrdinal());
        if (value == null) {
            value = new OrmLocaleValue();
            obj.setSlot(getOrdinal(), value);
        }
        return value;
    }

    /** A map of texts replaces all languages; any other value sets the current language's text. */
    @Override
    @SuppressWarnings("unchecked")
    public void setValue(Object dataEntity, Object value) {
        DynamicObject obj = (DynamicObject) dataEntity;
        if (value instanceof Map) {
            obj.setSlot(getOrdinal(), new OrmLocaleValue((Map<String, String>) value));
        } else {
            ((OrmLocaleValue) getValue(obj)).setLocaleValue(value == null ? null : value.toString());
        }
    }
}
