// Stand-in for the platform: a long integer field.
package kd.bos.entity.property;


public class LongProp extends FieldProp {

    public LongProp(String name) {
        super(name, Long.class);
    }

    @Override
    protected Object getDefaultValue() {
        return 0L;
    }
}
