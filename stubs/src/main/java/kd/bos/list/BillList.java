// Stand-in for the platform: the grid of a list view (its rows, selection, focus row, refresh).
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {

    private ListView listView() {
        return (ListView) view;
    }

    /** The focused row, null when none. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return listView().getFocusRowInfo();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return listView().getSelectedRows();
    }

    public EntryState getEntryState() {
        return new EntryState(listView().getFocusRow());
    }

    /** Selects the row with this index (and focuses it). */
    public void selectRows(int row) {
        listView().selectRowIndexes(row);
    }

    /** Reads the rows again. */
    public void refresh() {
        listView().refresh();
    }

    /** The rows of the entity with the chosen primary keys, as stored (no packageData). */
    public QueryResult queryDataBySelectedRows(ListSelectedRowCollection rows) {
        return new QueryResult(listView().queryRows(rows));
    }
}
