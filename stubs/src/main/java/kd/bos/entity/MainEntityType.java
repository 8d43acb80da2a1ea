// Stand-in for the platform: type of a main entity (bill, basedata or plain form model).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.PKFieldProp;

public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }

    /** Every field of the header and of its entries by name (no primary keys, no "_id" companions). */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        collectFields(this, fields);
        return fields;
    }

    private static void collectFields(DynamicObjectType type, Map<String, IDataEntityProperty> fields) {
        for (DynamicProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                collectFields(((DynamicCollectionProperty) property).getItemType(), fields);
            } else if (!(property instanceof PKFieldProp) && (property instanceof FieldProp || !property.getName().endsWith("_id"))) {
                fields.putIfAbsent(property.getName(), property);
            }
        }
    }
}
