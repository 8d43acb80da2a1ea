package kd.bos.print.business.metedata.bean;

/**
 * A print template (table t_svc_printmeta).
 */
public class DesignMetadata extends AbstractDesignMetadata {

    private String masterid;
    private String formId;
    private String bizappid;
    private String type;
    private String tplType;
    private String stplId;
    private long org;

    public String getMasterid() {
        return masterid;
    }

    public void setMasterid(String masterid) {
        this.masterid = masterid;
    }

    /** Number of the form the template prints. */
    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getBizappid() {
        return bizappid;
    }

    public void setBizappid(String bizappid) {
        this.bizappid = bizappid;
    }

    /** "B" for a template of the print designer, "A" for an old one. */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** "1" for a preset template of the platform, "0" otherwise. */
    public String getTplType() {
        return tplType;
    }

    public void setTplType(String tplType) {
        this.tplType = tplType;
    }

    /** Library template the template was made from. */
    public String getStplId() {
        return stplId;
    }

    public void setStplId(String stplId) {
        this.stplId = stplId;
    }

    public long getOrg() {
        return org;
    }

    public void setOrg(long org) {
        this.org = org;
    }
}
