/*
 * Manages the list of custom fonts (source "2") that belong to the current tenant. Creating a font
 * is replaced by a modal disclaimer form. After submit, delete or unsubmit, failures are reported
 * through errorMsgProcess. When anything succeeds, notifyFontChange clears three font caches: the
 * tenant's entry in FontCacheGroup, the PrintControlUtils cache and the KDFontCache entries named
 * by the selected rows. Submit and unsubmit also write an operation log; delete instead removes
 * the linked bos_print_resource rows.
 */
package kd.bos.print.business.designer.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.business.control.PrintControlUtils;
import kd.bos.print.business.utils.PrintOpLogUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class PrtFontListPlugin extends AbstractListPlugin {
    private final static String BOS_PRT_FONT = "bos_prt_font";
    private final static String NUMBER = "number";
    private static final String BOS_PRINT_BUSINESS = "bos-print-business";

    @Override
    public void setFilter(SetFilterEvent e) {
        // Both filters apply together: only source "2" rows of the current tenant appear.
        e.addCustomQFilter(new QFilter("source", "=", "2"));
        e.addCustomQFilter(new QFilter("tenantid", "=", RequestContext.get().getTenantId()));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // The standard "new" is cancelled, and the disclaimer form reports back to this plugin
        // under callback key "fontDutyState" with custom param type "new".
        if (StringUtils.equals("new", operateKey)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_dutystate");
            CloseCallBack callBack = new CloseCallBack(this, "fontDutyState");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCloseCallBack(callBack);
            parameter.setCaption(ResManager.loadKDString("免责声明", "PrtFontListPlugin_0", BOS_PRINT_BUSINESS));
            parameter.setCustomParam("type", "new");
            this.getView().showForm(parameter);
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        AbstractOperate source = (AbstractOperate) args.getSource();
        String opKey = source.getOperateKey();
        // The log uses the Chinese-locale operation name, or an empty string when the operation
        // has none.
        String opName = source.getOperateName() == null ? "" : source.getOperateName().getLocaleValue_zh_CN();
        OperationResult operationResult = args.getOperationResult();
        String errorFormId = "bos_operationresult";
        String titleKey = "title";
        String errorMsgKey = "errorMsg";
        // Takes three positional values: total bills, successes, failures.
        String titleMsg = ResManager.loadKDString("共%1$s张单据，其中成功%2$s张，失败%3$s张。", "PrtFontListPlugin_1", BOS_PRINT_BUSINESS);
        // Errors are shown before checking successes; with no successes the method returns without
        // clearing caches or logging.
        if ("submit".equals(operateKey)) {
            if (operationResult != null) {
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                errorMsgProcess(opKey, operationResult, errorFormId, titleKey, errorMsgKey, titleMsg,
                        operationResult.getAllErrorOrValidateInfo());
                if (successPkIds == null || successPkIds.isEmpty()) {
                    return;
                }
                notifyFontChange();
                writeLog(opKey, opName, successPkIds);
            }
        } else if ("delete".equals(operateKey)) {
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            errorMsgProcess(opKey, operationResult, errorFormId, titleKey, errorMsgKey, titleMsg,
                    operationResult.getAllErrorOrValidateInfo());
            // Ids become strings for the "in" filter on printtplid; delete clears caches but
            // writes no log.
            successPkIds = successPkIds.stream().map(pkId -> String.valueOf(pkId)).collect(Collectors.toList());
            // 删除字体链接
            if (!successPkIds.isEmpty()) {
                DeleteServiceHelper.delete("bos_print_resource",
                        new QFilter[]{new QFilter("printtplid", "in", successPkIds)});
                notifyFontChange();
            }
        } else if (operationResult != null && "unsubmit".equals(operateKey)) {
            // Like submit, but the count is taken before errorMsgProcess and caches are cleared
            // only when at least one record succeeded.
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            int successCount = successPkIds.size();
            errorMsgProcess(opKey, operationResult, errorFormId, titleKey, errorMsgKey, titleMsg,
                    operationResult.getAllErrorOrValidateInfo());
            if (successCount > 0) {
                notifyFontChange();
                writeLog(opKey, opName, successPkIds);
            }
        }
    }

    private void writeLog(String opKey, String opName, List<Object> successPkIds) {
        // Joins the aliases of the successful fonts with a full-width comma, e.g. "A" and "B" give
        // "A，B", and logs them under app "cts", client "web".
        QFilter filter = new QFilter("id", "in", successPkIds);
        Map<Object, DynamicObject> fontMap = BusinessDataServiceHelper.loadFromCache(BOS_PRT_FONT, "id,alias", new QFilter[]{filter});
        String fontAlias = fontMap.values().stream().map(m -> m.getString("alias")).collect(Collectors.joining("，"));
        PrintOpLogUtils.addLog("cts", BOS_PRT_FONT, "web", opKey, opName, fontAlias);
    }

    /**
     * 错误处理
     */
    private void errorMsgProcess(String opKey, OperationResult operationResult, String errorFormId, String titleKey,
                                 String errorMsgKey, String titleMsg, List<IOperateInfo> allErrorInfoList) {
        // Empty list means nothing to report; otherwise the platform's own message is suppressed
        // in favour of the one built here.
        if (!allErrorInfoList.isEmpty()) {
            operationResult.setShowMessage(false);
            List<String> errorTipList = new ArrayList<>(10);
            List<Object> errorPkIds = new ArrayList<>(10);
            // 取出失败原因
            int len = allErrorInfoList.size();
            for (int i = 0; i < len; i++) {
                String msg = allErrorInfoList.get(i).getMessage();
                // Keeps the text between the first and second colons when there is a colon, e.g.
                // "F01:reason:more" gives "reason"; otherwise the whole message.
                String[] msgArray = msg.split(":");
                // errorPkIds and errorTipList stay index-aligned, which the second loop relies on.
                errorPkIds.add(allErrorInfoList.get(i).getPkValue());

                if (msgArray.length > 1) {
                    errorTipList.add(msgArray[1]);
                } else {
                    errorTipList.add(msgArray[0]);
                }
            }
            // 获取失败的字体
            Map<Object, DynamicObject> errorDynamicObject = BusinessDataServiceHelper.loadFromCache(errorPkIds.toArray(),
                    BOS_PRT_FONT);
            List<String> list = new ArrayList<>(10);
            for (int i = 0; i < len; i++) {
                // Each line pairs the failed font's number with its own reason, e.g. "F01:reason";
                // a font that cannot be loaded shows the reason alone.
                DynamicObject font = errorDynamicObject.get(errorPkIds.get(i));
                list.add(font == null ? errorTipList.get(i) : font.get(NUMBER) + ":" + errorTipList.get(i));
            }

            // Several errors open the modal result form with a title, e.g. 5 bills with 2
            // successes give "共5张单据，其中成功2张，失败3张。"; a single error becomes a tip.
            if (allErrorInfoList.size() > 1) {
                FormShowParameter parameters = new FormShowParameter();
                parameters.getOpenStyle().setShowType(ShowType.Modal);
                parameters.setFormId(errorFormId);
                parameters.setShowTitle(false);
                int successCount = operationResult.getSuccessPkIds().size();
                String title = String.format(titleMsg, operationResult.getBillCount(), successCount,
                        operationResult.getBillCount() - successCount);
                parameters.setCustomParam(titleKey, title);
                parameters.setCustomParam(errorMsgKey, list);
                this.getView().showForm(parameters);
            } else {
                // 操作失败提示
                this.getView().showTipNotification(list.get(0));
            }
        }
    }

    private void notifyFontChange() {
        String cacheKey = RequestContext.get().getTenantId();
        // The FontCacheGroup entry is keyed by tenant id, so all of the tenant's cached fonts are
        // dropped at once.
        getFontCache().remove(new String[]{cacheKey});
        PrintControlUtils.removeCache();
        BillList billList = getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Only the rows selected in "billlistap" have their KDFontCache entries cleared; with
        // nothing selected only the first two caches are cleared.
        QueryResult queryResult = billList.queryDataBySelectedRows(selectedRows);
        DynamicObjectCollection collection = queryResult.getCollection();
        if (CollectionUtils.isEmpty(collection)) {
            return;
        }
        for (DynamicObject dynamicObject : collection) {
            String name = dynamicObject.getString("name");
            if (StringUtils.isNotBlank(name)) {
                removeCache(name);
            }
        }
    }

    /**
     * A new config is built on every call; $getOrCreateLocalMemoryCache returns the account's
     * "FontCacheGroup" cache with timeout 1800 and max memory size 1000.
     */
    private static LocalMemoryCache getFontCache() {
        CacheConfigInfo info = new CacheConfigInfo();
        info.setTimeout(1800);
        info.setMaxMemSize(1000);
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(),
                "FontCacheGroup", info);
    }

    /**
     * Package-visible so other classes can drop one font name from KDFontCache.
     */
    static void removeCache(String name) {
        LocalMemoryCache fontLocalCache = getKDFontCache();
        fontLocalCache.remove(new String[]{name});
    }

    private static LocalMemoryCache getKDFontCache() {
        CacheConfigInfo info = new CacheConfigInfo();
        // 24 * 3600 = 86400, longer than the 1800 used for FontCacheGroup.
        info.setTimeout(24 * 3600);
        info.setMaxMemSize(1000);
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(),
                "KDFontCache", info);
    }
}
