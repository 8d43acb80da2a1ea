/*
 * Holds the context passed into the print template designer: identifiers for the entity, form and
 * templates, a localized template name, language and business type, and workflow parameters. Three
 * fields, refDs, customDs and plugins, hold JSON text. The list getters parse that text into lists
 * of maps on each call, while the plain getters return the raw string.
 */
package kd.bos.print.business.designer;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.print.api.metedata.LocaleValue;
import kd.bos.print.api.utils.SerializeUtils;

public class BaseInfo {

    // 实体
    private String entityId;
    // 单据标识
    private String formId;
    // 存量模板
    private String tplId;
    // 标准模板(业务模板标识)
    private String stplId;
    // 模板标识(从模板列表进入,snapshottpid有值,tplid为空)
    private String tplKey;
    // 模板名称
    private LocaleValue<String> tplName;
    // 内容公式
    private String refDs;
    // 内容表达式
    private String customDs;
    // 事件插件
    private String plugins;
    // 原始语言
    private String oriLang;
    // 业务类型
    private String bizType;
    // 移动审批设计器传入的参数
    private Map wfParam;

	/**
	 * 内容公式
	 */
	public List<Map> getRefList() {
		// Null or blank text returns the shared Collections.EMPTY_LIST, which cannot be modified.
		// Otherwise the JSON array text is parsed again on every call, and changes made to the
		// returned list never reach the refDs string.
		if (StringUtils.isNotBlank(refDs)) {
			List<Map> list = SerializeUtils.fromJsonString(refDs, List.class);
			return list;
		}
		return Collections.EMPTY_LIST;
	}

	/**
	 * 内容表达式
	 */
	public List<Map> getCustomList() {
		// Follows the same rules as getRefList, applied to customDs.
		if (StringUtils.isNotBlank(customDs)) {
			List<Map> list = SerializeUtils.fromJsonString(customDs, List.class);
			return list;
		}
		return Collections.EMPTY_LIST;
	}

	/**
	 * 事件插件
	 */
	public List<Map> getPluginList() {
		// Follows the same rules as getRefList, applied to plugins.
		if (StringUtils.isNotBlank(plugins)) {
			List<Map> list = SerializeUtils.fromJsonString(plugins, List.class);
			return list;
		}
		return Collections.EMPTY_LIST;
	}

	public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getTplId() {
        return tplId;
    }

    public void setTplId(String tplId) {
        this.tplId = tplId;
    }

    public String getStplId() {
        return stplId;
    }

    public void setStplId(String stplId) {
        this.stplId = stplId;
    }

    public String getTplKey() {
        return tplKey;
    }

    public void setTplKey(String tplKey) {
        this.tplKey = tplKey;
    }

    public LocaleValue<String> getTplName() {
        return tplName;
    }

    public void setTplName(LocaleValue<String> tplName) {
        this.tplName = tplName;
    }

    /**
     * Returns the unparsed JSON text; use getRefList for the parsed form.
     */
    public String getRefDs() {
        return refDs;
    }

    public void setRefDs(String refDs) {
        this.refDs = refDs;
    }

    public String getCustomDs() {
        return customDs;
    }

    public void setCustomDs(String customDs) {
        this.customDs = customDs;
    }

    public String getPlugins() {
        return plugins;
    }

    public void setPlugins(String plugins) {
        this.plugins = plugins;
    }

    /**
     * The map is stored and returned as the same instance, so changes made by a caller are visible
     * through this object.
     */
    public Map getWfParam() {
        return wfParam;
    }

    public void setWfParam(Map wfParam) {
        this.wfParam = wfParam;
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

}
