// Stand-in for the platform: type of the rows of an entry; rows are stored in their own table linked to the header pk.
package kd.bos.entity;

public class EntryType extends EntityType {

    private String parentColumn;

    public EntryType(String name) {
        super(name);
    }

    /** Column of the entry table holding the header's pk. */
    public String getParentColumn() {
        return parentColumn;
    }

    public void setParentColumn(String parentColumn) {
        this.parentColumn = parentColumn;
    }
}
