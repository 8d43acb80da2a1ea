// Stand-in for the platform: an entry (child rows) of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicCollectionProperty {

    public EntryProp(String name, EntryType itemType) {
        super(name, itemType);
    }

    @Override
    public EntryType getItemType() {
        return (EntryType) super.getItemType();
    }
}
