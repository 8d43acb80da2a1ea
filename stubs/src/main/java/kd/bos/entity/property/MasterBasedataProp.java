// Stand-in for the platform: a basedata field referring by master id.
package kd.bos.entity.property;


public class MasterBasedataProp extends BasedataProp {

    public MasterBasedataProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
