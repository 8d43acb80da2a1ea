// Stand-in for the platform: a basedata field; the column holds the referenced pk, the object is loaded on first read.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.RefEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BasedataProp extends DynamicComplexProperty {

    private final String baseEntityId;
    private RefEntityType refEntityType;

    public BasedataProp(String name, String baseEntityId) {
        super(name);
        this.baseEntityId = baseEntityId;
    }

    /** Name of the referenced entity. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    @Override
    public synchronized DynamicObjectType getDynamicComplexPropertyType() {
        if (refEntityType == null) {
            refEntityType = EntityMetadataCache.buildRefEntityType(baseEntityId);
        }
        return refEntityType;
    }

    @Override
    protected DynamicObject loadReference(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, baseEntityId);
    }
}
