// Stand-in for the platform: the chosen rows of a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    private static final long serialVersionUID = 1L;

    public ListSelectedRowCollection() {
    }

    /** The primary keys of the rows, in order. */
    public Object[] getPrimaryKeyValues() {
        List<Object> pks = new ArrayList<>(size());
        for (ListSelectedRow row : this) {
            pks.add(row.getPrimaryKeyValue());
        }
        return pks.toArray();
    }
}
