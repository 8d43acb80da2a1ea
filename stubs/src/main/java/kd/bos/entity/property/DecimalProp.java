// Stand-in for the platform: a decimal field.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {

    public DecimalProp(String name) {
        super(name, BigDecimal.class);
    }

    @Override
    protected Object getDefaultValue() {
        return BigDecimal.ZERO;
    }
}
