/*
 * Adds the library table's two own columns to the common template row. LibraryMetaXml copies both
 * of them in both directions.
 */
package kd.bos.print.business.metedata.bean;

/**
 * A library template (table t_svc_printtpl).
 */
public class LibraryDesignMetadata extends AbstractDesignMetadata {

    private long groupId;
    private String paperDirection;

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    /** "A" landscape, "B" portrait. */
    public String getPaperDirection() {
        return paperDirection;
    }

    public void setPaperDirection(String paperDirection) {
        this.paperDirection = paperDirection;
    }
}
