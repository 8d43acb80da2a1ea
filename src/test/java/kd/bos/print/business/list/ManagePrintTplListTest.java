/*
 * Drives the print template management list (bos_manageprinttpl) through FormHost and asserts both
 * what the ListView shows and what lands in the basedata database. One cloud/app/form tree is
 * inserted before all tests; each test then adds its own templates with tpl or oldTpl, opens a
 * fresh list with open, and acts on it through tree clicks, row selection, operations and closing
 * child forms. Results are read back from the view (rows, shown forms, notifications, downloads)
 * and from the database through count. Each test uses its own template ids, and shown keeps only
 * those keys, so assertions look only at the test's own rows even when other rows are listed.
 */
package kd.bos.print.business.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.FormHost;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.log.LogServiceHelper;

/** The print template management list (bos_manageprinttpl, ManagePrintTplListPlugin). */
class ManagePrintTplListTest {

    private static void exec(String sql, Object... params) {
        DB.execute(DBRoute.basedata, sql, params);
    }

    private static int count(String sql, Object... params) {
        // Returns the first column of the first row, or -1 when the query yields no row, so a
        // missing result fails an equality check against 0 or 1 instead of throwing.
        return DB.query(DBRoute.basedata, sql, params, rs -> rs.next() ? rs.getInt(1) : -1);
    }

    /** Cloud ltc1 with apps lta1 (extended by lta1x) and lta2, forms ltf1-3 of lta1, lta2, lta1x; cloud ltc2 has no app. */
    @BeforeAll
    static void tree() {
        // ltc2 gets no app; the first test expects such a cloud to be left out of the tree.
        exec("insert into t_meta_bizcloud (fid, fnumber, fsequence) values ('ltc1', 'ltc1', 1), ('ltc2', 'ltc2', 2)");
        // lta1x has fmasterid lta1, so it extends lta1: the tests expect it not to appear as a
        // node of its own, and its form ltf3 to be listed when app_lta1 is clicked.
        exec("insert into t_meta_bizapp (fid, fnumber, fbizcloudid, fsequence, fvisible, fmasterid) values"
                + " ('lta1', 'lta1', 'ltc1', 1, '1', null), ('lta2', 'lta2', 'ltc1', 2, '1', null), ('lta1x', 'lta1x', 'ltc1', 3, '1', 'lta1')");
        // Only zh_CN names are inserted; searchTree later finds nodes by these texts.
        String[][] names = {{"bizcloud", "ltc1", "列表测试云"}, {"bizapp", "lta1", "打印应用甲"}, {"bizapp", "lta2", "打印应用乙"}};
        for (String[] n : names) {
            // The table name comes from the first column, so bizapp gives t_meta_bizapp_l, and the
            // localized row's key is the id plus l, such as lta1l.
            exec("insert into t_meta_" + n[0] + "_l (fpkid, fid, flocaleid, fname) values (?, ?, 'zh_CN', ?)", n[1] + "l", n[1], n[2]);
        }
        exec("insert into t_meta_formdesign (fid, fnumber, fmodeltype, fbizappid) values"
                + " ('ltf1', 'ltf1', 'BillFormModel', 'lta1'), ('ltf2', 'ltf2', 'BillFormModel', 'lta2'), ('ltf3', 'ltf3', 'BillFormModel', 'lta1x')");
    }

    /** A template (numbered as its id in upper case) unless !meta, and its management row; returns the row id. */
    private static long tpl(String tplId, String form, String type, String tplType, String enable, boolean meta) {
        // With meta false only the management row is written, leaving an fprinttplid with no print
        // meta; the delete and conversion tests rely on such rows.
        if (meta) {
            // The print meta itself is always enabled, in status C and with a minimal JSON body;
            // the enable argument only reaches the management row.
            exec("insert into t_svc_printmeta (fid, fmasterid, fnumber, fbillformid, ftype, ftpltype, fenable, fstatus, fdata)"
                    + " values (?, ?, ?, ?, ?, ?, '1', 'C', '{\"name\":\"t\"}')", tplId, tplId, tplId.toUpperCase(), form, type, tplType);
        }
        long id = DB.genLongId("t_bas_printtplinfo");
        exec("insert into t_bas_printtplinfo (fid, fprinttplid, fbillformid, ftype, fenable, fisdefault) values (?, ?, ?, ?, ?, '0')",
                id, tplId, form, type, enable);
        return id;
    }

    private static long tpl(String tplId, String form) {
        // Defaults to type B, template type 0 and enabled; the tests pass template type 1 for
        // system preset templates.
        return tpl(tplId, form, "B", "0", "1", true);
    }

    /** An old template: form metadata of model type PrintModel, its print meta of type A and (related) its app relation. */
    private static long oldTpl(String id, boolean related) {
        // The form design shares the template id and takes its upper-cased id as number, so
        // oldTpl("ltold41", ...) gives LTOLD41, the number the link test expects.
        exec("insert into t_meta_formdesign (fid, fnumber, fmodeltype, fbizappid) values (?, ?, 'PrintModel', 'lta1')", id, id.toUpperCase());
        if (related) {
            // Without this relation row, following the old template's link gives the notification
            // that the related bill does not exist, as linkOpensTheNewOrTheOldDesigner shows.
            exec("insert into t_meta_bizunitrelform (fid, fformid, fbizappid, fbizunitid) values (?, ?, 'lta1', 'ltu1')", id, id);
        }
        // Old templates are print meta of type A bound to ltf1, the form of app lta1.
        return tpl(id, "ltf1", "A", "0", "1", true);
    }

    private static ListView open() {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_manageprinttpl");
        return (ListView) FormHost.open(p);
    }

    private static Set<Object> shown(ListView view, Object... pks) {
        // Keeps only the listed primary keys among pks; for example shown(view, r1, r2, r3) after
        // clicking app_lta1 gives {r1, r3}.
        return view.getRows().stream().map(r -> r.getPkValue()).filter(Set.of(pks)::contains).collect(Collectors.toSet());
    }

    private static int index(ListView view, long pk) {
        // The row's position among the listed rows, or -1 when absent; callers pass it to
        // row-based actions such as hyperLinkClick and doubleClickRow.
        return view.getRows().stream().map(r -> r.getPkValue()).collect(Collectors.toList()).indexOf(pk);
    }

    private static FormShowParameter shownForm(ListView view) {
        return last(view.getShownForms());
    }

    private static <T> T last(List<T> items) {
        // An empty list throws IndexOutOfBoundsException, so an expected form or notification that
        // never appeared fails the test at once.
        return items.get(items.size() - 1);
    }

    @Test
    void openShowsTheCloudAppTreeAndLimitsBizTypes() {
        long row = tpl("ltp1", "ltf1");
        ListView view = open();
        // On open the new button is hidden and delete is disabled.
        assertEquals(false, view.getVisibleStates().get("btnnew"));
        assertEquals(false, view.getEnableStates().get("btndel"));
        TreeNode cloud = view.getTreeModel().getRoot().getTreeNode("cloud_ltc1");
        assertEquals(List.of("app_lta1", "app_lta2"), cloud.getChildren().stream().map(TreeNode::getId).collect(Collectors.toList()));
        assertNull(view.getTreeModel().getRoot().getTreeNode("cloud_ltc2"));
        assertEquals(Set.of(row), shown(view, row));
        // Walks from the list's printtplid basedata field to the referenced template type and
        // reads its biztype combo, which must offer only 0 and 1.
        ComboProp bizType = (ComboProp) ((RefEntityType) ((BasedataProp) view.getListEntityType().getProperty("printtplid")).getComplexType()).getProperty("biztype");
        assertEquals(List.of("0", "1"), bizType.getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toList()));
        // A tips form is the first form shown when the list opens normally.
        assertEquals("bos_clientguide_tips", view.getShownForms().get(0).getFormId());
        // The business-type setting has not changed, so the list's entity type stays cached.
        MainEntityType listType = EntityMetadataCache.getDataEntityType("bos_manageprinttpl");
        open();
        assertSame(listType, EntityMetadataCache.getDataEntityType("bos_manageprinttpl"));
        // Opened to pick rows, the list shows no tips.
        ListShowParameter lookUp = new ListShowParameter();
        lookUp.setFormId("bos_manageprinttpl");
        lookUp.setLookUp(true);
        assertTrue(FormHost.open(lookUp).getShownForms().isEmpty());
    }

    @Test
    void treeClickAndSearchFilterTheList() {
        long r1 = tpl("ltp21", "ltf1");
        long r2 = tpl("ltp22", "ltf2");
        long r3 = tpl("ltp23", "ltf3");
        ListView view = open();
        view.clickTreeNode("app_lta1");
        assertEquals(Set.of(r1, r3), shown(view, r1, r2, r3));
        view.clickTreeNode("cloud_ltc1");
        assertEquals(Set.of(r1, r2, r3), shown(view, r1, r2, r3));
        // Form nodes use the bare form id, unlike the cloud_ and app_ prefixed nodes.
        view.clickTreeNode("ltf3");
        assertEquals(Set.of(r3), shown(view, r1, r2, r3));
        // A row's bill opened under a form node is bound to that form.
        view.doubleClickRow(index(view, r3));
        assertEquals("ltf3", shownForm(view).getCustomParam("billformid"));

        // Searching an app's localized name selects app_lta2, expands only its cloud, focuses it
        // and filters the list to that app's templates.
        view.searchTree("打印应用乙");
        assertEquals("app_lta2", view.getTreeModel().getCurrentNodeId());
        assertEquals(Set.of("cloud_ltc1"), view.getTreeListView().getTreeView().getExpandedNodeIds());
        assertEquals("app_lta2", view.getTreeListView().getTreeView().getFocusNodeId());
        assertEquals(Set.of(r2), shown(view, r1, r2, r3));

        // A cloud whose apps are not loaded yet: searching its name loads them and lists its templates.
        view.getTreeModel().getRoot().getTreeNode("cloud_ltc1").setChildren(null);
        // The search has to reload the two visible apps of ltc1 before it can filter by the cloud.
        view.searchTree("列表测试云");
        assertEquals(2, view.getTreeModel().getRoot().getTreeNode("cloud_ltc1").getChildren().size());
        assertEquals(Set.of(r1, r2, r3), shown(view, r1, r2, r3));
    }

    @Test
    void linkOpensTheNewOrTheOldDesigner() {
        long b = tpl("ltp41", "ltf1");
        long a = oldTpl("ltold41", true);
        long lost = oldTpl("ltold42", false);
        ListView view = open();
        view.hyperLinkClick(index(view, b));
        // A new-style (type B) template opens the new designer with only its id and tplType.
        assertEquals("ide_printdesigner", shownForm(view).getFormId());
        assertEquals(Map.of("id", "ltp41", "tplType", "PrintTpl"), shownForm(view).getCustomParams());
        view.hyperLinkClick(index(view, a));
        // An old template opens with its form design id, number and app instead.
        assertEquals(Map.of("id", "ltold41", "number", "LTOLD41", "bizappid", "lta1"), shownForm(view).getCustomParams());
        view.hyperLinkClick(index(view, lost));
        // ltold42 has no app relation row, so its link only raises a notification.
        assertEquals("关联的单据不存在或已被删除。", last(view.getNotifications()));
    }

    @Test
    void newAndCopyOpenTheDesignerOnTheResult() {
        long b = tpl("ltp51", "ltf1");
        long a = oldTpl("ltold51", true);
        ListView view = open();
        view.clickTreeNode("app_lta1");
        // The new guide receives the id of the selected app node, without the app_ prefix.
        view.doOperation("donothing_new");
        assertEquals("bos_newtpl_guide", shownForm(view).getFormId());
        assertEquals("lta1", shownForm(view).getCustomParam("currentNodeId"));
        // Closing the guide with a tplId opens the designer on that template.
        view.closeChild(Map.of("tplId", "ltp51", "printV", "B"));
        assertEquals("ltp51", shownForm(view).getCustomParam("id"));

        view.selectRows(b, a);
        view.doOperation("donothing_copy");
        // Two selected rows make copy refuse with the batch-copy notification and show no form.
        assertEquals("不支持批量复制，请重新选择数据。", last(view.getNotifications()));
        view.selectRows(b);
        view.doOperation("donothing_copy");
        assertEquals(Map.of("oriTplId", "ltp51"), shownForm(view).getCustomParams());
        // The copy's row is inserted before the child closes, because closing is expected to open
        // the designer on it and to list it.
        long copy = tpl("ltp5copy", "ltf1");
        view.closeChild(Map.of("tplId", "ltp5copy", "printV", "B"));
        assertEquals("ltp5copy", shownForm(view).getCustomParam("id"));
        assertEquals(Set.of(copy), shown(view, copy));
        view.selectRows(a);
        view.doOperation("donothing_copy");
        // Copying an old template reports, in a message, that no developer is registered.
        assertTrue(last(view.getMessages()).contains("未注册开发商"));
    }

    @Test
    void importRefreshesTheList() {
        ListView view = open();
        view.doOperation("donothing_import");
        // Import opens a form with TplType PrintTpl; closing it with no return data still
        // refreshes the list, so the template added meanwhile is shown.
        assertEquals("PrintTpl", shownForm(view).getCustomParam("TplType"));
        long added = tpl("ltp71", "ltf2");
        view.closeChild(null);
        assertEquals(Set.of(added), shown(view, added));
    }

    @Test
    void exportZipsOnlyCustomNewTemplates() {
        long b = tpl("ltp81", "ltf1");
        long preset = tpl("ltp82", "ltf1", "B", "1", "1", true);
        long a = oldTpl("ltold81", true);
        ListView view = open();
        view.selectRows(b, a);
        // Any old template in the selection blocks export with a notification.
        view.doOperation("donothing_export");
        assertEquals("旧模板不支持导出。", last(view.getNotifications()));
        view.selectRows(b, preset);
        view.doOperation("donothing_export");
        // A preset template (template type 1) blocks export and is named by its number in the
        // notification.
        assertEquals("系统预置模板不支持导出：LTP82。", last(view.getNotifications()));
        view.selectRows(b);
        view.doOperation("donothing_export");
        // Only with custom new templates alone does export produce a download.
        assertEquals(1, view.getDownloads().size());
    }

    @Test
    void deleteAfterConfirmListsWhatWasKept() {
        long custom = tpl("ltp91", "ltf1");
        long preset = tpl("ltp92", "ltf1", "B", "1", "1", true);
        long unusual = tpl("ltp93", "ltf1", "B", "0", "1", false);
        long[] more = {tpl("ltp94", "ltf1"), tpl("ltp95", "ltf1")};
        ListView view = open();
        view.selectRows(custom, preset, unusual);
        // Delete first asks for confirmation under the key deleteTpls; nothing is removed until
        // the answer is Yes.
        view.doOperation("donothing_delete");
        view.answerConfirm("deleteTpls", MessageBoxResult.Yes);
        // Only the preset row is kept: the custom row and the row without print meta both count as
        // deleted.
        assertEquals(Set.of(preset), shown(view, custom, preset, unusual));
        assertEquals(0, count("select count(*) from t_svc_printmeta where fid = 'ltp91'"));
        // Three selected, two deleted, one failed; the error text lists the preset template's
        // number.
        assertEquals("共3张单据，删除成功2张，失败1张。", shownForm(view).getCustomParam("title"));
        assertEquals("系统预置模板不支持删除：\nLTP92", shownForm(view).getCustomParam("errorMsg"));
        // Deleting all the selected rows logs their templates' numbers.
        view.selectRows(more[0], more[1]);
        view.doOperation("donothing_delete");
        view.answerConfirm("deleteTpls", MessageBoxResult.Yes);
        assertEquals("删除打印模板：LTP94，LTP95", last(LogServiceHelper.getLogs()).get("description"));
    }

    @Test
    void setAndUnsetTheDefaultTemplateOfAForm() {
        long one = tpl("ltp101", "ltf2");
        long other = tpl("ltp102", "ltf2");
        long disabled = tpl("ltp103", "ltf2", "B", "0", "0", true);
        // Another template of the same form ltf2 starts as the default.
        exec("update t_bas_printtplinfo set fisdefault = '1' where fid = ?", other);
        ListView view = open();
        view.selectRows(one);
        view.itemClick("tblsetdefault", null);
        assertEquals("设为默认模板成功。", last(view.getNotifications()));
        // Setting one as default clears the other, so exactly one of the two stays flagged.
        assertEquals(1, count("select count(*) from t_bas_printtplinfo where fid in (?, ?) and fisdefault = '1'", one, other));
        assertEquals(one, view.getSelectedRows().get(0).getPrimaryKeyValue());
        // A second set on a template that is already default only notifies.
        view.itemClick("tblsetdefault", null);
        assertEquals("已经为默认模板状态。", last(view.getNotifications()));
        view.itemClick("tblsetundefault", null);
        assertEquals(0, count("select count(*) from t_bas_printtplinfo where fid = ? and fisdefault = '1'", one));
        view.selectRows(disabled);
        view.itemClick("tblsetdefault", null);
        // A disabled template cannot become the default.
        assertEquals("当前模板为禁用状态，无法设置为默认模板。", last(view.getNotifications()));
    }

    @Test
    void disableIsLoggedAndTheUpgradeToolNarrowsTheList() {
        long upgraded = tpl("ltp111", "ltf1");
        ListView view = open();
        view.selectRows(upgraded);
        // Disable writes fenable 0 and logs an entry whose description holds the template number.
        view.itemClick("tbldisable", "disable");
        assertTrue(last(LogServiceHelper.getLogs()).get("description").toString().contains("LTP111"));
        assertEquals(1, count("select count(*) from t_bas_printtplinfo where fid = ? and fenable = '0'", upgraded));
        // The import setting opens the template type form.
        view.itemClick("importsetting", null);
        assertEquals("bos_printtpltype", shownForm(view).getFormId());
        view.doOperation("donothing_upgrade");
        assertEquals("bos_tpl_update_tool", shownForm(view).getFormId());
        // Closing the upgrade tool with newTplIds narrows the list to those templates, and the
        // narrowing still holds after a tree click.
        view.closeChild(Map.of("newTplIds", List.of("ltp111")));
        view.clickTreeNode("app_lta1");
        assertEquals(Set.of(upgraded), view.getRows().stream().map(r -> r.getPkValue()).collect(Collectors.toSet()));
    }

    @Test
    void oldTemplatesAreConvertedWhenShown() {
        // ltold31 has a bill form field and a number equal to template ltp31's number LTP31;
        // ltold32 has no bill form field.
        exec("insert into t_meta_formdesign (fid, fnumber, fmodeltype, fbizappid, fbasedatafield, fmodifierid) values"
                + " ('ltold31', 'LTP31', 'PrintModel', 'lta1', 'ltf1', '7'), ('ltold32', 'LTOLD32', 'PrintModel', 'lta1', null, '7')");
        tpl("ltp31", "ltf1");
        long converted = tpl("ltold31", "ltf1", "A", "0", "1", false);
        long kept = tpl("ltold32", "ltf1", "A", "0", "1", false);
        ListView view = open();
        DynamicObject meta = view.getRows().get(index(view, converted)).getDynamicObject("printtplid");
        // The clash is resolved by suffixing the converted number with (old).
        assertEquals("LTP31(old)", meta.getString("number"));
        // Conversion writes print meta for ltold31 with the form design's bill form, type A and
        // app.
        assertEquals(1, count("select count(*) from t_svc_printmeta where fid = 'ltold31' and fbillformid = 'ltf1' and ftype = 'A' and fbizappid = 'lta1'"));
        meta = view.getRows().get(index(view, kept)).getDynamicObject("printtplid");
        // With no bill form field, ltold32 is not converted and shows its raw id as number with
        // type A.
        assertEquals(List.of("ltold32", "A"), List.of(meta.getString("number"), meta.getString("type")));
    }
}
