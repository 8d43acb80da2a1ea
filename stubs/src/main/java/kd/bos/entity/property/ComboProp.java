// Stand-in for the platform: a drop-down field whose value is one of its combo items.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {

    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp(String name) {
        super(name, String.class);
    }

    /** The items (mutable). */
    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
