/*
 * Base for the JAXB files of exported templates. fill copies a stored template into the file for
 * export, and toDesignMetadata, through copyTo, rebuilds a template to save on import. The class
 * is XmlTransient, so its properties are written inside each subclass's own root element. The
 * language files are attached and read through metaLangList, which is never marshalled here.
 */
package kd.bos.print.business.metedata.bean;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlTransient;

import kd.bos.print.api.metedata.PrintMetadata;
import kd.bos.print.business.metedata.PrintMetadataUtil;

/**
 * What the files of print and library templates share: the template row, its design data and its
 * resources. The language rows travel in their own files.
 */
@XmlTransient
public abstract class AbstractPrintBaseXml implements IPrintBaseXml {

    private String id;
    private String number;
    private String name;
    private String status;
    private String enable;
    private String bizType;
    private String isv;
    private String version;
    /**
     * Carried through export and import, so an imported template keeps the stored version rather
     * than getting a new one.
     */
    private long modifyVersion;
    private String data;
    /**
     * Starts empty. fill replaces it with the caller's list as it is, which may be null.
     */
    private List<TplResource> resources = new ArrayList<>();
    /**
     * Never written to this file because the getter is XmlTransient. It starts empty so callers
     * can add to it.
     */
    private List<PrintMetaLangXml> metaLangList = new ArrayList<>();

    /** Copies the row fields and the design data of a stored template. */
    protected void fill(AbstractDesignMetadata meta, List<TplResource> resources) {
        this.id = meta.getId();
        this.number = meta.getNumber();
        this.name = meta.getName();
        this.status = meta.getStatus();
        this.enable = meta.getEnable();
        this.bizType = meta.getBizType();
        this.isv = meta.getIsv();
        this.version = meta.getVersion();
        this.modifyVersion = meta.getModifyVersion();
        this.data = meta.getData();
        this.resources = resources;
    }

    /** The template to save from this file. */
    public abstract AbstractDesignMetadata toDesignMetadata();

    /**
     * Writes the row fields and the design data into a template to save; the names in every language
     * come from the design data's name, where it has one (language files replace them).
     */
    protected void copyTo(AbstractDesignMetadata meta) {
        meta.setId(id);
        meta.setNumber(number);
        meta.setName(name);
        meta.setStatus(status);
        meta.setEnable(enable);
        meta.setBizType(bizType);
        meta.setIsv(isv);
        meta.setVersion(version);
        meta.setModifyVersion(modifyVersion);
        meta.setData(data);
        // The name is taken from the design data rather than the name field, so every language the
        // data carries is kept.
        PrintMetadata metadata = PrintMetadataUtil.parseMetadata(data);
        if (metadata != null && metadata.getName() != null) {
            meta.setlName(metadata.getName());
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public long getModifyVersion() {
        return modifyVersion;
    }

    public void setModifyVersion(long modifyVersion) {
        this.modifyVersion = modifyVersion;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * Marshalled as a resources element wrapping one resource element per entry.
     */
    @XmlElementWrapper(name = "resources")
    @XmlElement(name = "resource")
    public List<TplResource> getResources() {
        return resources;
    }

    public void setResources(List<TplResource> resources) {
        this.resources = resources;
    }

    @XmlTransient
    @Override
    public List<PrintMetaLangXml> getMetaLangList() {
        return metaLangList;
    }

    @Override
    public void setMetaLangList(List<PrintMetaLangXml> metaLangList) {
        this.metaLangList = metaLangList;
    }
}
