/*
 * Holds one row of a language table, where pkId is the row's own key and id is the template it
 * belongs to. AbstractTplService reads these rows with getDesignMetaL, and save replaces all of a
 * template's rows at once.
 */
package kd.bos.print.business.metedata.bean;

/**
 * One language row of a template: its name and its texts (JSON) in that language.
 */
public abstract class AbstractDesignMetadataL {

    /**
     * A blank pkId makes save generate a new id from the language table.
     */
    private String pkId;
    private String id;
    private String localeId;
    private String name;
    /**
     * JSON object of text path to text, for this row's locale only.
     */
    private String data;

    public String getPkId() {
        return pkId;
    }

    public void setPkId(String pkId) {
        this.pkId = pkId;
    }

    /** Template id. */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLocaleId() {
        return localeId;
    }

    public void setLocaleId(String localeId) {
        this.localeId = localeId;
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
