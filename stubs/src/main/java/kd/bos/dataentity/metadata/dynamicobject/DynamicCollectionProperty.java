// Stand-in for the platform: a property holding a collection of child objects (entry rows).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicCollectionProperty extends DynamicProperty {

    private final DynamicObjectType itemType;

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name);
        this.itemType = itemType;
        setPropertyType(DynamicObjectCollection.class);
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    @Override
    public Object getValue(Object dataEntity) {
        DynamicObject obj = (DynamicObject) dataEntity;
        Object value = obj.getSlot(getOrdinal());
        if (value == null) {
            value = new DynamicObjectCollection(itemType, obj);
            obj.setSlot(getOrdinal(), value);
        }
        return value;
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        DynamicObjectCollection rows = (DynamicObjectCollection) getValue(dataEntity);
        rows.clear();
        if (value instanceof Collection) {
            for (Object row : (Collection<?>) value) {
                rows.add((DynamicObject) row);
            }
        }
    }
}
