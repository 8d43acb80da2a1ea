/*
 * Base for the dialogs that create a new print template. It registers the OK and Cancel buttons
 * and makes subclasses supply genTplNumber. Its createPrintTemplate checks the number and name,
 * then builds the designer's JSON data. That data comes either from a source template's data map
 * or from paper defaults chosen by business type. The result is wrapped in a DesignMetadata record
 * and saved through tplService. CopyPrintTplPlugin calls createPrintTemplate from its OK handler
 * and hands the returned map to the parent view.
 */
package kd.bos.print.business.designer.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.print.business.designer.TplType;
import kd.bos.print.business.metedata.bean.DesignMetadata;
import kd.bos.print.business.metedata.service.AbstractTplService;
import kd.bos.print.business.metedata.service.PrintTplService;
import kd.bos.servicehelper.QueryServiceHelper;

public abstract class AbstractNewPrintTplPlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener {

    protected static final String BTN_CANCEL = "btncancel";
    protected static final String BTN_OK = "btnok";
    protected static final String KEY_NUMBER = "number";
    protected static final String KEY_NAME = "name";
    protected static final String PRINT_METEDATA = "bos_print_meta";
    /**
     * 项目名称
     */
    protected static final String PROJECT_NAME = "bos-print-business";

    /**
     * One service instance per plugin. It is used both to save the record and to build its
     * localized rows.
     */
    protected AbstractTplService tplService = new PrintTplService();

    /**
     * Written both into the data JSON's "version" and into the saved record's version.
     */
    private static String NEW_TPL_VERSION = "7.01";

    @Override
    public void registerListener(EventObject e) {
        // Subclasses override click and dispatch on these two keys.
        this.addClickListeners(new String[]{BTN_CANCEL, BTN_OK});
    }

    /**
     * Proposes a new template number from a source number; CopyPrintTplPlugin appends "_copy".
     */
    abstract String genTplNumber(String tplNum);
    /**
     * 校验打印模板数据，创建模板
     */
    protected Map createPrintTemplate(String key, ILocaleString name, String entityId, String formId,
                                      Map<String, Object> sTpldata, Map<String, String> localValueMap) {
        // A blank key and a blank locale value of the name raise the same error. Nothing is
        // queried or generated before this check passes.
        if (StringUtils.isBlank(key) || StringUtils.isBlank(name.getLocaleValue())) {
            throw new KDBizException(ResManager.loadKDString("中文名称不允许为空。",
                    "NewPrintTplGuidePlugin_6", PROJECT_NAME));

        }

        Map result = new HashMap();

        //校验code是否已经存在
        QFilter[] qFilters = new QFilter[]{new QFilter(KEY_NUMBER, "=", key)};

        // Uniqueness is checked against the number field of bos_print_meta before any id is
        // generated. A duplicate aborts with an exception rather than a result map.
        boolean exists = QueryServiceHelper.exists(PRINT_METEDATA, qFilters);
        if (exists) {
            throw new KDBizException(ResManager.loadKDString("编码已存在，请重新输入。",
                    "AbstractNewPrintTplPlugin_0", PROJECT_NAME));
        }

        //界面单据标识
        FormMetadata formMeta = (FormMetadata) MetadataDao.readMeta(entityId, MetaCategory.Form);
        // The business app id is taken from the form metadata of entityId and stored both in the
        // data JSON and on the record.
        String bizAppId = formMeta.getBizappId();


        // This single id serves as the record id, its master id, the data "id", and, on the
        // default path, the paper "id".
        String tplId = DB.genStringId("t_svc_printmeta");

        // Placeholder only: each branch below overwrites it.
        String bizType = "0";
        long creator = RequestContext.get().getCurrUserId();
        long orgId = RequestContext.get().getOrgId();

        //模板设计器数据
        Map<String, Object> data = new HashMap(16);
        data.put("id", tplId);
        data.put("key", key);
        data.put("name", name);
        data.put("type", TplType.PrintTpl.toString());
        // A single space when there is no source data. With source data it is replaced by the
        // source's "id".
        data.put("stplId", " ");
        data.put("entityId", entityId);
        data.put("formId", formId);
        data.put("bizappId", bizAppId);
        data.put("version", NEW_TPL_VERSION);
        // Both start as null and are replaced only when the source data holds a non-null value.
        data.put("refDs", null);
        data.put("customDs", null);
        data.put("oriLang", RequestContext.get().getLang().toString());


        if (sTpldata != null) {
            //纸张信息
            Map paper = (Map) sTpldata.get("paper");
            // The source's paper map is changed in place, so the copied paper carries the new
            // template's key and name rather than the source's.
            paper.put("key", key);
            paper.put("name", name);
            data.put("paper", paper);

            //模板多页打印相关配置
            data.put("pages", sTpldata.get("pages"));

            //标准模板id
            data.put("stplId", sTpldata.get("id"));

            //标准模板插件信息
            data.put("plugins", sTpldata.get("plugins"));

            //业务类型
            bizType = Optional.ofNullable(sTpldata.get("bizType")).orElse("0").toString();
            // A null source bizType becomes "0". A non-string value is converted with toString, so
            // Integer 1 gives "1".
            data.put("bizType", bizType);

            //数据关联关系
            Object refDs = sTpldata.get("refDs");
            if (refDs != null)
                data.put("refDs", refDs);

            Object customDs = sTpldata.get("customDs");
            if (customDs != null) {
                data.put("customDs", customDs);
            }

        } else {
            // Without source data, the business type comes from this dialog's own "biztype" field,
            // with "0" when it is empty.
            bizType = Optional.ofNullable(getModel().getValue("biztype")).orElse("0").toString();
            data.put("bizType", bizType);

            //纸张信息
            Map<String, Object> paper = new HashMap<>(16);
            paper.put("id", tplId);
            paper.put("key", key);
            paper.put("name", name);
            paper.put("type", "Paper");
            // Paper presets by business type. "1" gives L58 at 58 by 180 with dynamicPaper. "2"
            // gives L58 at 58 by 40. "3" gives Custom at 241 by 139.7. Any other value, including
            // "0", gives A4 at 210 by 297 with 20/17 margins.
            if ("1".equals(data.get("bizType"))) {
                paper.put("paperType", "L58");
                paper.put("width", 58);
                paper.put("height", 180);
                paper.put("marginTop", 0);
                paper.put("marginBottom", 0);
                paper.put("marginLeft", 5);
                paper.put("marginRight", 5);
                paper.put("dynamicPaper", true);
            } else if ("2".equals(data.get("bizType"))) {
                paper.put("paperType", "L58");
                paper.put("width", 58);
                paper.put("height", 40);
                paper.put("marginTop", 0);
                paper.put("marginBottom", 0);
                paper.put("marginLeft", 5);
                paper.put("marginRight", 5);
            } else if ("3".equals(data.get("bizType"))) {
                paper.put("paperType", "Custom");
                paper.put("width", 241);
                paper.put("height", 139.7);
                paper.put("marginTop", 0);
                paper.put("marginBottom", 0);
                paper.put("marginLeft", 15);
                paper.put("marginRight", 15);
            } else {
                paper.put("paperType", "A4");
                paper.put("width", 210);
                paper.put("height", 297);
                paper.put("marginTop", 20);
                paper.put("marginBottom", 20);
                paper.put("marginLeft", 17);
                paper.put("marginRight", 17);
            }
            // These settings apply to every business type on the default path.
            paper.put("paperDirection", "vertical");
            paper.put("economicType", "");
            paper.put("inteFormat", "zh_CN");
            paper.put("backgroundImg", "");
            paper.put("splicePrint", true);
            data.put("paper", paper);

            //模板多页打印相关配置
            List pages = new ArrayList<>();
            // A pages list holding one empty list, that is, a single page with no content.
            pages.add(Collections.EMPTY_LIST);
            data.put("pages", pages);
        }

        //保存模板设计元数据
        DesignMetadata dMetadata = new DesignMetadata();
        dMetadata.setId(tplId);
        // The new template is its own master, so id and masterid are equal.
        dMetadata.setMasterid(tplId);
        dMetadata.setNumber(key);
        dMetadata.setStplId((String) data.get("stplId"));
        dMetadata.setName(name.getLocaleValue());
        dMetadata.setlName(name);
        dMetadata.setFormId(formId);
        dMetadata.setCreator(creator);
        dMetadata.setModifier(creator);
        // Type "B" matches the "printV" value returned to the caller.
        dMetadata.setType("B");
        dMetadata.setBizappid(bizAppId);
        dMetadata.setCreatetime(new Date());
        dMetadata.setModifytime(new Date());
        dMetadata.setOrg(orgId);
        // The data map is serialized here, so every entry must be in place before this line; later
        // changes to data would not be saved.
        dMetadata.setData(SerializationUtils.toJsonString(data));
        dMetadata.setStatus("C");
        dMetadata.setEnable("1");
        dMetadata.setVersion(NEW_TPL_VERSION);
        dMetadata.setBizType(bizType);
        dMetadata.setTplType("0");
        dMetadata.setIsv(ISVService.getISVInfo().getId());

        // The localized rows come from the record plus localValueMap, which callers may pass as
        // null.
        tplService.save(dMetadata, tplService.getDesignMetaL(dMetadata, localValueMap));

        // Only reached when every check passed and the save returned. All failures leave this
        // method as exceptions.
        result.put("success", true);
        result.put("tplId", tplId);
        result.put("printV", "B");

        return result;
    }
}
