// Stand-in for the platform: one chosen row of a list (its primary key and number).
package kd.bos.entity.datamodel;

public class ListSelectedRow {

    private final Object primaryKeyValue;

    private final String number;

    public ListSelectedRow(Object primaryKeyValue, String number) {
        this.primaryKeyValue = primaryKeyValue;
        this.number = number;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    /** The row's value of the list's number field; null when the list has none. */
    public String getNumber() {
        return number;
    }
}
