// Stand-in for the platform: the field recording who last printed a record (refers to a user).
package kd.bos.entity.property;


public class PrintUserProp extends BasedataProp {

    public PrintUserProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
