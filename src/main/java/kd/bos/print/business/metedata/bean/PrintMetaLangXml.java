package kd.bos.print.business.metedata.bean;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Language file of a print template (.prtx): its name and texts in one language.
 */
@XmlRootElement(name = "PrintMetaLang")
public class PrintMetaLangXml {

    private String id;
    private String number;
    private String localId;
    private String name;
    private String data;

    public PrintMetaLangXml() {
    }

    public PrintMetaLangXml(String number, AbstractDesignMetadataL metaL) {
        this.id = metaL.getId();
        this.number = number;
        this.localId = metaL.getLocaleId();
        this.name = metaL.getName();
        this.data = metaL.getData();
    }

    /** Template id. */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** Template number, which joins the file to its template on import. */
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
