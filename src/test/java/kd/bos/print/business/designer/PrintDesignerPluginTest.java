/*
 * Drives the print designer form end to end through the form host, with no real client. Each test
 * first stores a template with the service and opens the designer on its id. It then imitates the
 * client with posted layouts, clicks, custom events and returns from child dialogs. Finally it
 * checks the client calls recorded on the proxy, the notifications and messages, the child forms
 * shown and what the service reads back. State set in one test is undone by reset() after each
 * test: language, denied permissions and the two system properties. post() needs a prior open(),
 * and closeChild answers the child form shown last.
 */
package kd.bos.print.business.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.control.PrintDesigner;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.ClientProxy;
import kd.bos.host.FormHost;
import kd.bos.lang.Lang;
import kd.bos.print.business.metedata.bean.AbstractDesignMetadata;
import kd.bos.print.business.metedata.bean.DesignMetadata;
import kd.bos.print.business.metedata.bean.LibraryDesignMetadata;
import kd.bos.print.business.metedata.service.AbstractTplService;
import kd.bos.print.business.metedata.service.LibraryTplService;
import kd.bos.print.business.metedata.service.PrintTplService;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.api.LocalWorkflowService;

/**
 * The print designer (ide_printdesigner) opened through the host on a template bound to prt_ds_bill.
 */
class PrintDesignerPluginTest {

    /**
     * One service instance stores every ordinary template and reads it back, so assertions see
     * exactly what the designer's save wrote.
     */
    private static final PrintTplService SERVICE = new PrintTplService();

    /**
     * Design id of prt_ds_bill; the related-source test expects the dialog to receive it as
     * mainentityId.
     */
    private static String entityId;

    /**
     * Runs once before all tests, so every template stored later can point its entityId at an
     * existing entity design row.
     */
    @BeforeAll
    static void bindForm() {
        entityId = entityId("prt_ds_bill");
    }

    /** The design id of the form's entity, registered if needed. */
    private static String entityId(String form) {
        // Looks up an existing row first, so repeated runs reuse it; the lambda yields null when
        // the query returns no row.
        String id = DB.query(DBRoute.meta, "select fid from t_meta_entitydesign where fnumber = ?", new Object[]{form},
                rs -> rs.next() ? rs.getString(1) : null);
        if (id == null) {
            // Registers a minimal bill entity design row with a generated id when none exists yet.
            id = String.valueOf(DB.genLongId("t_meta_entitydesign"));
            DB.execute(DBRoute.meta, "insert into t_meta_entitydesign (fid, fnumber, fmodeltype) values (?, ?, ?)",
                    id, form, "BillFormModel");
        }
        return id;
    }

    /**
     * Undoes what single tests change on shared state: the language goes back to zh_CN, and denied
     * permissions are cleared. The print.limit and tenant org-isolation properties are removed so
     * later tests open and save without permission checks.
     */
    @AfterEach
    void reset() {
        RequestContext.get().setLang(Lang.zh_CN);
        PermissionServiceHelper.clearDenied();
        System.clearProperty("print.limit");
        System.clearProperty(RequestContext.get().getTenantId() + "_printtpl.org.enable");
    }

    /** A template of prt_ds_bill named 发货单/Delivery with one text, stored by the service. */
    private static <T extends AbstractDesignMetadata> T store(AbstractTplService service, T meta, String prefix) {
        // Uses prt_ds_bill as the bound form, which is the form all but the workflow test need.
        return store(service, meta, prefix, "prt_ds_bill");
    }

    /**
     * Number and paper key are both prefix + id, so every call gives a unique number; for example,
     * prefix "d1_" with id "abc" gives number "d1_abc" and text id "txtabc". The data JSON holds
     * the paper and one page with one Text whose bindText is localized, and the template is marked
     * status C and enable 1 before save.
     */
    private static <T extends AbstractDesignMetadata> T store(AbstractTplService service, T meta, String prefix, String form) {
        String id = DB.genStringId("t_svc_printmeta");
        // The same localized name feeds both the paper name and lName, which is why English views
        // show Delivery.
        Map<String, String> name = map("zh_CN", "发货单", "en_US", "Delivery");
        Map<String, Object> paper = map("id", id, "key", prefix + id, "name", name, "type", "Paper", "paperType", "A4");
        Map<String, Object> text = map("id", "txt" + id, "type", "Text", "bindText", map("zh_CN", "客户", "en_US", "Customer"));
        meta.setId(id);
        meta.setNumber(prefix + id);
        meta.setName("发货单");
        meta.setlName(new kd.bos.dataentity.entity.LocaleString(name));
        // entityId(form) registers the form's entity if needed, so templates of forms other than
        // prt_ds_bill also resolve.
        meta.setData(JSON.toJSONString(map("id", id, "key", prefix + id, "name", name, "type", "PrintTpl", "formId",
                form, "entityId", entityId(form), "bizType", "0", "paper", paper, "pages", List.of(List.of(text)))));
        meta.setStatus("C");
        meta.setEnable("1");
        meta.setCreatetime(new Date());
        meta.setModifytime(new Date());
        // Saves the template through the service given, using getDesignMetaL(meta, null) as the
        // second argument to save.
        service.save(meta, service.getDesignMetaL(meta, null));
        return meta;
    }

    /**
     * Builds an ordinary template of type B; tests pass tplType "0" for an editable template and
     * "1" for one the designer treats as preset and read-only.
     */
    private static DesignMetadata template(String prefix, String tplType) {
        DesignMetadata meta = new DesignMetadata();
        meta.setType("B");
        meta.setTplType(tplType);
        meta.setFormId("prt_ds_bill");
        return store(SERVICE, meta, prefix);
    }

    /**
     * Reads the arguments as alternating key and value, keeping insertion order; an odd count
     * makes kv[i + 1] throw, and a non-String key fails the cast.
     */
    @SuppressWarnings("unchecked")
    private static <V> Map<String, V> map(Object... kv) {
        Map<String, V> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], (V) kv[i + 1]);
        }
        return map;
    }

    /**
     * The designer reads the template to edit from the custom param id.
     */
    private static AbstractFormView open(String tplId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ide_printdesigner");
        parameter.setCustomParam("id", tplId);
        return FormHost.open(parameter);
    }

    /**
     * Returns only the most recent call of that client method, so assertions see the state after
     * the latest action.
     */
    private static ClientProxy.Call last(AbstractFormView view, String method) {
        return view.getClientProxy().getLastCall(method);
    }

    /**
     * Converts the call's first argument to a JSONObject with JSON.toJSON, so nested maps can be
     * read with the getJSON* accessors.
     */
    private static JSONObject arg(AbstractFormView view, String method) {
        return (JSONObject) JSON.toJSON(last(view, method).getArgs().get(0));
    }

    /** The client posts the layout it shows ({paper, pages}), the paper changed by change. */
    private static JSONObject post(AbstractFormView view, Map<String, Object> paperChange) {
        // Starts from the layout sent in the last open call, not from any later updateMeta. Only
        // the paper keys given in paperChange are overwritten. The content is returned so callers
        // can reuse it as postData.
        JSONObject metadata = arg(view, "open").getJSONObject("Metadata");
        JSONObject content = new JSONObject(map("paper", metadata.get("paper"), "pages", metadata.get("pages")));
        content.getJSONObject("paper").putAll(paperChange);
        ((PrintDesigner) view.getControl("printdesigner")).setContent(content);
        return content;
    }

    /**
     * Parses the stored data JSON again, showing the fields save wrote, such as plugins, wfParam,
     * refDs and stplId.
     */
    private static Map<String, Object> storedData(String tplId) {
        return JSON.parseObject(SERVICE.getDesignMeta(tplId).getData());
    }

    /**
     * The open call carries Metadata (paper and pages), Datasource and Function lists; the
     * template name label and the baseInfo page cache are set from the stored template.
     */
    @Test
    void openShowsLayoutDataSourcesAndFunctions() {
        DesignMetadata tpl = template("d1_", "0");
        AbstractFormView view = open(tpl.getId());

        JSONObject open = arg(view, "open");
        assertEquals(tpl.getNumber(), open.getJSONObject("Metadata").getJSONObject("paper").getString("key"));
        // The paper language follows the request language, which reset() sets to zh_CN.
        assertEquals("zh_CN", open.getJSONObject("Metadata").getJSONObject("paper").getString("language"));
        assertTrue(open.getJSONArray("Datasource").stream().anyMatch(ds -> "prt_ds_bill".equals(((Map) ds).get("Key"))));
        assertFalse(open.getJSONArray("Function").isEmpty());
        assertEquals("发货单", ((Label) view.getControl("templatename")).getText());
        assertTrue(view.getNotifications().isEmpty());
        assertTrue(view.getPageCache().get("baseInfo").contains(tpl.getId()));
        // prt_ds_bill has no workflow: the workflow button stays hidden.
        assertEquals(Boolean.FALSE, view.getVisibleStates().get("wfsetting"));

        // A library template is edited without plugins, template library and workflow settings.
        FormShowParameter library = new FormShowParameter();
        // The tplType PrintTplMetadata param opens the id as a library template, whose template
        // button the asserts expect hidden.
        library.setFormId("ide_printdesigner");
        library.setCustomParam("id", store(new LibraryTplService(), new LibraryDesignMetadata(), "d1_lbr_").getId());
        library.setCustomParam("tplType", "PrintTplMetadata");
        AbstractFormView libraryView = FormHost.open(library);
        assertEquals(Boolean.FALSE, libraryView.getVisibleStates().get("template"));
        assertEquals("发货单", ((Label) libraryView.getControl("templatename")).getText());

        // A preset template opens read-only: the notice tells to copy it first.
        AbstractFormView preset = open(template("d1sys_", "1").getId());
        assertEquals(List.of("系统预置模板不支持修改，可通过复制模板后修改。"), preset.getNotifications());

        // With print permissions limited, a user without the query permission cannot open it.
        System.setProperty("print.limit", "true");
        PermissionServiceHelper.denyPermission(RequestContext.get().getCurrUserId(), null, "bos_manageprinttpl",
                "47150e89000000ac");
        assertEquals("无权限访问打印模板。", assertThrows(KDBizException.class, () -> open(tpl.getId())).getMessage());
    }

    /**
     * The new name and key travel in the posted paper. Save copies them to the stored name and
     * number and to the label. The English name stays Delivery because only the current zh_CN
     * value changes. The last log description ends with the new number.
     */
    @Test
    void saveStoresTheLayoutUnlessRefused() {
        DesignMetadata tpl = template("d2_", "0");
        AbstractFormView view = open(tpl.getId());
        post(view, map("name", "出库单", "key", "d2_new_" + tpl.getId()));
        view.click("save");
        assertEquals(List.of("保存成功。"), view.getNotifications());
        assertEquals("出库单", SERVICE.getDesignMeta(tpl.getId()).getName());
        assertEquals("d2_new_" + tpl.getId(), SERVICE.getDesignMeta(tpl.getId()).getNumber());
        assertEquals("出库单", ((Label) view.getControl("templatename")).getText());
        assertEquals("Delivery", SERVICE.getDesignMeta(tpl.getId()).getlName().get("en_US"));
        List<Map<String, Object>> logs = LogServiceHelper.getLogs();
        assertTrue(String.valueOf(logs.get(logs.size() - 1).get("description")).endsWith("d2_new_" + tpl.getId()));

        // Another template's number is refused, so is a blank name; a preset template is not saved.
        post(view, map("key", template("d2_other_", "0").getNumber()));
        view.click("save");
        assertEquals(List.of("模板编码已存在，请重新输入。"), view.getMessages());
        // So is another library template's number, when saving a library template.
        LibraryTplService libraryService = new LibraryTplService();
        // Library templates are checked against numbers of other library templates, stored through
        // LibraryTplService.
        FormShowParameter library = new FormShowParameter();
        library.setFormId("ide_printdesigner");
        library.setCustomParam("id", store(libraryService, new LibraryDesignMetadata(), "d2_lbr_").getId());
        library.setCustomParam("tplType", "PrintTplMetadata");
        AbstractFormView libraryView = FormHost.open(library);
        post(libraryView, map("key", store(libraryService, new LibraryDesignMetadata(), "d2_lbr2_").getNumber()));
        libraryView.click("save");
        assertEquals(List.of("模板编码已存在，请重新输入。"), libraryView.getMessages());
        // A name of a single space counts as blank; the refusal is notification 1 because
        // notification 0 is the earlier save success.
        post(view, map("name", " "));
        view.click("save");
        assertEquals("模板名称不能为空。", view.getNotifications().get(1));
        DesignMetadata preset = template("d2sys_", "1");
        AbstractFormView presetView = open(preset.getId());
        post(presetView, map("name", "改名"));
        presetView.click("save");
        // Two notifications: the read-only notice shown on open and the save refusal; the stored
        // name stays unchanged.
        assertEquals(2, presetView.getNotifications().size());
        assertEquals("发货单", SERVICE.getDesignMeta(preset.getId()).getName());

        // With templates isolated by org, saving needs the edit permission in the creating org.
        DesignMetadata orgTpl = new DesignMetadata();
        // The template's org id comes from genLongId, and a t_org_org row gives that org a name
        // for the refusal text.
        orgTpl.setType("B");
        orgTpl.setTplType("0");
        orgTpl.setOrg(DB.genLongId("d2_org"));
        store(SERVICE, orgTpl, "d2org_");
        DB.execute(DBRoute.basedata, "insert into t_org_org (fid, fnumber, fname) values (?, ?, ?)", orgTpl.getOrg(),
                "d2org", "销售公司");
        // The cts app must exist, so its bizapp row is inserted only when the app cache does not
        // know it.
        if (kd.bos.entity.AppMetadataCache.getAppInfoByNumber("cts") == null) {
            DB.execute(DBRoute.meta, "insert into t_meta_bizapp (fid, fnumber) values (?, ?)", DB.genStringId("t_meta_bizapp"),
                    "cts");
        }
        // The tenant-prefixed property turns on org isolation; the denied permission id is scoped
        // to the template's org.
        System.setProperty(RequestContext.get().getTenantId() + "_printtpl.org.enable", "true");
        PermissionServiceHelper.denyPermission(RequestContext.get().getCurrUserId(), orgTpl.getOrg(), "bos_manageprinttpl",
                "4715a0df000000ac");
        AbstractFormView orgView = open(orgTpl.getId());
        post(orgView, map("name", "改名"));
        orgView.click("save");
        // The refusal is the last notification, and its text starts with 无“; the stored name is
        // left as it was.
        assertTrue(orgView.getNotifications().get(orgView.getNotifications().size() - 1).startsWith("无“"));
        assertEquals("发货单", SERVICE.getDesignMeta(orgTpl.getId()).getName());
    }

    /**
     * Preview opens one URL without saving: the posted name 未保存 never reaches the service.
     */
    @Test
    void previewUpdateAndHelpLinks() {
        DesignMetadata tpl = template("d3_", "0");
        AbstractFormView view = open(tpl.getId());
        post(view, map("name", "未保存"));
        view.click("preview");
        assertEquals(1, view.getOpenedUrls().size());
        assertEquals("发货单", SERVICE.getDesignMeta(tpl.getId()).getName());

        // Update asks the client for its print data with a getPrintData call aimed at the
        // printdesigner control.
        view.click("update");
        assertEquals("printdesigner", last(view, "getPrintData").getTarget());

        // URLs so far: 0 from preview, 1 from helper.
        view.click("helper");
        // tableTail in zh_CN opens URL 2; the unknown link key opens nothing, which is why five
        // URLs are counted, not six.
        view.customEvent("printdesigner", "clickTipsLink", "tableTail");
        view.customEvent("printdesigner", "clickTipsLink", "unknown");
        // In en_US, link 3 is link 2 with &lang=en-US appended, and mergePrint becomes link 4.
        RequestContext.get().setLang(Lang.en_US);
        view.customEvent("printdesigner", "clickTipsLink", "tableTail");
        view.customEvent("printdesigner", "clickTipsLink", "mergePrint");
        List<String> urls = view.getOpenedUrls();
        assertEquals(5, urls.size());
        assertEquals("https://help.example/article/561278862982792192?lang=en-US", urls.get(4));
        assertTrue(urls.get(1).startsWith("https://help.example/"));
        assertEquals(urls.get(2), urls.get(3).replace("&lang=en-US", ""));
        assertTrue(urls.get(3).endsWith("&lang=en-US"));
    }

    @Test
    void pluginAndWorkflowDialogsChangeWhatIsSaved() {
        // A template of a form with a workflow shows the workflow button.
        LocalWorkflowService.addProcDef("prt_ds_wfbill");
        // Registering a process definition first makes prt_ds_wfbill a form with a workflow, so
        // its template shows wfsetting.
        DesignMetadata tpl = new DesignMetadata();
        tpl.setType("B");
        tpl.setTplType("0");
        tpl.setFormId("prt_ds_wfbill");
        store(SERVICE, tpl, "d5_", "prt_ds_wfbill");
        AbstractFormView view = open(tpl.getId());
        assertEquals(Boolean.TRUE, view.getVisibleStates().get("wfsetting"));
        // The plugin dialog starts with an empty value list for a template without plugins.
        view.click("plugin");
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("ide_plugins", shown.getFormId());
        assertEquals(List.of(), shown.getCustomParam("value"));
        // Returning a plugin list from the dialog keeps it on the view until save.
        view.closeChild(map("value", List.of(map("className", "x.PrintPlugin", "enabled", true))));

        // The workflow settings dialog is shown form 1; its return map becomes wfParam.
        view.click("wfsetting");
        assertEquals("bos_wf_prtparam", view.getShownForms().get(1).getFormId());
        view.closeChild(map("approver", "1"));
        // Closing the plugin dialog with null keeps the plugin list already set; the later
        // assertion still finds x.PrintPlugin.
        view.click("plugin");
        view.closeChild(null);

        post(view, map());
        view.click("save");
        // plugins is stored as a JSON string, while wfParam is stored as a map.
        Map<String, Object> data = storedData(tpl.getId());
        assertEquals("x.PrintPlugin", JSON.parseArray((String) data.get("plugins")).getJSONObject(0).get("className"));
        assertEquals(map("approver", "1"), data.get("wfParam"));
        // Shown forms so far: plugins 0, workflow 1, plugins 2, so the reopened workflow dialog is
        // form 3 and receives the saved approver.
        view.click("wfsetting");
        assertEquals("1", view.getShownForms().get(3).getCustomParam("approver"));
    }

    @Test
    void libraryTemplateReplacesTheLayoutKeepingNumberAndName() {
        DesignMetadata tpl = template("d6_", "0");
        LibraryDesignMetadata lbr = store(new LibraryTplService(), new LibraryDesignMetadata(), "d6_lbr_");
        AbstractFormView view = open(tpl.getId());
        // The template button opens the new-template guide, passing the current number as tplKey.
        view.click("template");
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("bos_newtpl_guide", shown.getFormId());
        assertEquals(tpl.getNumber(), shown.getCustomParam("tplKey"));

        // The guide, in switch mode, returns the chosen library template after a confirm.
        AbstractFormView guide = view.getLastChildView();
        // Chooses the library template in the guide; the switch needs a Yes to the switchTpl
        // confirm before anything is returned.
        guide.getModel().setValue("tplid", lbr.getId());
        guide.click("btnok");
        guide.answerConfirm("switchTpl", MessageBoxResult.Yes);
        // The designer gets the library layout in updateMeta. The paper key stays the template's
        // own number, and the first text id is that of the library text, "txt" + library id.
        JSONObject meta = arg(view, "updateMeta");
        assertEquals(tpl.getNumber(), meta.getJSONObject("paper").getString("key"));
        assertEquals("txt" + lbr.getId(), meta.getJSONArray("pages").getJSONArray(0).getJSONObject(0).getString("id"));
        // The source library id is not stored until save.
        assertNull(storedData(tpl.getId()).get("stplId"));
        ((PrintDesigner) view.getControl("printdesigner")).setContent(new JSONObject(map("paper", meta.get("paper"),
                "pages", meta.get("pages"))));
        // The client posts the switched layout back before save, and save then records the library
        // id as stplId.
        view.click("save");
        assertEquals(lbr.getId(), storedData(tpl.getId()).get("stplId"));
    }

    @Test
    void changingLanguageSavesPostedLayoutFirst() {
        DesignMetadata tpl = template("d11_", "0");
        AbstractFormView view = open(tpl.getId());
        // The posted layout rides along in the changePLang event's postData under the
        // printdesigner key.
        Map<String, Object> posted = post(view, map("name", "出货单"));
        view.customEvent("printdesigner", "changePLang",
                JSON.toJSONString(map("language", "en_US", "postData", List.of(map("printdesigner", posted)))));
        // The language change first saves the posted layout, so the new name is stored before
        // switching.
        assertEquals("出货单", SERVICE.getDesignMeta(tpl.getId()).getName());
        // After the save the layout is sent again in English: paper language en_US, text bound to
        // Customer, label Delivery, and curLang cached.
        JSONObject meta = arg(view, "updateMeta");
        assertEquals("en_US", meta.getJSONObject("paper").getString("language"));
        assertEquals("Customer", meta.getJSONArray("pages").getJSONArray(0).getJSONObject(0).getString("bindText"));
        assertEquals("Delivery", ((Label) view.getControl("templatename")).getText());
        assertEquals("en_US", view.getPageCache().get("curLang"));

        // A refused save keeps the designer in its language with the posted layout.
        posted = post(view, map("name", ""));
        // An empty name makes the save fail, so the switch to zh_TW does not happen and en_US
        // stays in updateMeta and curLang.
        view.customEvent("printdesigner", "changePLang",
                JSON.toJSONString(map("language", "zh_TW", "postData", List.of(map("printdesigner", posted)))));
        assertEquals("en_US", arg(view, "updateMeta").getJSONObject("paper").getString("language"));
        assertEquals("en_US", view.getPageCache().get("curLang"));
    }

    @Test
    void finishedGuidesAreRememberedPerUser() {
        // A fresh user id makes both guide flags start as first-time; the real user is restored at
        // the end.
        long user = RequestContext.get().getCurrUserId();
        RequestContext.get().setCurrUserId(DB.genLongId("d12_user"));
        String tplId = template("d12_", "0").getId();
        AbstractFormView view = open(tplId);
        // IsFirstVisit is true for a user who has not finished the designer guide.
        assertEquals(Boolean.TRUE, arg(view, "open").get("IsFirstVisit"));
        // Each event records one finished guide for the user: the designer guide and the grid
        // guide.
        view.customEvent("printdesigner", "prtUserGuide", null);
        view.customEvent("printdesigner", "prtGridUserGride", null);
        // A new designer view for the same user reports both guides as done.
        JSONObject reopened = arg(open(tplId), "open");
        assertEquals(Boolean.FALSE, reopened.get("IsFirstVisit"));
        assertEquals(Boolean.FALSE, reopened.get("IsFirstUseGrid"));
        RequestContext.get().setCurrUserId(user);
    }

    /** The related-source dialog's return: one related form prt_ds_bill named 原单. */
    private static void addRef(AbstractFormView view) {
        // The dialog returns a list whose first entry's value is a JSON string of forms, each with
        // number and a localized alias.
        view.customEvent("printdesigner", "openRefDsModal", null);
        view.closeChild(List.of(map("value", JSON.toJSONString(List.of(map("number", "prt_ds_bill", "alias",
                map("zh_CN", "原单", "en_US", "Source")))))));
    }

    @Test
    void relatedSourcesLoadIntoTheDesignerAndAreSaved() {
        DesignMetadata tpl = template("d9_", "0");
        AbstractFormView view = open(tpl.getId());
        addRef(view);
        // The related-source dialog receives the main entity's design id.
        assertEquals("ide_refqueryentity", view.getShownForms().get(0).getFormId());
        assertEquals(entityId, view.getShownForms().get(0).getCustomParam("mainentityId"));
        // The related form is pushed to the client in updateDs under Ref, named by its zh_CN alias
        // and carrying the bill's fields.
        JSONObject ref = arg(view, "updateDs").getJSONArray("Ref").getJSONObject(0);
        assertEquals("原单", ref.getString("Name"));
        assertTrue(ref.getJSONArray("Items").stream().anyMatch(i -> "customer".equals(((Map) i).get("Key"))));

        // Reopening passes the current related list, alias included; closing with null keeps it.
        view.customEvent("printdesigner", "openRefDsModal", null);
        assertTrue(String.valueOf(view.getShownForms().get(1).getCustomParam("value")).contains("原单"));
        view.closeChild(null);
        post(view, map());
        view.click("save");
        // Save stores refDs as a JSON string whose entries carry the formId.
        JSONObject saved = JSON.parseArray((String) storedData(tpl.getId()).get("refDs")).getJSONObject(0);
        assertEquals("prt_ds_bill", saved.getString("formId"));
        // Reopening the template loads the related source into the Datasource list again.
        assertTrue(arg(open(tpl.getId()), "open").getJSONArray("Datasource").stream()
                .anyMatch(ds -> "原单".equals(((Map) ds).get("Name"))));
    }

    @Test
    void customSourcesReplaceOrClearTheDesignersOnes() {
        AbstractFormView view = open(template("d10_", "0").getId());
        view.customEvent("printdesigner", "openCustomDsModal", null);
        // The dialog gets the main form key and the system source key as dsList, in that order.
        assertEquals(List.of("prt_ds_bill", "$DsKey=[System]"), view.getShownForms().get(0).getCustomParam("dsList"));
        view.closeChild(List.of(map("key", "cus1", "name", "汇率", "fielditems",
                List.of(map("fieldkey", "rate", "fieldname", "汇率值", "fieldtype", "Amount")))));
        // A custom source shows under Custom with its name, and its field keys become item keys.
        JSONObject custom = arg(view, "updateDs").getJSONArray("Custom").getJSONObject(0);
        assertEquals("汇率", custom.getString("Name"));
        assertEquals("rate", custom.getJSONArray("Items").getJSONObject(0).getString("Key"));

        // Reopening passes the current custom sources as data; an empty list returned clears them
        // all.
        view.customEvent("printdesigner", "openCustomDsModal", null);
        assertTrue(String.valueOf(view.getShownForms().get(1).getCustomParam("data")).contains("cus1"));
        view.closeChild(List.of());
        assertTrue(arg(view, "updateDs").getJSONArray("Custom").isEmpty());
    }

    @Test
    void sortDialogOffersTheGridsSortableFields() {
        AbstractFormView view = open(template("d13_", "0").getId());
        // For a grid on the entry, the offered keys are the entry's fields material and qty.
        view.customEvent("printdesigner", "prtGridSortFields", JSON.toJSONString(map("id", "grid1",
                "dataSource", "prt_ds_bill.entryentity", "dsList", List.of(map("bindField", "qty")))));
        // The bound field list only names qty, yet material is offered too.
        assertEquals(List.of("material", "qty"), keys(view));

        // A grid on the related bill: its fields, the customer's name and number, the bound sub-properties.
        // Its saved settings are pre-filled, one without a field left out.
        addRef(view);
        // A dotted Key path such as customer.group.name is offered when it is bound. The saved
        // setting whose Key is empty is dropped when rows are pre-filled.
        view.customEvent("printdesigner", "prtGridSortFields", JSON.toJSONString(map("id", "grid2",
                "dataSource", "prt_ds_bill", "dsList", List.of(map("bindField", "customer"),
                        map("bindField", "customer.address"), map("bindField", "customer.group.name")),
                "sortSettings", List.of(map("Key", "customer.name", "SortType", "desc"), map("Key", "", "SortType", "asc")))));
        // The main bill's sortable fields come first, leaving out photo, the attachment panel and
        // the entry. Next come customer number and name, then the bound sub-properties in bound
        // order.
        assertEquals(List.of("billno", "billdate", "amount", "customer.number", "customer.name", "customer.address",
                "customer.group.name"), keys(view));
        AbstractFormView dialog = view.getLastChildView();
        // Only the customer.name desc setting is pre-filled, because the empty-key one is dropped.
        assertEquals(1, dialog.getModel().getEntryEntity("entryentity").size());
        // Rows keep their order; a field chosen twice counts once.
        dialog.getModel().batchCreateNewEntryRow("entryentity", 2);
        dialog.getModel().setValue("sortfield", "billno", 1);
        dialog.getModel().setValue("sortfield", "customer.name", 2);
        dialog.click("btnok");
        JSONObject sort = arg(view, "updateSortFields");
        assertEquals("grid2", sort.getString("id"));
        // Result: row 0 as customer.name desc, row 1 as billno with default asc. The duplicate row
        // 2 is dropped, and names join the base data and property names with a hyphen.
        assertEquals(List.of("客户-名称 desc", "单据编号 asc"), sort.getJSONArray("sortSettings").stream()
                .map(o -> ((Map) o).get("Name") + " " + ((Map) o).get("SortType")).collect(Collectors.toList()));
    }

    /** The field keys the open sort dialog offers. */
    private static List<String> keys(AbstractFormView view) {
        // Reads the sortfield combo of the child view shown last, in the order offered.
        return ((ComboEdit) view.getLastChildView().getControl("sortfield")).getComboItems().stream()
                .map(ComboItem::getValue).collect(Collectors.toList());
    }

    @Test
    void filterDialogGetsTheEntryAndSavedFilter() {
        AbstractFormView view = open(template("d14_", "0").getId());
        // filterSettingValue is itself a JSON string holding the saved name and condition.
        view.customEvent("printdesigner", "prtGridFilterSetting", JSON.toJSONString(map("id", "grid1",
                "dataSource", "prt_ds_bill.entryentity", "filterSettingValue",
                JSON.toJSONString(map("name", "大额", "condition", "qty > 10")))));
        // The dataSource prt_ds_bill.entryentity is split into the form id and the filter entity
        // number for the filter editor.
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals(List.of("bos_printfilterediter", "prt_ds_bill", "entryentity", "大额", "qty > 10"),
                List.of(shown.getFormId(), shown.getCustomParam("formid"), shown.getCustomParam("filterEntityNumber"),
                        shown.getCustomParam("name"), shown.getCustomParam("condition")));
        // The dialog's return goes back to the client through updateFilterSetting.
        view.closeChild(map("id", "grid1", "name", "小额", "condition", "qty < 5"));
        assertEquals("小额", arg(view, "updateFilterSetting").getString("name"));
    }
}
