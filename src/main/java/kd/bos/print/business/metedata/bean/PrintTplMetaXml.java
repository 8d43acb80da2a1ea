/*
 * The file of a print template, carrying formId, bizappid, type, tplType and stplId beyond the
 * common fields. masterid and org are not in the file. On import, masterid is rebuilt from id, and
 * org keeps its default of 0.
 */
package kd.bos.print.business.metedata.bean;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * File of a print template (.prt).
 */
@XmlRootElement(name = "PrintTplMeta")
public class PrintTplMetaXml extends AbstractPrintBaseXml {

    private String formId;
    private String bizappid;
    private String type;
    private String tplType;
    private String stplId;

    /**
     * JAXB needs this constructor to unmarshal a file.
     */
    public PrintTplMetaXml() {
    }

    public PrintTplMetaXml(DesignMetadata meta, List<TplResource> resources) {
        fill(meta, resources);
        this.formId = meta.getFormId();
        this.bizappid = meta.getBizappid();
        this.type = meta.getType();
        this.tplType = meta.getTplType();
        this.stplId = meta.getStplId();
    }

    /** The template to save: row fields as in the file; master id = id. */
    @Override
    public DesignMetadata toDesignMetadata() {
        DesignMetadata meta = new DesignMetadata();
        copyTo(meta);
        // The file has no masterid of its own. A template whose masterid differed from its id
        // therefore comes back with masterid equal to id.
        meta.setMasterid(getId());
        meta.setFormId(formId);
        meta.setBizappid(bizappid);
        meta.setType(type);
        meta.setTplType(tplType);
        meta.setStplId(stplId);
        return meta;
    }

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTplType() {
        return tplType;
    }

    public void setTplType(String tplType) {
        this.tplType = tplType;
    }

    public String getStplId() {
        return stplId;
    }

    public void setStplId(String stplId) {
        this.stplId = stplId;
    }
}
