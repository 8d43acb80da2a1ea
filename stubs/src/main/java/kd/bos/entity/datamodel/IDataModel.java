// Stand-in for the platform: the data of an opened form (one data entity with its entries).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

    DynamicObject getDataEntity();

    Object getValue(String name);

    /** Sets a field and raises propertyChanged on the form's plugins. */
    void setValue(String name, Object value);

    /** Sets a field of an entry row and raises propertyChanged. */
    void setValue(String name, Object value, int row);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    /** The entry's current row; -1 when it has none. */
    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    /** Appends rows to the entry; the indexes of the new rows. */
    int[] batchCreateNewEntryRow(String entryKey, int count);
}
