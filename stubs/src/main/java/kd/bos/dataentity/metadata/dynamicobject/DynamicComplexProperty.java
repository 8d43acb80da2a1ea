// Stand-in for the platform: a property referring to another object; its companion "<name>_id" holds the referenced pk.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicComplexProperty extends DynamicProperty {

    private DynamicSimpleProperty refIdProp;

    public DynamicComplexProperty(String name) {
        super(name);
        setPropertyType(DynamicObject.class);
    }

    public IDataEntityType getComplexType() {
        return getDynamicComplexPropertyType();
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return null;
    }

    /** The "<name>_id" property holding the referenced primary key. */
    public DynamicSimpleProperty getRefIdProp() {
        return refIdProp;
    }

    /** Creates and keeps the "<name>_id" property; setting it drops the referenced object so it is reloaded. */
    public DynamicSimpleProperty createRefIdProp(Class<?> pkType) {
        refIdProp = new DynamicSimpleProperty(getName() + "_id", pkType) {
            @Override
            public void setValue(Object dataEntity, Object value) {
                super.setValue(dataEntity, value);
                ((DynamicObject) dataEntity).setSlot(DynamicComplexProperty.this.getOrdinal(), null);
            }
        };
        refIdProp.setAlias(getAlias());
        return refIdProp;
    }

    /** The referenced object; loaded by its pk when only the pk is known. */
    @Override
    public Object getValue(Object dataEntity) {
        DynamicObject obj = (DynamicObject) dataEntity;
        Object value = obj.getSlot(getOrdinal());
        if (value == null && refIdProp != null) {
            Object id = obj.getSlot(refIdProp.getOrdinal());
            if (!isEmptyPk(id)) {
                value = loadReference(id);
                obj.setSlot(getOrdinal(), value);
            }
        }
        return value;
    }

    /** A DynamicObject is kept as is; any other value is taken as the referenced pk. */
    @Override
    public void setValue(Object dataEntity, Object value) {
        DynamicObject obj = (DynamicObject) dataEntity;
        if (value instanceof DynamicObject) {
            obj.setSlot(getOrdinal(), value);
            if (refIdProp != null) {
                obj.setSlot(refIdProp.getOrdinal(), refIdProp.convert(((DataEntityBase) value).getPkValue()));
            }
        } else {
            obj.setSlot(getOrdinal(), null);
            if (refIdProp != null) {
                obj.setSlot(refIdProp.getOrdinal(), refIdProp.convert(value));
            }
        }
    }

    /** Loads the referenced object by its pk; null when it does not exist. */
    protected DynamicObject loadReference(Object pk) {
        return null;
    }

    public static boolean isEmptyPk(Object pk) {
        if (pk == null) {
            return true;
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue() == 0;
        }
        return pk.toString().trim().isEmpty();
    }
}
