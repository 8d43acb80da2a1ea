/*
 * One resource row, as a plain bean with no logic. A template file carries these as its resources
 * list, and the bytes travel inside the file.
 */
package kd.bos.print.business.metedata.bean;

import java.util.Date;

/**
 * A resource (an image) of a template, a row of t_svc_printresource.
 */
public class TplResource {

    /**
     * Boxed, so it can be null, unlike creatorid, which defaults to 0.
     */
    private Long rcId;
    private String filename;
    private String filetype;
    private String type;
    /**
     * Set separately from data, and this class does not derive one from the other.
     */
    private int filesize;
    private String url;
    private String printtplid;
    private String powerscope;
    private long creatorid;
    private Date createtime;
    /**
     * JAXB writes a byte[] as base64 text by default. It may be null.
     */
    private byte[] data;

    public Long getRcId() {
        return rcId;
    }

    public void setRcId(Long rcId) {
        this.rcId = rcId;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFiletype() {
        return filetype;
    }

    public void setFiletype(String filetype) {
        this.filetype = filetype;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getFilesize() {
        return filesize;
    }

    public void setFilesize(int filesize) {
        this.filesize = filesize;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPrinttplid() {
        return printtplid;
    }

    public void setPrinttplid(String printtplid) {
        this.printtplid = printtplid;
    }

    public String getPowerscope() {
        return powerscope;
    }

    public void setPowerscope(String powerscope) {
        this.powerscope = powerscope;
    }

    public long getCreatorid() {
        return creatorid;
    }

    public void setCreatorid(long creatorid) {
        this.creatorid = creatorid;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    /** The file's bytes (kept for library templates; base64 in XML). */
    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
