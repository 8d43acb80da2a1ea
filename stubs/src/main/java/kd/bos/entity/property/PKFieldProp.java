// Stand-in for the platform: the primary key field of an entity.
package kd.bos.entity.property;

public class PKFieldProp extends FieldProp {

    public PKFieldProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }
}
