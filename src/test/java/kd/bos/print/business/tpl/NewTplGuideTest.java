/*
 * Tests the bos_newtpl_guide form: library template cards, creating a template from a card or from
 * a blank page, the checks run before creating, and switch mode. A @BeforeAll step stores one
 * library template in a new group, gives its zh_CN row a 60x338 picture, and inserts a bill form
 * design row under app ntg_app; every test reads these shared static fields. Each test opens the
 * form through openGuide, clicks controls, sets model values and reads the view's model,
 * notifications, messages and returned data.
 */
package kd.bos.print.business.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.FormHost;
import kd.bos.isv.ISVService;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.print.api.metedata.PrintMetadata;
import kd.bos.print.business.metedata.bean.DesignMetadata;
import kd.bos.print.business.metedata.bean.LibraryDesignMetadata;
import kd.bos.print.business.metedata.service.LibraryTplService;
import kd.bos.print.business.metedata.service.PrintTplService;
import kd.bos.servicehelper.log.LogServiceHelper;

/**
 * The new-template guide (bos_newtpl_guide): library template cards, creating a template, switching
 * the library template of a template in the designer.
 */
class NewTplGuideTest {

    /**
     * Set once before all tests; the card key and the expected picture url and stplId come from
     * this template.
     */
    private static LibraryDesignMetadata lbr;
    private static String formId;
    private static String formNumber;

    @BeforeAll
    static void data() {
        // Library cards are listed in Chinese sessions only; no ISV is registered.
        RequestContext.get().setLang(Lang.zh_CN);
        // Clears the ISV, which the comment above gives as a condition for the cards.
        ISVService.setISVInfo(null, null);
        long groupId = DB.genLongId("t_svc_printtpl_group");
        DB.execute(DBRoute.basedata, "insert into t_svc_printtpl_group(fid,fnumber,fname,fcreatetime) values(?,?,?,?)",
                groupId, "g" + groupId, "报价单", new Date());
        lbr = new LibraryDesignMetadata();
        lbr.setGroupId(groupId);
        lbr.setPaperDirection("B");
        // Stores the library template under a number starting with ntg_lbr_.
        PrintTplServiceTest.store(new LibraryTplService(), lbr, "ntg_lbr_");
        // Only the zh_CN row gets the picture; its 60x338 size is checked against the card box in
        // the first test.
        DB.execute(DBRoute.basedata, "update t_svc_printtpl_l set fpicture = ?, fpic_width = ?, fpic_height = ? where fid = ?"
                + " and flocaleid = ?", "pic" + lbr.getId(), 60, 338, lbr.getId(), "zh_CN");
        formId = DB.genStringId("t_meta_formdesign");
        formNumber = "ntg_bill" + formId;
        // The design row is written to the meta route, with its entity id equal to its own id, so
        // picking it in the F7 yields formId.
        DB.execute(DBRoute.meta, "insert into t_meta_formdesign(fid,fnumber,fmodeltype,fentityid,fbizappid) values(?,?,?,?,?)",
                formId, formNumber, "BillFormModel", formId, "ntg_app");
    }

    /**
     * Null params leave the form's custom params unset, which opens it for a new template.
     */
    private static AbstractFormView openGuide(Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_newtpl_guide");
        if (params != null) {
            parameter.setCustomParams(params);
        }
        return FormHost.open(parameter);
    }

    /**
     * A card's control key is imageap_ followed by the library id in lower case.
     */
    private static String card() {
        return "imageap_" + lbr.getId().toLowerCase();
    }

    @Test
    void libraryTemplatesAreCardsToSelectAndPreview() {
        AbstractFormView view = openGuide(null);
        view.click(card());
        // Clicking the card puts the library id in tplid and shows the selected panel.
        assertEquals(lbr.getId(), view.getModel().getValue("tplid"));
        assertTrue(view.getVisibleStates().get("selectedap"));
        // The picture is shown within the 120x169 box of a portrait card: 60x338 becomes 30x169.
        assertEquals("30.0px", String.valueOf(view.getControlMetadata().get("selectedimg").get("w")));
        view.click("selectedimg");
        Map<?, ?> picture = (Map<?, ?>) view.getClientProxy().getLastCall("showPictureView").getArgs().get(0);
        // The preview url uses the picture value stored in the language row as its rcId.
        assertEquals("api/print/download.do?rcId=pic" + lbr.getId(), ((String[]) picture.get("urls"))[0]);
        view.click("flexpanelap");
        // Clicking the blank panel clears tplid to an empty string and shows the blank selection.
        assertEquals("", view.getModel().getValue("tplid"));
        assertTrue(view.getVisibleStates().get("selectedblankap"));
    }

    @Test
    void createTemplateFromLibraryTemplateOrBlank() {
        // The entity is picked in its F7 list, whose tree is rooted at the node the guide was opened from.
        AbstractFormView view = openGuide(PrintTplServiceTest.map("currentNodeId", "ntg_app"));
        view.clickF7("bizentity");
        ListShowParameter f7 = (ListShowParameter) view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals(Arrays.asList("bos_formmeta", true, "ntg_app"),
                Arrays.asList(f7.getFormId(), f7.isLookUp(), f7.getCustomParam("treeRootNodeId")));
        view.pickF7Row(formId);
        // Picking the entity fills the number with the form number followed by _prtpl.
        assertEquals(formNumber + "_prtpl", view.getModel().getValue("number"));
        view.getModel().setValue("name", new LocaleString("新模板"));
        view.click(card());
        view.click("btnok");
        Map<?, ?> result = (Map<?, ?>) view.getReturnData();
        assertTrue(view.isClosed());
        PrintTplService service = new PrintTplService();
        DesignMetadata stored = service.getDesignMeta((String) result.get("tplId"));
        assertEquals(formNumber + "_prtpl", stored.getNumber());
        // The new template keeps the library id it was made from.
        assertEquals(lbr.getId(), stored.getStplId());
        // The library template's layout, under the new template's number and name.
        PrintMetadata metadata = service.getMetadata(stored.getId());
        assertEquals("客户", ((Map<?, ?>) metadata.getPages().get(0).get(0).get("bindText")).get("zh_CN"));
        assertEquals("新模板", ((Map<?, ?>) metadata.getPaper().get("name")).get("zh_CN"));
        assertEquals(stored.getNumber(), metadata.getPaper().getKey());
        Map<String, Object> log = LogServiceHelper.getLogs().get(LogServiceHelper.getLogs().size() - 1);
        // The last log entry records the new template's number.
        assertEquals("新增打印模板：" + stored.getNumber(), log.get("description"));

        AbstractFormView blank = openGuide(null);
        blank.getModel().setValue("bizentity", formId);
        blank.getModel().setValue("number", "ntg_blank" + formId);
        blank.getModel().setValue("name", new LocaleString("空白"));
        blank.click("btnok");
        PrintMetadata blankMeta = service.getMetadata((String) ((Map<?, ?>) blank.getReturnData()).get("tplId"));
        // With no card chosen the paper is 297 high and there is one empty page.
        assertEquals(297, ((Number) blankMeta.getPaper().get("height")).intValue());
        assertEquals(Arrays.asList(Arrays.asList()), blankMeta.getPages());
    }

    @Test
    void creationStopsAtTheFirstFailedCheck() {
        // Each press of btnok stops at one check; each step fixes the previous fault and adds the
        // next, so the notifications come in check order.
        AbstractFormView view = openGuide(null);
        view.getModel().setValue("number", "ntg_x" + formId);
        view.getModel().setValue("name", new LocaleString("模板"));
        view.click("btnok");
        view.getModel().setValue("bizentity", formId);
        view.getModel().setValue("number", "kdprint_ntg" + formId);
        view.click("btnok");
        view.getModel().setValue("number", "ntg-" + formId);
        view.click("btnok");
        // Storing a template first makes its number a duplicate for the guide.
        DesignMetadata existing = PrintTplServiceTest.store(new PrintTplService(), new DesignMetadata(), "ntg_dup_");
        view.getModel().setValue("number", existing.getNumber());
        view.click("btnok");
        view.getModel().setValue("number", "ntg_noname" + formId);
        view.getModel().setValue("name", new LocaleString(" "));
        view.click("btnok");
        assertEquals(Arrays.asList("“业务实体”不能为空。", "模板编码不能以“kdprint_”开头。", "模板编码只能由字母、数字和下划线组成。",
                "编码已存在，请重新输入。", "中文名称不允许为空。"), view.getNotifications().subList(0, 5));
        // No check passed, so the guide stays open.
        assertFalse(view.isClosed());
    }

    @Test
    void switchModeReturnsTheConfirmedLibraryTemplate() {
        Map<String, Object> params = PrintTplServiceTest.map("formId", formNumber, "tplKey", "ntg_sw" + formId,
                "tplName", PrintTplServiceTest.texts("切换", "Switch"), "sTplId", lbr.getId(), "bizType", "0");
        AbstractFormView view = openGuide(params);
        // In switch mode the number cannot be edited, the blank choice is hidden and the given
        // library template is already selected.
        assertFalse(view.getEnableStates().get("number"));
        assertFalse(view.getVisibleStates().get("blankap"));
        assertEquals(lbr.getId(), view.getModel().getValue("tplid"));
        view.click("btnok");
        // Answering No returns nothing and leaves the guide open.
        view.answerConfirm("switchTpl", MessageBoxResult.No);
        assertNull(view.getReturnData());
        view.click("btnok");
        view.answerConfirm("switchTpl", MessageBoxResult.Yes);
        assertEquals(lbr.getId(), ((Map<?, ?>) view.getReturnData()).get("stplId"));
        assertTrue(view.isClosed());

        AbstractFormView none = openGuide(PrintTplServiceTest.map("formId", formNumber, "tplKey", "k", "bizType", "0"));
        none.click("btnok");
        // Without sTplId and with no card selected, pressing OK gives the select-a-template
        // message.
        assertEquals("请选择模板", none.getMessages().get(0));
    }
}
