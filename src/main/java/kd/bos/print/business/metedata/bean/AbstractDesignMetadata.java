/*
 * Holds one template's main-table row, meaning the common columns plus the design data as one JSON
 * string, for the subclasses that add each table's own columns. AbstractTplService.getDesignMeta
 * fills the fields from columns 1 to 14 in field order and hands the rest to the subclass, then
 * builds lName from the language rows. save writes the same fields back in that order. The
 * single-language name and the per-language names are kept apart, so changing one does not change
 * the other.
 */
package kd.bos.print.business.metedata.bean;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.lang.Lang;
import kd.bos.print.api.metedata.LocaleValue;

/**
 * One stored template: its row fields and its design data (one JSON document).
 */
public abstract class AbstractDesignMetadata {

    private String id;
    private String number;
    private String name;
    /**
     * Keyed by locale id. getDesignMeta puts in only the language rows whose name is not null.
     * getDesignMetaL(meta, ...) takes its keys as locales to write, so a locale missing here still
     * gets a row when the design data has texts for it, but with a null name.
     */
    private LocaleValue<String> lName;
    private String data;
    private String status;
    private String enable;
    private String bizType;
    private String isv;
    private long creator;
    private Date createtime;
    private long modifier;
    private Date modifytime;
    private String version;
    /**
     * Read from fmodify_v as a string, where blank gives 0 and anything else is trimmed and
     * parsed, so " 1700000000000 " gives 1700000000000. It is saved as String.valueOf, and
     * updatePrintMeta sets it to the same milliseconds as modifytime.
     */
    private long modifyVersion;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /** Name in the current language (the main row's fname). */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Name in every language. */
    public LocaleValue<String> getlName() {
        return lName;
    }

    public void setlName(LocaleValue<String> lName) {
        this.lName = lName;
    }

    /**
     * If the argument is also a Map, every entry is copied, with keys through String.valueOf and
     * null values kept null. So {zh_CN=发票, en_US=Invoice} gives two entries. Otherwise only the
     * current language gets getLocaleValue().
     */
    public void setlName(ILocaleString lName) {
        LocaleValue<String> value = new LocaleValue<>();
        // The Map check comes first, because the second branch would keep only the current
        // language.
        if (lName instanceof Map) {
            ((Map<?, ?>) lName).forEach((k, v) -> value.put(String.valueOf(k), v == null ? null : v.toString()));
        } else if (lName != null) {
            value.put(Lang.get().toString(), lName.getLocaleValue());
        }
        // Replaces the whole map rather than merging. A null argument leaves an empty map, not
        // null.
        this.lName = value;
    }

    /** Design data, JSON. */
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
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

    /** ISV that owns the template; blank for the tenant's own. */
    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public long getCreator() {
        return creator;
    }

    public void setCreator(long creator) {
        this.creator = creator;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public long getModifier() {
        return modifier;
    }

    public void setModifier(long modifier) {
        this.modifier = modifier;
    }

    public Date getModifytime() {
        return modifytime;
    }

    public void setModifytime(Date modifytime) {
        this.modifytime = modifytime;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /** Version of the stored data (fmodify_v): the time of its last change in milliseconds. */
    public long getModifyVersion() {
        return modifyVersion;
    }

    public void setModifyVersion(long modifyVersion) {
        this.modifyVersion = modifyVersion;
    }
}
