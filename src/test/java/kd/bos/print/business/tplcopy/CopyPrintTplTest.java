/*
 * Creates three forms of different model types and saves a template of impcopy_src. The template
 * binds header fields, a system value, a reference, an image, a grid over impcopy_src.items and a
 * sub grid over items.lots. Each test copies it through the bos_copyprinttpl dialog and compares a
 * binding summary of every control on the copy's first page. copy returns a TreeMap, so the
 * expected maps compare without regard to order, and a control missing from the expected map must
 * be missing from the copy. forms runs once before all tests and skips forms already present, so
 * reruns on the same database insert nothing twice.
 */
package kd.bos.print.business.tplcopy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;
import kd.bos.print.api.metedata.LocaleValue;
import kd.bos.print.api.metedata.control.Control;
import kd.bos.print.api.metedata.control.grid.datagrid.DataGrid;
import kd.bos.print.api.metedata.control.grid.datagrid.DataGridRow;
import kd.bos.print.business.metedata.bean.DesignMetadata;
import kd.bos.print.business.metedata.service.PrintTplService;

/**
 * The copy dialog: a template copied to the same form, to a form of a compatible kind (grid sources are paths form.entry.subentry), or to another kind.
 */
class CopyPrintTplTest {

    private static final PrintTplService SERVICE = new PrintTplService();

    /** The forms (a form, its entity and their id share the number). */
    @BeforeAll
    static void forms() {
        // Each row is a form id, also used as its number and entity id, with its model type: a
        // bill form, a base form and a report form.
        String[][] forms = {{"impcopy_src", "BillFormModel"}, {"impcopy_dst", "BaseFormModel"}, {"impcopy_rpt", "ReportFormModel"}};
        for (String[] form : forms) {
            // The lambda returns rs.next(), which is true when the form row already exists.
            if (DB.query(DBRoute.meta, "select fid from t_meta_formdesign where fid = ?", new Object[]{form[0]}, rs -> rs.next())) {
                continue;
            }
            DB.execute(DBRoute.meta, "insert into t_meta_formdesign(fid,fnumber,fmodeltype,fentityid,fbizappid) values(?,?,?,?,?)",
                    form[0], form[0], form[1], form[0], "app1");
            DB.execute(DBRoute.meta, "insert into t_meta_entitydesign(fid,fnumber,fmodeltype) values(?,?,?)", form[0], form[0], form[1]);
        }
    }

    /**
     * Null arguments stay as null values in the map; fastjson's default serialization leaves null
     * map values out of the JSON.
     */
    static Map<String, Object> control(String id, String type, String parentId, String dsType, String ds, String field) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("id", id);
        c.put("type", type);
        c.put("parentId", parentId);
        c.put("dsType", dsType);
        c.put("dataSource", ds);
        c.put("bindField", field);
        return c;
    }

    /** A template of impcopy_src with bound header fields, a grid of its entry and a sub grid of its sub-entry. */
    static String newTpl(String number) {
        String id = DB.genStringId("t_svc_printmeta");
        LocaleValue<String> name = new LocaleValue<>();
        name.put("zh_CN", "发货单");
        // The grid g1 lists g2 as its sub grid and has one row merged by material; copy summarises
        // a grid as subGridId + the first row's mergeByField, which is "[g2]material" here.
        Map<String, Object> grid = control("g1", "DataGrid", null, null, "impcopy_src.items", null);
        grid.put("subGridId", List.of("g2"));
        grid.put("rows", List.of(Map.of("mergeByField", "material")));
        // Controls inside a grid point to it through parentId. The dsType kinds are Main, Sys,
        // Ref, Entry and Subentry. The image has an empty source and binds "123".
        List<Map<String, Object>> page = List.of(control("t1", "Text", null, "Main", "impcopy_src", "billno"),
                control("t2", "Text", null, "Main", "impcopy_src", "customer"),
                control("t3", "Text", null, "Sys", "sys", "=now()"),
                control("t4", "Text", null, "Ref", "bos_user", "name"),
                control("img", "Image", null, null, "", "123"), grid,
                control("c1", "Text", "g1", "Entry", "impcopy_src.items", "material"),
                control("c2", "Text", "g1", "Entry", "impcopy_src.items", "qty"),
                control("g2", "DataGrid", null, null, "impcopy_src.items.lots", null),
                control("c3", "Text", "g2", "Subentry", "impcopy_src.items.lots", "lotno"));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("id", id);
        data.put("key", number);
        data.put("type", "PrintTpl");
        data.put("formId", "impcopy_src");
        data.put("entityId", "impcopy_src");
        data.put("paper", Map.of("key", number, "name", name));
        data.put("pages", List.of(page));
        DesignMetadata meta = new DesignMetadata();
        meta.setId(id);
        meta.setNumber(number);
        meta.setName("发货单");
        // The name holds only zh_CN.
        meta.setlName(name);
        meta.setFormId("impcopy_src");
        meta.setType("B");
        meta.setData(JSON.toJSONString(data));
        meta.setCreatetime(new Date());
        SERVICE.save(meta, SERVICE.getDesignMetaL(meta, null));
        return id;
    }

    /** Copies the template to the form through the dialog; the copy's controls as id → "dataSource/bindField". */
    static Map<String, String> copy(String tplId, String formId, String number) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_copyprinttpl");
        // The dialog is told which template to copy through the oriTplId custom parameter.
        parameter.setCustomParam("oriTplId", tplId);
        AbstractFormView view = FormHost.open(parameter);
        // On opening, the dialog already proposes a number ending in "_copy"; the test then
        // replaces it.
        assertTrue(((String) view.getModel().getValue("number")).endsWith("_copy"));
        // The target form is chosen through the bizentity F7 by picking the row of formId.
        view.clickF7("bizentity");
        view.pickF7Row(formId);
        view.getModel().setValue("number", number);
        view.getModel().setValue("name", "复制");
        view.click("btnok");
        // The dialog closes only when the copy succeeds; otherwise the assertion message shows its
        // notifications.
        assertTrue(view.isClosed(), String.valueOf(view.getNotifications()));
        // The dialog returns a map whose tplId is the new template's id.
        String copyId = (String) ((Map) view.getReturnData()).get("tplId");
        Map<String, String> bindings = new TreeMap<>();
        for (Control c : SERVICE.getMetadata(copyId).getPages().get(0)) {
            // A missing key would print as "null", so an expected "/" means the copy wrote empty
            // strings for both dataSource and bindField rather than dropping them.
            String field = String.valueOf(c.get("bindField"));
            if (c instanceof DataGrid) {
                List<DataGridRow> rows = ((DataGrid) c).getRows();
                // A cleared sub grid list prints as "[]", so "[]material" means the sub grid link
                // was removed but the merge field was kept. "[]" alone means rows are empty or the
                // merge field is an empty string.
                field = ((DataGrid) c).getSubGridId() + (rows.isEmpty() ? "" : String.valueOf(rows.get(0).get("mergeByField")));
            }
            bindings.put(c.getId(), c.get("dataSource") + "/" + field);
        }
        return bindings;
    }

    @Test
    void copyToCompatibleFormKeepsMatchingBindings() {
        String tplId = newTpl("impcopy_c1");
        // The compatible copy rebinds t1, g1 and c1 to impcopy_dst paths and clears t2 and c2. It
        // keeps t3 (Sys), t4 (Ref) and the image. g2 and c3 are absent, so the sub grid and its
        // cell are dropped.
        Map<String, String> expected = new TreeMap<>(Map.of("t1", "impcopy_dst/billno", "t2", "/", "t3", "sys/=now()",
                "t4", "bos_user/name", "img", "/123", "g1", "impcopy_dst.items/[]material", "c1", "impcopy_dst.items/material", "c2", "/"));
        assertEquals(expected, copy(tplId, "impcopy_dst", "impcopy_c1_impcopy_dst"));
    }

    @Test
    void copyToOtherKindClearsAllBindingsAndSameFormKeepsAll() {
        String tplId = newTpl("impcopy_c2");
        // The report-form copy clears every Main, Ref and Entry binding and keeps only the Sys
        // text and the image; the sub grid and its cell are dropped here too.
        Map<String, String> expected = new TreeMap<>(Map.of("t1", "/", "t2", "/", "t3", "sys/=now()", "t4", "/",
                "img", "/123", "g1", "/[]", "c1", "/", "c2", "/"));
        assertEquals(expected, copy(tplId, "impcopy_rpt", "impcopy_c2_impcopy_rpt"));
        // The same source template is copied a second time under another number, this time to its
        // own form, where every binding, sub-entry included, survives.
        Map<String, String> same = copy(tplId, "impcopy_src", "impcopy_c2_impcopy_src");
        assertEquals("impcopy_src/customer", same.get("t2"));
        assertEquals("impcopy_src.items.lots/lotno", same.get("c3"));
    }
}
