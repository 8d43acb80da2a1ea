/*
 * Export goes through the constructor, which runs fill and then sets the two library columns.
 * Import goes through toDesignMetadata.
 */
package kd.bos.print.business.metedata.bean;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * File of a library template (.prt).
 */
@XmlRootElement(name = "LibraryMeta")
public class LibraryMetaXml extends AbstractPrintBaseXml {

    private long groupId;
    private String paperDirection;

    /**
     * JAXB needs this constructor to unmarshal a file.
     */
    public LibraryMetaXml() {
    }

    public LibraryMetaXml(LibraryDesignMetadata meta, List<TplResource> resources) {
        fill(meta, resources);
        this.groupId = meta.getGroupId();
        this.paperDirection = meta.getPaperDirection();
    }

    @Override
    public LibraryDesignMetadata toDesignMetadata() {
        LibraryDesignMetadata meta = new LibraryDesignMetadata();
        // copyTo runs first, so the own columns are set on a template already holding the common
        // fields.
        copyTo(meta);
        meta.setGroupId(groupId);
        meta.setPaperDirection(paperDirection);
        return meta;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getPaperDirection() {
        return paperDirection;
    }

    public void setPaperDirection(String paperDirection) {
        this.paperDirection = paperDirection;
    }
}
