// Stand-in for the platform: type of an object referenced by a basedata field.
package kd.bos.entity;

public class RefEntityType extends EntityType {

    private String masteridPropName;

    public RefEntityType(String name) {
        super(name);
    }

    /** Name of the property holding the master id (entity attribute "masterid"); null when none. */
    public String getMasteridPropName() {
        return masteridPropName;
    }

    public void setMasteridPropName(String masteridPropName) {
        this.masteridPropName = masteridPropName;
    }
}
