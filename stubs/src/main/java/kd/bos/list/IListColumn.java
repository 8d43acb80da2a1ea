// Stand-in for the platform: a column of a list (the field it shows).
package kd.bos.list;

public interface IListColumn {

    /** The field shown, a property name or a dotted path such as "printtplid.number". */
    String getListFieldKey();
}
