// Stand-in for the platform: a flag field (stored as '1'/'0').
package kd.bos.entity.property;


public class BooleanProp extends FieldProp {

    public BooleanProp(String name) {
        super(name, Boolean.class);
    }

    @Override
    protected Object getDefaultValue() {
        return Boolean.FALSE;
    }
}
