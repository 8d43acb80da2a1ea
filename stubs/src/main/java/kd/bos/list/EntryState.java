// Stand-in for the platform: the client state of a list grid (its focus row).
package kd.bos.list;

public class EntryState {

    private final int focusRow;

    public EntryState(int focusRow) {
        this.focusRow = focusRow;
    }

    /** Index of the focused row in the list, -1 when none. */
    public int getFocusRow() {
        return focusRow;
    }
}
