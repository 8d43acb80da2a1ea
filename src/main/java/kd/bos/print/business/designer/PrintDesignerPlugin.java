/*
 * Runs a print template designer form. On bind it checks the function permission, loads the
 * template's design metadata through one of two template services, and sends metadata, data
 * sources, guide flags and functions to the client designer control. The editable state lives as
 * JSON strings in the page cache: base template info, the locale value map, the current language
 * and the loaded data source list. Almost every handler reads that state back, changes it and
 * writes it again. Toolbar clicks and custom client events open modal forms, and the close
 * callbacks, keyed by action id, update the cached state and call control methods such as updateDs
 * or updateMeta. A save merges the cached state into the designer content, but only after the
 * editability and organization permission checks pass.
 */
package kd.bos.print.business.designer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.CustomParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.PrintDesigner;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mservice.svc.picture.IImage;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.api.metedata.DesignerMetadata;
import kd.bos.print.api.metedata.LocaleValue;
import kd.bos.print.api.metedata.PrintMetadata;
import kd.bos.print.api.utils.SerializeUtils;
import kd.bos.print.business.designer.datasource.DsType;
import kd.bos.print.business.designer.datasource.PrintDataSourceUtil;
import kd.bos.print.business.designer.datasource.PrtDataSourceUtil;
import kd.bos.print.business.designer.function.InitFunctionUtil;
import kd.bos.print.business.designer.plugin.NumberCheckUtils;
import kd.bos.print.business.designer.plugin.SortFieldSettingPlugin;
import kd.bos.print.business.metedata.PrintMetadataUtil;
import kd.bos.print.business.metedata.bean.AbstractDesignMetadata;
import kd.bos.print.business.metedata.bean.DesignMetadata;
import kd.bos.print.business.metedata.bean.LibraryDesignMetadata;
import kd.bos.print.business.metedata.service.AbstractTplService;
import kd.bos.print.business.metedata.service.LibraryTplService;
import kd.bos.print.business.metedata.service.PrintTplObj;
import kd.bos.print.business.metedata.service.PrintTplService;
import kd.bos.print.business.service.UserGideService;
import kd.bos.print.business.utils.PrintOpLogMsgEnum;
import kd.bos.print.business.utils.PrintOpLogUtils;
import kd.bos.print.business.utils.PrintParamUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.svc.util.print.PrintPermissionUtil;

/**
 * 打印设计器插件
 */
public class PrintDesignerPlugin extends AbstractFormPlugin {

    /**
     * Key of the designer control; it is also the target id for every invokeControlMethod call and
     * is exposed through getPrintDesignerAction.
     */
    private static final String PRINT_DESIGNER = "printdesigner";
    /**
     * Button keys registered in registerListener; click dispatches on these exact strings.
     */
    private static final String BTN_SAVE = "save";
    private static final String BTN_UPDATE = "update";
    private static final String BTN_PREVIEW = "preview";
    private static final String BTN_TPL = "template";
    private static final String BTN_HELPER = "helper";
    private static final String BTN_PLUGIN = "plugin";
    private static final String BTN_WF = "wfsetting";

    /**
     * Page cache keys. The cache holds only strings, so each value is serialized JSON and every
     * read deserializes a fresh copy that must be written back to persist a change.
     */
    private static final String CACHE_LANG_MAP = "localeValueMap";
    private static final String CACHE_BASE_INFO = "baseInfo";
    private static final String CACHE_DATA_SOURCE = "dataSourceCache";
    private static final String CACHE_CURRENT_LANG = "curLang";

    /**
     * Resource project passed to ResManager.loadKDString in some calls; other calls pass the same
     * literal directly.
     */
    private static final String PROJECT_NAME = "bos-print-business";
    private static final String FORM_ID_SORT_SETTINGS = "ide_sortfieldsetting";

    /**
     * Form id of the filter condition editor opened by the prtGridFilterSetting event.
     */
    private static final String FORM_ID_Filter_SETTINGS = "bos_printfilterediter";

    /**
     * 打印文件名称设置
     */
    private static final String BOS_PRINTFILENAME_SETTING ="bos_printfilename_setting";


    
    private static final Log log = LogFactory.getLog(PrintDesignerPlugin.class);

    /**
     * One instance of each template service per plugin; getDesignService picks between them, while
     * switchSTpl uses both directly.
     */
    private AbstractTplService tplService = new PrintTplService();
    private AbstractTplService libraryTplService = new LibraryTplService();

    public static String getPrintDesignerAction() {
        return PRINT_DESIGNER;
    }

    /**
     * Returns the library service only when the show parameter tplType is exactly
     * "PrintTplMetadata"; any other value, or no value, selects the ordinary template service. The
     * choice is recomputed on each call from the same show parameter, so it stays stable for the
     * view.
     */
    private AbstractTplService getDesignService() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String tplType = (String) showParameter.getCustomParam("tplType");
        if ("PrintTplMetadata".equals(tplType)) {
            return libraryTplService;
        }
        return tplService;
    }

    @Override
    public void registerListener(final EventObject e) {
        // Only the keys listed here reach click; a button missing from this list produces no click
        // event.
        this.addClickListeners(BTN_SAVE, BTN_PREVIEW, BTN_TPL, BTN_HELPER, BTN_PLUGIN, BTN_WF, BTN_UPDATE);
    }

    @Override
    public void afterBindData(final EventObject e) {
        // Permission is checked before any metadata is loaded, so a user without the function
        // permission gets the exception and the designer control never receives its open call.
        super.afterBindData(e);
        boolean isHasPermisson = checkPermission("47150e89000000ac");
        if (!isHasPermisson) {
            throw new KDBizException(ResManager.loadKDString("无权限访问打印模板。",
                    "PrintDesignerPlugin_8", "bos-print-business"));
        }
        this.loadDesignerMetadata();

        // For library templates the plugin, template-library and workflow buttons are hidden, so
        // those click branches are reached only for ordinary templates.
        if (getDesignService() instanceof LibraryTplService) {
            this.getView().setVisible(false, "plugin", "template", "wfsetting");
        }

        // The logo switches to the English image for every language except simplified and
        // traditional Chinese; for those two the image bound by the form is kept.
        IImage logo = (IImage) this.getControl("imageap");
        if (Lang.zh_CN != Lang.get() && Lang.zh_TW != Lang.get()) {
            logo.setUrl("/images/pc/other/Dev_platform_logo_en.png");
        }
    }

    @Override
    public void click(final EventObject evt) {
        // Every registered control is a Button, and the branch is chosen by comparing its key with
        // the button constants.
        Button btn = (Button) evt.getSource();
        String key = btn.getKey();
        if (StringUtils.equals(key, BTN_SAVE)) {
            //保存
            savePrintMeta();
        } else if (StringUtils.equals(key, BTN_UPDATE)) {
            //获取设计器打印数据
            PrintDesigner designer = this.getView().getControl(PRINT_DESIGNER);
            // Asks the client control to run getPrintData; nothing is returned to this call.
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            proxy.invokeControlMethod(designer.getKey(), "getPrintData");
        } else if (StringUtils.equals(key, BTN_PREVIEW)) {
            //预览
            this.preview();
        } else if (StringUtils.equals(key, BTN_PLUGIN)) {
            // 打开插件设置窗口。
            FormShowParameter parameter = new FormShowParameter();
            // Opens the plugin dialog modally with the plugins currently cached in BaseInfo as its
            // value; on close the addPlugin callback stores the selection.
            parameter.setFormId("ide_plugins");
            CloseCallBack callBack = new CloseCallBack(this, "addPlugin");
            parameter.setCloseCallBack(callBack);
            parameter.setCustomParam("scripttypefilter", "PrintModel");
            parameter.setCustomParam("modelType", "PrintModel");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // 当前绑定插件。
            List<Map> pluginList = getCacheBaseInfo().getPluginList();
            parameter.getCustomParams().put("value", pluginList);
            this.getView().showForm(parameter);
        } else if (StringUtils.equals(key, BTN_TPL)) {
            //模板库
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_newtpl_guide");

            // Passes the template identity from the cached BaseInfo to the template library guide;
            // the switchSTpl callback expects a map that holds stplId.
            BaseInfo baseInfo = getCacheBaseInfo();
            Map param = new HashMap();
            param.put("formId", baseInfo.getFormId());
            param.put("entityId", baseInfo.getEntityId());
            param.put("tplId", baseInfo.getTplId());
            param.put("tplKey", baseInfo.getTplKey());
            param.put("tplName", baseInfo.getTplName());
            param.put("sTplId", baseInfo.getStplId());
            param.put("bizType", baseInfo.getBizType());

            parameter.setCustomParams(param);

            CloseCallBack callBack = new CloseCallBack(this, "switchSTpl");
            parameter.setCloseCallBack(callBack);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCaption(ResManager.loadKDString("模板库",
                    "PrintDesignerPlugin_0", "bos-print-business"));
            this.getView().showForm(parameter);
        } else if (StringUtils.equals(key, BTN_WF)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_wf_prtparam");

            BaseInfo baseInfo = getCacheBaseInfo();
            // The cached workflow parameter map becomes the dialog's entire custom parameter map,
            // and the map the dialog returns replaces it in modifyWFParam.
            Map wfParam = baseInfo.getWfParam();

            parameter.setCustomParams(wfParam);

            CloseCallBack callBack = new CloseCallBack(this, "wfSetting");
            parameter.setCloseCallBack(callBack);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCaption(ResManager.loadKDString("工作流设置",
                    "PrintDesignerPlugin_6", "bos-print-business"));
            this.getView().showForm(parameter);
        } else if (StringUtils.equals(key, BTN_HELPER)) {
            //帮助
            this.getView().openUrl("https://help.example/knowledge/specialDetail/164785655732573952");
        }
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent e) {
        // Dispatches on the action ids given to each CloseCallBack. For most actions a null
        // return, as when the dialog is cancelled, is ignored. addPlugin checks for null itself.
        // The sort and filter results are forwarded to the control as they are, including null.
        String actionId = e.getActionId();
        if ("switchSTpl".equals(actionId)) {
            Map returnData = (Map) e.getReturnData();
            if (returnData == null) {
                return;
            }
            String stplId = (String) returnData.get("stplId");
            // A blank stplId leaves the current layout unchanged.
            if (StringUtils.isNotBlank(stplId)) {
                this.switchSTpl(stplId);
            }
        } else if ("addPlugin".equals(actionId)) {
            Map returnData = (Map) e.getReturnData();
            addPlugin(returnData);
        } else if ("modifyRefDataSource".equals(actionId)) {
            List<Map> returnData = (List<Map>) e.getReturnData();
            if (returnData == null) {
                return;
            }
            modifyRefDataSource(returnData);
        } else if ("modifyCustomDataSource".equals(actionId)) {
            List<Map> returnData = (List<Map>) e.getReturnData();
            if (returnData != null) {
                modifyCustomDataSource(returnData);
            }
        } else if ("wfSetting".equals(actionId)) {
            Map wfParam = (Map) e.getReturnData();
            if (wfParam == null) {
                return;
            }
            modifyWFParam(wfParam);
        } else if ("modifySortSettings".equals(actionId)) {
            // The sort dialog's result goes unchanged to the control's updateSortFields method and
            // is not kept in the page cache.
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            proxy.invokeControlMethod(getPrintDesignerAction(), "updateSortFields", e.getReturnData());
        } else if ("modifyFilterSettings".equals(actionId)) {
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            proxy.invokeControlMethod(getPrintDesignerAction(), "updateFilterSetting", e.getReturnData());
        }
    }

    /**
     * Previews the unsaved content currently in the control. It adds the cached data source,
     * plugin and workflow settings, parses the content in the current language and opens the URL
     * the service builds. No editability or permission check runs and nothing is stored.
     */
    private void preview() {
        String curLang = this.getPageCache().get(CACHE_CURRENT_LANG);
        PrintDesigner designer = this.getView().getControl(PRINT_DESIGNER);
        Map<String, Object> content = designer.getContent();
        BaseInfo baseInfo = getCacheBaseInfo();
        content.put("refDs", baseInfo.getRefDs());
        content.put("customDs", baseInfo.getCustomDs());
        content.put("plugins", baseInfo.getPlugins());
        content.put("wfParam", baseInfo.getWfParam());
        PrintMetadata printMetadata = PrintMetadataUtil.parseMetadata(content, curLang);
        String previewUrl = getDesignService().getPreviewUrl(printMetadata, curLang);
        this.getView().openUrl(previewUrl);
    }

    private void savePrintMeta() {
        // Toolbar entry point; the success flag from the overload is discarded here because the
        // notifications already report the outcome.
        PrintDesigner designer = this.getView().getControl(PRINT_DESIGNER);
        Map<String, Object> content = designer.getContent();
        savePrintMeta(content);
    }

    /**
     * Passes content through three gates in order: the service's beforeSave result, template
     * editability, then the organization permission. Each failing gate shows its own notification
     * and returns false without writing anything. The boolean lets the language switch decide
     * whether to reload the stored metadata.
     */
    private boolean savePrintMeta(Map<String, Object> content) {
        Map beforeSave = getDesignService().beforeSave(content);
        // Only the string "false" under success stops the save; any other value, including a
        // missing key, lets it continue.
        if ("false".equals(beforeSave.get("success"))) {
            String message = String.valueOf(beforeSave.get("message"));
            getView().showErrorNotification(message);
            return false;
        }
        AbstractTplService designService = getDesignService();
        String tplId = (String) this.getView().getFormShowParameter().getCustomParam("id");
        // Editability is judged from the stored design metadata looked up by the form's id
        // parameter, not from the submitted content.
        if (!isTemplateEditable(designService, designService.getDesignMeta(tplId))) {
            return false;
        }
        if (!checkTplPermission("4715a0df000000ac")) {
            return false;
        }
        // Values kept in the page cache overwrite these keys in the content, so the saved template
        // carries the cached data source, plugin, library template and workflow settings rather
        // than anything the control sent under them.
        BaseInfo baseInfo = getCacheBaseInfo();
        content.put("refDs", baseInfo.getRefDs());
        content.put("customDs", baseInfo.getCustomDs());
        content.put("plugins", baseInfo.getPlugins());
        content.put("stplId", baseInfo.getStplId());
        content.put("wfParam", baseInfo.getWfParam());
        updatePrintMeta(content);

        //记录操作日志
        PrintOpLogUtils.addLog("cts", "ide_printdesigner",
                "web", String.valueOf(((Map) content.get("paper")).get("key")), PrintOpLogMsgEnum.TPL_SAVE);

        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                "PrintDesignerPlugin_3", "bos-print-business"));

        return true;
    }

    /**
     * Checks uniqueness only when the key differs from the cached one. For example, with cached
     * key "A", saving "A" skips the lookup, while "B" is checked and throws if the number already
     * exists. The exception propagates to the caller before anything is stored.
     */
    private void updatePrintMeta(final Map<String, Object> content) {
        BaseInfo baseInfo = getCacheBaseInfo();
        // 检查编码唯一性
        Map paper = (Map) content.get("paper");
        String tplKey = (String) paper.get("key");
        String oldTplKey = baseInfo.getTplKey();
        if (!StringUtils.equals(tplKey, oldTplKey)) {
            // 不相等时才检查唯一性
            if (NumberCheckUtils.isNumberExist(tplKey)) {
                throw new KDBizException(ResManager.loadKDString("模板编码已存在，请重新输入。",
                        "NumberCheckUtils_3", "bos-print-business"));
            }
        }

        String localValueStr = this.getPageCache().get(CACHE_LANG_MAP);
        String curLang = this.getPageCache().get(CACHE_CURRENT_LANG);
        // The service merges the content with the cached locale map for the current language and
        // returns a new map. That map replaces the cached one, so the next save merges against the
        // values just saved.
        PrintTplObj printTplObj = getDesignService().updatePrintMeta(content, localValueStr, curLang);
        Map<String, LocaleValue> newLocalValueMap = printTplObj.getLocaleValueMap();
        this.getPageCache().put(CACHE_LANG_MAP, SerializeUtils.toJsonString(newLocalValueMap));
        PrintMetadata printMetadata = printTplObj.getPrintMetadata();

        Label label = this.getView().getControl("templatename");
        LocaleValue<String> name = printMetadata.getName();
        label.setText(name.get(curLang));
        // The cached key is updated only after the service call returns, so a failed update keeps
        // the old key for the next comparison.
        if (!StringUtils.equals(tplKey, oldTplKey)) {
            baseInfo.setTplKey(printMetadata.getKey());
            this.cacheBaseInfo(baseInfo);
        }
    }

    /**
     * Builds the payload for the control's open call: Metadata, IsFirstVisit, IsFirstUseGrid,
     * Datasource and Function. It then caches the locale map, current language, data sources and a
     * fully populated BaseInfo. Later handlers depend on these entries because they read them back
     * from the page cache.
     */
    private void loadDesignerMetadata() {
        Map<String, Object> returnData = new HashMap<>();
        PrintMetadata printMetadata = null;
        AbstractTplService designService = getDesignService();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String tplId = (String) showParameter.getCustomParam("id");
        // 直接获取打印模板元数据
        AbstractDesignMetadata designMeta = designService.getDesignMeta(tplId);
        if (isTemplateEditable(designService, designMeta)) {
            // 校验是否有编辑权限
            if (!checkTplPermission("4715a0df000000ac")) {
                // 无权限时由校验方法给出提示
            }
        }
        // 反序列化 & 加载多语言下字段的当前语言值
        printMetadata = designService.getPrintMetadata(designMeta);

        // 语言
        String curLang = Lang.get().toString();
        // 设置页面指定语言和源语言
        DesignerMetadata designerMetadata = PrintMetadataUtil.toDesignerMetadata(printMetadata, curLang);
        returnData.put("Metadata", designerMetadata.getMetadata());

        // 是否第一次访问，前端用于展示向导界面
        returnData.put("IsFirstVisit", !UserGideService.isFinishGuide("0"));

        //  是否第一次使用表格功能结束，前端用于展示表格向导界面
        returnData.put("IsFirstUseGrid", !UserGideService.isFinishGuide("1"));

        BaseInfo baseInfo = new BaseInfo();
        // The reference and custom data source settings are placed on BaseInfo before
        // loadDataSource reads its reference and custom lists from it.
        baseInfo.setRefDs(printMetadata.getRefDs());
        baseInfo.setCustomDs(printMetadata.getCustomDs());
        baseInfo.setPlugins(printMetadata.getPlugins());

        // A blank business type defaults to "0".
        baseInfo.setBizType(StringUtils.isBlank(printMetadata.getBizType()) ? "0" : printMetadata.getBizType());

        String entityId = printMetadata.getEntityId();
        // OpResult collects failures from loadDataSource. Its messages are joined with commas into
        // a single notification, but the returned list is still sent to the control. If a workflow
        // source is present, the hidden workflow button is shown.
        OpResult opResult = new OpResult();
        List dataSource = designService.loadDataSource(entityId, baseInfo.getRefList(), baseInfo.getCustomList(), opResult);
        if (!opResult.isSuccess()) {
            List<String> errMsg = opResult.getErrMsg();
            this.getView().showErrorNotification(StringUtils.join(errMsg.toArray(), ","));
        }
        if (opResult.isContainWf()) {
            this.getView().setVisible(true, "wfsetting");
        }
        returnData.put("Datasource", dataSource);
        // 处理设置函数
        returnData.put("Function", InitFunctionUtil.getFun());
        // 缓存数据源信息
        cacheDataSource(dataSource);
        List<String> resIds = PrintMetadataUtil.getResIds(printMetadata);
        PrintPermissionUtil.setMetaRcPermission(resIds);

        Label label = this.getView().getControl("templatename");
        LocaleValue<String> name = printMetadata.getName();
        // The initial label uses the name's own locale value, while later updates pick the entry
        // for the cached language.
        label.setText(name.getLocaleValue());

        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod(PRINT_DESIGNER, "open", returnData);

        //获取当前语言,设置标识
        this.getPageCache().put(CACHE_LANG_MAP, SerializeUtils.toJsonString(designerMetadata.getLocaleValueMap()));
        this.getPageCache().put(CACHE_CURRENT_LANG, curLang);

        // The remaining BaseInfo fields are filled after the control is opened. The workflow
        // parameters are copied through a JSON round trip into a plain Map. stplId is set only
        // when it is non-blank.
        baseInfo.setEntityId(printMetadata.getEntityId());
        baseInfo.setFormId(printMetadata.getFormId());
        baseInfo.setTplId(printMetadata.getId());
        baseInfo.setTplKey(printMetadata.getKey());
        baseInfo.setTplName(printMetadata.getName());
        baseInfo.setWfParam(SerializeUtils.fromJsonString(SerializeUtils.toJsonString(printMetadata.getWfParam()), Map.class));
        baseInfo.setOriLang(printMetadata.getOriLang());
        String sTplId = printMetadata.getStplId();
        if (StringUtils.isNotBlank(sTplId)) {
            baseInfo.setStplId(sTplId);
        }
        // Until this put runs, getCacheBaseInfo has nothing to read, so every handler that uses
        // BaseInfo depends on this load having completed.
        cacheBaseInfo(baseInfo);
    }

    /**
     * A template is not editable when it has a non-blank ISV that differs from the current ISV id,
     * or when the service reports a system template. For example, a blank ISV on a non-system
     * template returns true. The error text differs by service: ordinary templates suggest copying
     * the template, library templates do not.
     */
    private boolean isTemplateEditable(AbstractTplService designService, AbstractDesignMetadata designMeta) {
        String isv = designMeta.getIsv();
        if ((StringUtils.isNotBlank(isv) && !isv.equals(ISVService.getISVInfo().getId())) || designService.isSysTemplate(designMeta)) {
            if (designService instanceof PrintTplService) {
                getView().showErrorNotification(ResManager.loadKDString("系统预置模板不支持修改，可通过复制模板后修改。",
                        "PrintDesignerPlugin_14", "bos-print-business"));
            } else {
                getView().showErrorNotification(ResManager.loadKDString("系统预置模板不支持修改。",
                        "PrintDesignerPlugin_16", "bos-print-business"));
            }
            return false;
        }
        return true;
    }

    /**
     * Stores the data source list as JSON for buildSortFields.
     */
    private void cacheDataSource(List dataSource) {
        this.getPageCache().put(CACHE_DATA_SOURCE, SerializeUtils.toJsonString(dataSource));
    }

    /**
     * Drops the cached list so the next sort field request reloads data sources with the updated
     * reference and custom settings.
     */
    private void removeDataSourceCache() {
        this.getPageCache().remove(CACHE_DATA_SOURCE);
    }

    /**
     * Returns null when nothing is cached; each call deserializes a new list, so callers may
     * modify it freely.
     */
    private List<Map<String, Object>> getDataSource() {
        String cacheInfo = this.getPageCache().get(CACHE_DATA_SOURCE);
        if (cacheInfo != null) {
            return (List<Map<String, Object>>) SerializeUtils.fromJsonString(cacheInfo, List.class);
        }
        return null;
    }

    @Override
    public void customEvent(final CustomEventArgs e) {
        String eventName = e.getEventName();

        // BaseInfo is read once for every event. The language branch reads it again after saving,
        // because a save may have changed the cached key.
        BaseInfo cacheBaseInfo = getCacheBaseInfo();

        //1.open the modal dialog for select entity
        if ("openRefDsModal".equals(eventName)) {
            Map p = new HashMap();
            // The cached base info is read here as a raw Map only to get its entityId.
            Map entityInfo = SerializeUtils.fromJsonString(this.getPageCache().get(CACHE_BASE_INFO), Map.class);
            Object entityId = entityInfo.get("entityId");
            p.put("EntityId", entityId);

            FormShowParameter parameter = new FormShowParameter();
            parameter.getCustomParams().put("mainentityId", entityId);
            parameter.getCustomParams().put("context", Collections.singletonList(Collections.singletonList(p)));
            parameter.getCustomParams().put("value", cacheBaseInfo.getRefDs());
            parameter.getCustomParams().put("openSourceType", "PrintNew");
            parameter.setFormId("ide_refqueryentity");
            CloseCallBack callBack = new CloseCallBack(this, "modifyRefDataSource");
            parameter.setCloseCallBack(callBack);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCaption(ResManager.loadKDString("关联数据源",
                    "PrintDesignerPlugin_4", "bos-print-business"));
            getView().showForm(parameter);
        }
        //2.open the modal dialog for custom data source
        else if ("openCustomDsModal".equals(eventName)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_custom_ds");
            // The custom data source dialog receives the bill's form id, then a system data source
            // entry, then the number of each reference data source, together with the current
            // custom settings.
            List<String> dsList = new ArrayList<>(10);
            String formId = cacheBaseInfo.getFormId();
            dsList.add(formId);
            dsList.add("$DsKey=[System]");
            List<Map> refList = cacheBaseInfo.getRefList();
            for (Map ds : refList) {
                String refKey = (String) ds.get("number");
                dsList.add(refKey);
            }
            parameter.getCustomParams().put("dsList", dsList);
            parameter.getCustomParams().put("data", cacheBaseInfo.getCustomDs());
            CloseCallBack callBack = new CloseCallBack(this, "modifyCustomDataSource");
            parameter.setCloseCallBack(callBack);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCaption(ResManager.loadKDString("自定义数据源",
                    "PrintDesignerPlugin_5", "bos-print-business"));
            getView().showForm(parameter);
        }
        //切换语种
        else if ("changePLang".equals(eventName)) {
            // The arguments carry the target language and, optionally, postData holding the
            // designer content. With content present, it is saved first. On success the stored
            // template is reloaded in the new language. On failure, whether false or an exception,
            // the unsaved pages are sent back with paper.language reset to the old language, so
            // the cached language stays unchanged. Without postData no save happens and the stored
            // metadata is reloaded.
            String args = e.getEventArgs();
            Map<String, Object> data = SerializeUtils.fromJsonString(args, Map.class);
            String curLang = (String) data.get("language");
            Map<String, Object> content = null;
            boolean flag = true;
            Object postDataObj = data.get("postData");
            if (postDataObj != null) {
                List<Map<String, Map>> postData = (List) postDataObj;
                // Only the first element of postData is used, and only its entry under the
                // designer key.
                content = postData.get(0).get(PRINT_DESIGNER);
                try {
                    flag = savePrintMeta(content);
                } catch (Exception ex) {
                    getView().showErrorNotification(ex.getMessage());
                    flag = false;
                }
            }

            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            Map param = new HashMap();
            if (flag) {
                // The base info is read again because savePrintMeta may have updated the cached
                // key; the copy read at the top of customEvent would be stale.
                BaseInfo baseInfo = SerializeUtils.fromJsonString(this.getPageCache().get(CACHE_BASE_INFO), BaseInfo.class);
                String tplId = baseInfo.getTplId();
                PrintMetadata printMetadata = getDesignService().getMetadata(tplId);
                DesignerMetadata designerMetadata = PrintMetadataUtil.toDesignerMetadata(printMetadata, curLang);
                param.put("pages", designerMetadata.getMetadata().get("pages"));
                param.put("paper", designerMetadata.getMetadata().get("paper"));

                Label label = this.getView().getControl("templatename");
                LocaleValue<String> name = printMetadata.getName();
                // Falls back to the name's default value when it has no entry for the new
                // language.
                label.setText(name.getOrDefault(curLang, name.getDefaultValue()));
            } else {
                // The failure branch runs only after postData was present, so content is non-null
                // here. Resetting curLang makes the cache put below keep the old language.
                curLang = this.getPageCache().get(CACHE_CURRENT_LANG);
                param.put("pages", content.get("pages"));
                Map<String, Object> paper = (Map<String, Object>) content.get("paper");
                paper.put("language", curLang); // 保持当前语言
                param.put("paper", paper);
            }
            proxy.invokeControlMethod(PRINT_DESIGNER, "updateMeta", param);
            this.getPageCache().put(CACHE_CURRENT_LANG, curLang);
        } else if ("prtUserGuide".equals(eventName)) {
            // These guide ids match the ones loadDesignerMetadata reads for IsFirstVisit ("0") and
            // IsFirstUseGrid ("1").
            UserGideService.finishGuide("0");
        } else if ("prtGridUserGride".equals(eventName)) {
            UserGideService.finishGuide("1");
        } else if ("prtGridSortFields".equals(eventName)) {//配置排序字段
            FormShowParameter parameter = new FormShowParameter();
            // Event arguments carry the grid's data source key, its id, the current sort settings
            // and the grid's bound fields (dsList). The bound fields are used to build the
            // candidate sort fields from the data source tree.
            String args = e.getEventArgs();
            Map<String, Object> data = SerializeUtils.fromJsonString(args, Map.class);
            String dataSourceKey = String.valueOf(data.get("dataSource"));
            String dataGridId = String.valueOf(data.get("id"));
            Object sortSettings = data.get("sortSettings");
            parameter.getCustomParams().put(SortFieldSettingPlugin.getFormParamSortSettings(), sortSettings);
            parameter.setFormId(FORM_ID_SORT_SETTINGS);
            parameter.getCustomParams().put(SortFieldSettingPlugin.getCustomParamDataGridId(), dataGridId);
            parameter.getCustomParams().put(SortFieldSettingPlugin.getCustomParamDataSource(), dataSourceKey);
            List<Map<String, Object>> dsList = (List<Map<String, Object>>) data.get("dsList");

            parameter.getCustomParams().put(SortFieldSettingPlugin.getCustomParamSortFields(), buildSortFields(dataSourceKey, dsList, getCacheBaseInfo()));

            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCaption(ResManager.loadKDString("排序设置", "PrintDesignerPlugin_9", PROJECT_NAME));
            parameter.setCloseCallBack(new CloseCallBack(PrintDesignerPlugin.this, "modifySortSettings"));
            this.getView().showForm(parameter);
        } else if ("prtGridFilterSetting".equals(eventName)) {
            FormShowParameter parameter = new FormShowParameter();
            String args = e.getEventArgs();
            Map<String, Object> data = SerializeUtils.fromJsonString(args, Map.class);
            Object filterSetting = data.get("filterSettingValue");
            // A blank filter setting leaves the map empty, and the editor then receives null for
            // both name and condition.
            Map<String, Object> filterSettingMap = new HashMap<>(16);
            if (StringUtils.isNotBlank(filterSetting)) {
                filterSettingMap = SerializeUtils.fromJsonString(String.valueOf(filterSetting), Map.class);
            }
            //获取过滤条件数据  进入编辑界面

            parameter.setFormId(FORM_ID_Filter_SETTINGS);
            String dataSource = String.valueOf(data.get("dataSource"));
            // The data source is split on dots: the first segment becomes the form id and the last
            // becomes the filter entity number. For example, "bill.entry" gives "bill" and
            // "entry"; a key with no dot gives the same value for both.
            String[] split = dataSource.split("\\.");
            parameter.setCustomParam("formid", split[0]);
            parameter.setCustomParam("filterEntityNumber", split[split.length - 1]);
            if (CollectionUtils.isEmpty(filterSettingMap)) {
                parameter.setCustomParam("name", null);
                parameter.setCustomParam("condition", null);

            } else {
                parameter.setCustomParam("name", filterSettingMap.get("name"));
                parameter.setCustomParam("condition", filterSettingMap.get("condition"));
            }
            parameter.setCustomParam("dataGridId", data.get("id"));
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCaption(ResManager.loadKDString("过滤条件设置", "PrintDesignerPlugin_11", PROJECT_NAME));
            parameter.setCloseCallBack(new CloseCallBack(PrintDesignerPlugin.this, "modifyFilterSettings"));
            this.getView().showForm(parameter);
        } else if ("clickTipsLink".equals(eventName)) {
            String url = "";
            // Unknown tip names return without opening anything.
            switch (e.getEventArgs()) {
                case "lineWrapRule":
                    // 表格 动态行高规则优先级说明
                    url = "https://help.example/knowledge/specialDetail/164785655732573952?category=198070881598520832&id=444598144001700352&productLineId=29";
                    break;
                case "tableTail":
                    // 如何添加表尾
                    url = "https://help.example/knowledge/specialDetail/164785655732573952?category=198070881598520832&id=450969772042206208&productLineId=29";
                    break;
                case "statWithData":
                    //  打印查询条件页签的使用
                    url = "https://help.example/knowledge/specialDetail/164785655732573952?category=207964195034794496&id=479374996725319680&productLineId=29";
                    break;
                case "mergePrint":
                    //  如何实现关联字段在同一张纸上合并打印
                    url = "https://help.example/article/561278862982792192";
                    break;
                case "currencyCode":
                    //  金额按币别码打印的使用场景
                    url = "https://help.example/knowledge/specialDetail/164785655732573952?category=207965585698228736&id=433926422889871872&productLineId=29";
                    break;
                case "encodeMode":
                    //  打印模板 生成二维码是编码模式的选择
                    url = "https://help.example/article/624610147788387328";
                    break;
                default:
                    return;
            }

            // For any request language other than simplified Chinese, the English language
            // parameter is appended with "&" when the URL already has a query and with "?"
            // otherwise.
            if (!StringUtils.equals(Lang.zh_CN.toString(), RequestContext.get().getLang().toString())) {
                url = url + (url.contains("?") ? "&" : "?") + "lang=en-US";
            }
            this.getView().openUrl(url);
        }
    }

    /**
     * <p>
     * 构造排序字段
     * </p>
     *
     * @param dataSourceKey
     * @param dsList
     * @param baseInfo
     * @return java.util.List<java.util.Map < java.lang.String, java.lang.Object>>
     */
    private List<Map<String, Object>> buildSortFields(String dataSourceKey, List<Map<String, Object>> dsList, BaseInfo baseInfo) {
        // Blank keys yield no fields. Otherwise the cached data source list is used, or reloaded
        // when missing; errors from the reload are ignored because a fresh OpResult is passed and
        // never read.
        if (StringUtils.isBlank(dataSourceKey)) {
            return Collections.emptyList();
        }

        List<Map<String, Object>> dataSources;
        if ((dataSources = getDataSource()) == null) {
            dataSources = getDesignService().loadDataSource(baseInfo.getEntityId(), baseInfo.getRefList(), baseInfo.getCustomList(), new OpResult());
        }
        // 选择的是主子表
        String[] split = dataSourceKey.split("\\.");
        // A key with two or more dot segments, such as "bill.entry", names a main data source and
        // one of its grid entries; segments after the second are ignored. The entry must be an
        // item of the main source whose IsDataGridDs is true, and its items become the candidates.
        // Either lookup failing gives an empty list.
        if (dataSourceKey.length() >= 2 && split.length >= 2) {
            String mainDs = split[0];
            String entryDs = split[1];
            Optional<Map<String, Object>> mainDsOp = dataSources.stream().filter(f -> StringUtils.equals(mainDs, String.valueOf(f.get("Key")))).findFirst();
            if (mainDsOp.isPresent()) {
                Map<String, Object> mainDsMap = mainDsOp.get();
                List<Map<String, Object>> items = (List<Map<String, Object>>) mainDsMap.get("Items");
                Optional<Map<String, Object>> entryDsMapOp = items.stream().filter(f -> StringUtils.equals(entryDs, f.get("Key").toString()) && f.containsKey("IsDataGridDs") && (Boolean) f.get("IsDataGridDs")).findFirst();
                if (entryDsMapOp.isPresent()) {
                    Map<String, Object> entryDsMap = entryDsMapOp.get();
                    List<Map<String, Object>> entryFieldMap = (List<Map<String, Object>>) entryDsMap.get("Items");
                    // 处理返回的字段信息
                    return buildProperties(entryFieldMap, dsList);
                }
            }
            return Collections.emptyList();
        }
        // 选择的是关联表
        return buildRefSortFields(dataSources, dataSourceKey, dsList);
    }

    /**
     * <p>
     * 处理所有支持排序字段的字段信息, 主要处理基础资料排序字段
     * </p>
     *
     * @param sortFieldMap 字段信息
     * @param dsList       字段绑定字段信息
     * @return java.util.List<java.util.Map < java.lang.String, java.lang.Object>>
     */
    private List<Map<String, Object>> buildProperties(List<Map<String, Object>> sortFieldMap, List<Map<String, Object>> dsList) {
        // 去重处理
        if (dsList != null) {
            // Bound fields are deduplicated by bindField, keeping the first occurrence;
            // putIfAbsent returns null only the first time a value is seen. A null dsList skips
            // this step.
            Map<Object, Boolean> seen = new HashMap<>(dsList.size());
            dsList = dsList.stream().filter(f -> seen.putIfAbsent(f.get("bindField"), Boolean.TRUE) == null).collect(Collectors.toList());
        }
        List<Map<String, Object>> finalDsList = dsList;
        // Fields without Items pass through unchanged. Fields with Items are replaced by their
        // expanded children: report entry groups are flattened recursively, and other groups go
        // through baseDataSortFields. Only entries whose SortedAble is true survive the final
        // filter.
        List<Map<String, Object>> result = sortFieldMap.stream().flatMap(fMap -> {
            if (fMap.containsKey("Items")) {
                List<Map<String, Object>> pItems = (List<Map<String, Object>>) fMap.get("Items");
                if ("ReportEntryGroup".equals(fMap.get("Type"))) {
                    List<Map<String, Object>> resultItems = new ArrayList<>(10);
                    reportEntryGroupSortFields(finalDsList, fMap, pItems, resultItems);
                    pItems = resultItems;
                } else {
                    pItems = baseDataSortFields(finalDsList, fMap, pItems);
                }
                //处理排序字段，设置字段名称
                pItems.forEach(pItem -> {
                    // The display name prefers ViewName, then Name, then an empty string. Dots are
                    // replaced with hyphens, so "Customer.Name" becomes "Customer-Name". The item
                    // maps are modified in place.
                    Object viewName = Optional.ofNullable(pItem.get("ViewName")).orElseGet(() -> {
                        Object name = pItem.get("Name");
                        if (StringUtils.isBlank(name)) {
                            name = "";
                        }
                        return name;
                    });
                    pItem.put("Name", String.valueOf(viewName).replaceAll("\\.", "-"));
                });
                return pItems.stream();
            }
            return Stream.of(fMap);
        }).filter(f -> f.containsKey("SortedAble") && (Boolean) f.get("SortedAble")).collect(Collectors.toList());
        return result;
    }

    /**
     * Flattens nested report entry groups into resultItems depth first. Leaves are added as they
     * are. A nested non-group item that has children goes through baseDataSortFields with that
     * item as its parent.
     */
    private void reportEntryGroupSortFields(List<Map<String, Object>> finalDsList, Map<String, Object> fMap, List<Map<String, Object>> pItems, List<Map<String, Object>> resultItems) {
        for (Map<String, Object> pItem : pItems) {
            if (pItem.containsKey("Items")) {
                List<Map<String, Object>> items = (List<Map<String, Object>>) pItem.get("Items");
                if ("ReportEntryGroup".equals(pItem.get("Type"))) {
                    // The outer group map fMap is passed down unchanged at every nesting level.
                    reportEntryGroupSortFields(finalDsList, fMap, items, resultItems);
                } else {
                    resultItems.addAll(baseDataSortFields(finalDsList, pItem, items));
                }
            } else {
                resultItems.add(pItem);
            }
        }
    }

    /**
     * <p>
     * 过滤掉无效的属性
     * </p>
     *
     * @param finalDsList
     * @param fMap
     * @param pItems
     * @return java.util.List<java.util.Map   <   java.lang.String   ,   java.lang.Object>>
     */
    private List<Map<String, Object>> baseDataSortFields(List<Map<String, Object>> finalDsList, Map<String, Object> fMap, List<Map<String, Object>> pItems) {
        // Keeps the children flagged as name or number properties and prefixes them with the
        // parent. For example, parent Key "customer", Name "Customer", and child Key "name", Name
        // "Name" give "customer.name" and "Customer-Name". Other children add end nodes only when
        // they match a bound field in finalDsList; those nodes are appended after the kept
        // children.
        List<Map<String, Object>> addItems = new ArrayList<>(10);
        if (finalDsList != null) {
            for (Map<String, Object> pItem : pItems) {
                if (!Boolean.parseBoolean(String.valueOf(pItem.get("NameProp"))) && !Boolean.parseBoolean(String.valueOf(pItem.get("NumberProp")))) {
                    // 不是基础资料属性, 需要添加进去
                    List<Map<String, Object>> filterItem = this.filterItem(pItem, fMap, finalDsList);
                    // A child with no matching bound field contributes nothing.
                    if (filterItem.size() <= 0) {
                        continue;
                    }
                    addItems.addAll(filterItem);
                }
            }
        }
        // peek modifies the kept maps in place, so the original child maps carry the prefixed name
        // and key afterwards.
        pItems = pItems.stream().filter(f -> Boolean.parseBoolean(String.valueOf(f.get("NameProp"))) || Boolean.parseBoolean(String.valueOf(f.get("NumberProp")))).peek(m -> {
            m.put("Name", fMap.get("Name") + "-" + m.get("Name"));
            m.put("Key", fMap.get("Key") + "." + m.get("Key"));
        }).collect(Collectors.toList());
        pItems.addAll(addItems);
        return pItems;
    }

    /**
     * Matches each bound field path against a parent and child pair. The first segment must equal
     * the parent key and, when present, the second must equal the child key. A two-segment path
     * yields one end node. A longer path such as "customer.group.name" descends into the child's
     * items starting at the third segment. A single-segment path matches but adds nothing.
     */
    private List<Map<String, Object>> filterItem(Map<String, Object> pItem, Map<String, Object> fMap, List<Map<String, Object>> dsList) {
        List<Map<String, Object>> items = new ArrayList<>(10);
        for (Map<String, Object> ds : dsList) {
            String bindField = String.valueOf(ds.get("bindField"));
            String[] split = bindField.split("\\.");
            // 判断是否满足基础资料条件
            if (fMap.get("Key").equals(split[0]) && (!(split.length > 1) || pItem.get("Key").equals(split[1]))) {
                if (split.length == 2) {
                    Map<String, Object> node = createEndNode(pItem, split);
                    items.add(node);
                } else if (split.length > 2) {
                    List<Map<String, Object>> itemList = (List<Map<String, Object>>) pItem.get("Items");
                    if (itemList != null) {
                        List<Map<String, Object>> childItems = filterChildItem(itemList, split, 2);
                        if (childItems.size() > 0) {
                            items.addAll(childItems);
                        }
                    }
                }
            }
        }
        return items;
    }

    /**
     * Follows one path segment per level. At the last segment it builds an end node and returns at
     * once, so later siblings are not examined. Otherwise it recurses into the matching item's
     * children with the next index.
     */
    private List<Map<String, Object>> filterChildItem(List<Map<String, Object>> children, String[] bindField, int index) {
        List<Map<String, Object>> result = new ArrayList<>(10);
        for (Map<String, Object> item : children) {
            if (!bindField[index].equals(item.get("Key"))) {
                continue;
            }
            if (index == bindField.length - 1) {
                Map<String, Object> node = createEndNode(item, bindField);
                result.add(node);
                return result;
            }
            if ((children = (List<Map<String, Object>>) item.get("Items")) != null) {
                List<Map<String, Object>> nodes = filterChildItem(children, bindField, index + 1);
                if (nodes.size() > 0) {
                    result.addAll(nodes);
                }
            }
        }
        return result;
    }

    /**
     * Builds a three-entry node: the display name falls back from ViewName to Name to an empty
     * string, the key is the whole bound path joined with dots, and SortedAble is set to true so
     * the node passes the filter in buildProperties.
     */
    private Map<String, Object> createEndNode(Map<String, Object> item, String[] bindField) {
        Map<String, Object> node = new HashMap<>(3);
        Object viewName = Optional.ofNullable(item.get("ViewName")).orElseGet(() -> {
            Object name = item.get("Name");
            if (StringUtils.isBlank(name)) {
                name = "";
            }
            return name;
        });
        node.put("Name", String.valueOf(viewName));
        node.put("Key", String.join(".", bindField));
        node.put("SortedAble", Boolean.TRUE);
        return node;
    }

    /**
     * Looks for a top-level data source whose Key equals the whole key and whose IsDataGridDs is
     * true. A null or empty list, no match, or a match without Items all give an empty list.
     */
    private List<Map<String, Object>> buildRefSortFields(List<Map<String, Object>> dataSources, String dataSourceKey, List<Map<String, Object>> dsList) {
        Optional<Map<String, Object>> refMainDsOp;
        if (CollectionUtils.isEmpty(dataSources) || !(refMainDsOp = dataSources.stream().filter(f -> StringUtils.equals(f.get("Key").toString(), dataSourceKey) && f.get("IsDataGridDs") != null && (Boolean) f.get("IsDataGridDs")).findFirst()).isPresent()) {
            return Collections.emptyList();
        }
        Map<String, Object> refMainDs = refMainDsOp.get();
        if (refMainDs.containsKey("Items")) {
            List<Map<String, Object>> pItems = (List<Map<String, Object>>) refMainDs.get("Items");
            return buildProperties(pItems, dsList);
        }
        return Collections.emptyList();
    }

    /**
     * Applies a library template's layout to the template being edited. Paper, pages and the
     * original language come from the library template; everything else comes from the stored data
     * of the current template, not from unsaved edits in the control. The result only reaches the
     * control and the cache; it is persisted when the user saves, since the save adds the cached
     * stplId.
     */
    private void switchSTpl(String stplId) {
        String curLang = this.getPageCache().get(CACHE_CURRENT_LANG);
        // 库模板
        LibraryDesignMetadata libraryDMeta = (LibraryDesignMetadata) libraryTplService.getDesignMeta(stplId);
        String dataTag = libraryDMeta.getData();
        Map metaMap = SerializeUtils.fromJsonString(dataTag, Map.class);
        String oriLang = (String) metaMap.get("oriLang");
        Map paper = (Map) metaMap.get("paper");
        Object pages = metaMap.get("pages");

        // 模板
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String tplId = (String) showParameter.getCustomParam("id");

        DesignMetadata designMeta = (DesignMetadata) tplService.getDesignMeta(tplId);
        dataTag = designMeta.getData();
        metaMap = SerializeUtils.fromJsonString(dataTag, Map.class);
        BaseInfo baseInfo = getCacheBaseInfo();

        // The paper keeps the edited template's own number and cached name, so switching layout
        // does not change the template's identity.
        paper.put("key", designMeta.getNumber());
        paper.put("name", baseInfo.getTplName());
        metaMap.put("paper", paper);
        metaMap.put("pages", pages);
        metaMap.put("stplId", stplId);
        metaMap.put("oriLang", oriLang);
        PrintMetadata printMetadata = PrintMetadataUtil.parseMetadata(metaMap);

        // 设置指定语言, paper.language
        DesignerMetadata designerMetadata = PrintMetadataUtil.toDesignerMetadata(printMetadata, curLang);

        baseInfo.setStplId(stplId);
        this.cacheBaseInfo(baseInfo);
        this.getPageCache().put(CACHE_LANG_MAP, SerializeUtils.toJsonString(designerMetadata.getLocaleValueMap()));
        // 更新控件上数据
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);

        Map param = new HashMap();
        param.put("paper", designerMetadata.getMetadata().get("paper"));
        param.put("pages", designerMetadata.getMetadata().get("pages"));
        proxy.invokeControlMethod(PRINT_DESIGNER, "updateMeta", param);
    }

    /**
     * A null map leaves the cached workflow parameters unchanged.
     */
    private void modifyWFParam(Map wfParam) {
        BaseInfo baseInfo = getCacheBaseInfo();

        if (wfParam == null) {
            return;
        }

        baseInfo.setWfParam(wfParam);
        this.cacheBaseInfo(baseInfo);
    }

    /**
     * The dialog's value entry is stored as a JSON string in the plugin field of BaseInfo.
     */
    private void addPlugin(Map returnData) {
        BaseInfo baseInfo = getCacheBaseInfo();
        // 取消时直接返回
        if (returnData == null) {
            return;
        }
        Object value = returnData.get("value");
        baseInfo.setPlugins(SerializeUtils.toJsonString(value));
        this.cacheBaseInfo(baseInfo);
    }

    private void modifyCustomDataSource(final List<Map> returnData) {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        // A non-empty list rebuilds the custom sources, stores the returned rows as JSON and drops
        // the cached data source list. An empty list clears the custom sources in both the
        // designer and BaseInfo, and drops the cached list too.
        if (returnData != null && !returnData.isEmpty()) {
            // Only the Custom entry is sent in the EnumMap, and the returned dialog rows, not the
            // built list, are what get cached.
            List customDsList = PrintDataSourceUtil.buildCustomDataSource(returnData);
            Map dsParam = new EnumMap<>(DsType.class);
            dsParam.put(DsType.Custom, customDsList);
            proxy.invokeControlMethod(PRINT_DESIGNER, "updateDs", dsParam);

            BaseInfo cacheBaseInfo = getCacheBaseInfo();
            cacheBaseInfo.setCustomDs(SerializeUtils.toJsonString(returnData));
            cacheBaseInfo(cacheBaseInfo);
            removeDataSourceCache();
        } else {
            Map dsParam = new EnumMap<>(DsType.class);
            dsParam.put(DsType.Custom, Collections.EMPTY_LIST);
            proxy.invokeControlMethod(PRINT_DESIGNER, "updateDs", dsParam);
            BaseInfo cacheBaseInfo = getCacheBaseInfo();
            cacheBaseInfo.setCustomDs(null);
            this.cacheBaseInfo(cacheBaseInfo);
            removeDataSourceCache();
        }
    }

    /**
     * The dialog returns a single row whose value is a JSON list of reference data sources; an
     * empty result clears every reference. For each reference, the entity id is resolved from its
     * number, entityId and formId are added to the map, its data source tree is loaded, and the
     * first node is renamed to the alias for the cached language. The enriched list is cached, the
     * data source cache is dropped, and the trees are sent under the Ref key.
     */
    private void modifyRefDataSource(final List<Map> returnData) {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        String curLang = this.getPageCache().get(CACHE_CURRENT_LANG);
        List<Map> refDsList = Collections.EMPTY_LIST;
        if (returnData != null && !returnData.isEmpty()) {
            Map map = returnData.get(0);
            String value = (String) map.get("value");
            refDsList = SerializeUtils.fromJsonString(value, List.class);
        }
        List list = new ArrayList<>();
        for (Map ds : refDsList) {
            String formId = (String) ds.get("number");
            String entityId = MetadataDao.getIdByNumber(formId, MetaCategory.Entity);
            ds.put("entityId", entityId);
            ds.put("formId", formId);
            List<Map> refDs = PrtDataSourceUtil.loadRefDs(entityId);
            Map<String, String> aliasMap = (Map<String, String>) ds.get("alias");
            refDs.get(0).put("Name", aliasMap.get(curLang));
            list.addAll(refDs);
        }
        BaseInfo cacheBaseInfo = getCacheBaseInfo();
        cacheBaseInfo.setRefDs(SerializeUtils.toJsonString(refDsList));
        this.cacheBaseInfo(cacheBaseInfo);
        removeDataSourceCache();
        Map dsParam = new EnumMap<>(DsType.class);
        dsParam.put(DsType.Ref, list);
        proxy.invokeControlMethod(PRINT_DESIGNER, "updateDs", dsParam);
    }

    /**
     * Each change to a BaseInfo copy must pass through here, because getCacheBaseInfo always
     * deserializes a new object.
     */
    private void cacheBaseInfo(BaseInfo baseInfo) {
        this.getPageCache().put(CACHE_BASE_INFO, SerializeUtils.toJsonString(baseInfo));
    }

    /**
     * 从缓存获取真实基本信息对象
     */
    private BaseInfo getCacheBaseInfo() {
        return SerializeUtils.fromJsonString(this.getPageCache().get(CACHE_BASE_INFO), BaseInfo.class);
    }

    /**
     * 校验打印模板管理的功能权限
     *
     * @param permissionItemId 权限项id
     */
    private static boolean checkPermission(String permissionItemId) {
        // Access is granted without a check when the system parameter printcheckPermission is
        // "false". It is also granted when the tenant property print.limit is anything but "true".
        // Only when that property is "true" does the user's function permission on the print
        // template management form decide, and only a result of 1 counts as allowed.
        CustomParam customParam = new CustomParam();
        customParam.getSearchKeySet().add("printcheckPermission");
        Map<String, String> paramMap = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
        if ("false".equals(paramMap.get("printcheckPermission"))) {
            return true;
        }
        // 获取限制
        String limit = SystemPropertyUtils.getProptyByTenant("print.limit", RequestContext.get().getTenantId());
        // 默认不进行权限拦截
        // 判断是否进行权限控制
        if (limit != null && "true".equals(limit)) {
            long userId = RequestContext.get().getCurrUserId();
            int flag = PermissionServiceHelper.checkFunctionPermission(userId, 0L, "bos_manageprinttpl", permissionItemId);
            boolean isHasPermission = (flag == 1) ? true : false;
            return isHasPermission;
        }
        return true;
    }

    /**
     * 模板组织隔离的情况下，判断当前用户在模板创建组织下是否有指定权限
     *
     * @param permissionItemId 权限项id
     */
    private boolean checkTplPermission(String permissionItemId) {
        // Every early exit grants access: templates not isolated by organization,
        // printcheckPermission set to "false", the library service, no management record for the
        // template id, no creating organization, or an organization id of -1. Otherwise the user's
        // permission is checked in the creating organization, and a refusal shows a notification
        // built from the form caption and the permission item name.
        if (!PrintParamUtils.isTemplateOrgIsolated()) {
            return true;
        }

        CustomParam customParam = new CustomParam();
        customParam.getSearchKeySet().add("printcheckPermission");
        Map<String, String> paramMap = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
        if ("false".equals(paramMap.get("printcheckPermission"))) {
            return true;
        }

        AbstractTplService designService = getDesignService();
        if (designService instanceof LibraryTplService) {
            return true;
        }

        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String id = (String) showParameter.getCustomParam("id");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_manageprinttpl",
                "id,createorg", new QFilter[]{new QFilter("printtplid", "=", id)});
        if (dynamicObject == null) {
            return true;
        }
        DynamicObject createOrg = dynamicObject.getDynamicObject("createorg");
        if (createOrg == null) {
            return true;
        }
        long createOrgId = createOrg.getLong("id");
        if (createOrgId == -1L) {
            return true;
        }

        boolean hasPermission = 1 == PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()), Long.valueOf(createOrgId),
                "15", AppMetadataCache.getAppInfoByNumber("cts").getId(),
                "bos_manageprinttpl", permissionItemId);
        if (!hasPermission) {
            String permItemName = String.valueOf(PermissionServiceHelper.getPermItemNameById("4715a0df000000ac"));
            String formName = String.valueOf(FormMetadataCache.getFormConfig("bos_manageprinttpl").getCaption());
            getView().showErrorNotification(String.format(ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。",
                    "PrintDesignerPlugin_15", "bos-print-business"), formName, permItemName));
        }
        return hasPermission;
    }
}
