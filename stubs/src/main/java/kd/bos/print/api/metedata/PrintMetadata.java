// Stand-in for the platform: the runtime metadata of a print template (identity, paper, pages of controls).
package kd.bos.print.api.metedata;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.print.api.metedata.control.Control;
import kd.bos.print.api.metedata.control.Paper;

public class PrintMetadata {

    private String id;
    private String key;
    private LocaleValue<String> name;
    private String type;
    private String formId;
    private String entityId;
    private String bizappId;
    private String version;
    private String stplId;
    private String oriLang;
    private String bizType;
    private String refDs;
    private String customDs;
    private String plugins;
    private Object wfParam;
    private Paper paper;
    private List<List<Control>> pages;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleValue<String> getName() {
        return name;
    }

    public void setName(LocaleValue<String> name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getBizappId() {
        return bizappId;
    }

    public void setBizappId(String bizappId) {
        this.bizappId = bizappId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getStplId() {
        return stplId;
    }

    public void setStplId(String stplId) {
        this.stplId = stplId;
    }

    public String getOriLang() {
        return oriLang;
    }

    public void setOriLang(String oriLang) {
        this.oriLang = oriLang;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    /** Related data sources, JSON text. */
    public String getRefDs() {
        return refDs;
    }

    public void setRefDs(String refDs) {
        this.refDs = refDs;
    }

    /** Custom data sources, JSON text. */
    public String getCustomDs() {
        return customDs;
    }

    public void setCustomDs(String customDs) {
        this.customDs = customDs;
    }

    /** Template plugins, JSON text. */
    public String getPlugins() {
        return plugins;
    }

    public void setPlugins(String plugins) {
        this.plugins = plugins;
    }

    public Object getWfParam() {
        return wfParam;
    }

    public void setWfParam(Object wfParam) {
        this.wfParam = wfParam;
    }

    public Paper getPaper() {
        return paper;
    }

    public void setPaper(Paper paper) {
        this.paper = paper;
    }

    public List<List<Control>> getPages() {
        return pages;
    }

    public void setPages(List<List<Control>> pages) {
        this.pages = pages;
    }

    /** The whole metadata as JSON. */
    @Override
    public String toString() {
        return JSON.toJSONString(this, SerializerFeature.DisableCircularReferenceDetect);
    }
}
