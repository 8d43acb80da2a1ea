// Stand-in for the platform: a stored field holding a plain value; empty numbers and flags read as their default.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty {

    public FieldProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }

    /** Value read when nothing is stored (null unless a subclass has a default). */
    protected Object getDefaultValue() {
        return null;
    }

    @Override
    public Object getValue(Object dataEntity) {
        Object value = super.getValue(dataEntity);
        return value == null ? getDefaultValue() : value;
    }
}
