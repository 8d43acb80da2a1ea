package kd.bos.print.business.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.FormHost;
import kd.bos.isv.ISVService;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.log.LogServiceHelper;

/** L1-L11: the print template management list (bos_manageprinttpl, ManagePrintTplListPlugin). */
class ManagePrintTplListTest {

    private static void exec(String sql, Object... params) {
        DB.execute(DBRoute.basedata, sql, params);
    }

    private static void named(String table, String id, String name) {
        exec("insert into " + table + "_l (fpkid, fid, flocaleid, fname) values (?, ?, 'zh_CN', ?)", id + "_l", id, name);
    }

    @BeforeAll
    static void tree() {
        exec("insert into t_meta_bizcloud (fid, fnumber, fsequence) values ('ltc1', 'ltc1', 1), ('ltc2', 'ltc2', 2)");
        named("t_meta_bizcloud", "ltc1", "列表测试云");
        named("t_meta_bizcloud", "ltc2", "空云");
        exec("insert into t_meta_bizapp (fid, fnumber, fbizcloudid, fsequence, fvisible, fmasterid) values"
                + " ('lta1', 'lta1', 'ltc1', 1, '1', null), ('lta2', 'lta2', 'ltc1', 2, '1', null), ('lta1x', 'lta1x', 'ltc1', 3, '1', 'lta1')");
        named("t_meta_bizapp", "lta1", "打印应用甲");
        named("t_meta_bizapp", "lta2", "打印应用乙");
        named("t_meta_bizapp", "lta1x", "打印应用甲扩展");
        exec("insert into t_meta_formdesign (fid, fnumber, fmodeltype, fbizappid) values"
                + " ('ltf1', 'ltf1', 'BillFormModel', 'lta1'), ('ltf2', 'ltf2', 'BillFormModel', 'lta2'), ('ltf3', 'ltf3', 'BillFormModel', 'lta1x')");
    }

    /** A template (unless number is null) and its management row; returns the row id. */
    private static long tpl(String tplId, String number, String form, String type, String tplType, String enable) {
        if (number != null) {
            exec("insert into t_svc_printmeta (fid, fmasterid, fnumber, fbillformid, ftype, ftpltype, fenable, fstatus) values (?, ?, ?, ?, ?, ?, '1', 'C')",
                    tplId, tplId, number, form, type, tplType);
        }
        long id = DB.genLongId("t_bas_printtplinfo");
        exec("insert into t_bas_printtplinfo (fid, fprinttplid, fbillformid, ftype, fenable, fisdefault) values (?, ?, ?, ?, ?, '0')",
                id, tplId, form, type, enable);
        return id;
    }

    private static ListView open() {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_manageprinttpl");
        return (ListView) FormHost.open(p);
    }

    private static Set<Object> rows(ListView view) {
        return view.getRows().stream().map(r -> r.getPkValue()).collect(Collectors.toSet());
    }

    private static FormShowParameter lastShown(ListView view) {
        return view.getShownForms().get(view.getShownForms().size() - 1);
    }

    private static <T> T last(List<T> items) {
        return items.get(items.size() - 1);
    }

    @Test
    void openShowsTheCloudAppTreeAndLimitsBizTypes() {
        long row = tpl("ltp1", "LT_P1", "ltf1", "B", "0", "1");
        ListView view = open();
        assertEquals(false, view.getVisibleStates().get("btnnew"));
        assertEquals(false, view.getEnableStates().get("btndel"));
        TreeNode cloud = view.getTreeModel().getRoot().getTreeNode("cloud_ltc1");
        assertEquals(List.of("app_lta1", "app_lta2"), cloud.getChildren().stream().map(TreeNode::getId).collect(Collectors.toList()));
        assertEquals("cloud_ltc1", cloud.getChildren().get(0).getParentid());
        assertEquals(null, view.getTreeModel().getRoot().getTreeNode("cloud_ltc2"));
        assertTrue(rows(view).contains(row));
        ComboProp bizType = (ComboProp) ((RefEntityType) ((BasedataProp) view.getListEntityType().getProperty("printtplid")).getComplexType()).getProperty("biztype");
        assertEquals(List.of("0", "1"), bizType.getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toList()));
        assertEquals("bos_clientguide_tips", view.getShownForms().get(0).getFormId());
    }

    @Test
    void treeClickAndSearchFilterTheList() {
        long r1 = tpl("ltp21", "LT_P21", "ltf1", "B", "0", "1");
        long r2 = tpl("ltp22", "LT_P22", "ltf2", "B", "0", "1");
        long r3 = tpl("ltp23", "LT_P23", "ltf3", "B", "0", "1");
        ListView view = open();
        view.clickTreeNode("app_lta1");
        assertTrue(rows(view).containsAll(List.of(r1, r3)));
        assertFalse(rows(view).contains(r2));
        view.clickTreeNode("cloud_ltc1");
        assertTrue(rows(view).containsAll(List.of(r1, r2, r3)));
        view.clickTreeNode("ltf2");
        assertEquals(Set.of(r2), rows(view));

        view.searchTree("打印应用乙");
        assertEquals("app_lta2", view.getTreeModel().getCurrentNodeId());
        assertTrue(view.getTreeListView().getTreeView().getExpandedNodeIds().contains("cloud_ltc1"));
        assertEquals("app_lta2", view.getTreeListView().getTreeView().getFocusNodeId());
        assertEquals(Set.of(r2), rows(view).stream().filter(Set.of(r1, r2, r3)::contains).collect(Collectors.toSet()));
        assertNotNull(view.getPageCache().get(view.getPageId() + "_matchNodes"));
    }

    private static int index(ListView view, long pk) {
        for (int i = 0; i < view.getRows().size(); i++) {
            if (view.getRows().get(i).getPkValue().equals(pk)) {
                return i;
            }
        }
        return -1;
    }

    /** An old template: form metadata of model type PrintModel, its print meta of type A, its app relation. */
    private static long oldTpl(String id, boolean related) {
        exec("insert into t_meta_formdesign (fid, fnumber, fmodeltype, fbizappid) values (?, ?, 'PrintModel', 'lta1')", id, id.toUpperCase());
        if (related) {
            exec("insert into t_meta_bizunitrelform (fid, fformid, fbizappid, fbizunitid) values (?, ?, 'lta1', 'ltu1')", id + "r", id);
        }
        return tpl(id, id.toUpperCase(), "ltf1", "A", "0", "1");
    }

    @Test
    void linkOpensTheNewOrTheOldDesigner() {
        long b = tpl("ltp41", "LT_P41", "ltf1", "B", "0", "1");
        long a = oldTpl("ltold41", true);
        long lost = oldTpl("ltold42", false);
        ListView view = open();
        view.hyperLinkClick("printtplid.number", index(view, b));
        assertEquals("ide_printdesigner", lastShown(view).getFormId());
        assertEquals("ltp41", lastShown(view).getCustomParam("id"));
        assertEquals("PrintTpl", lastShown(view).getCustomParam("tplType"));
        view.hyperLinkClick("printtplid.number", index(view, a));
        assertEquals("ide_formdesigner", lastShown(view).getFormId());
        assertEquals(Map.of("id", "ltold41", "number", "LTOLD41", "bizappid", "lta1"), lastShown(view).getCustomParams());
        assertEquals("PrintModel", lastShown(view).getClientParam("modeltype"));
        view.hyperLinkClick("printtplid.number", index(view, lost));
        assertEquals("关联的单据不存在或已被删除。", last(view.getNotifications()));
    }

    @Test
    void newAndCopyOpenTheDesignerOnTheResult() {
        long b = tpl("ltp51", "LT_P51", "ltf1", "B", "0", "1");
        long a = oldTpl("ltold51", true);
        ListView view = open();
        view.clickTreeNode("app_lta1");
        view.doOperation("donothing_new");
        assertEquals("bos_newtpl_guide", lastShown(view).getFormId());
        assertEquals("lta1", lastShown(view).getCustomParam("currentNodeId"));
        view.closeChild(Map.of("tplId", "ltp51", "printV", "B"));
        assertEquals("ltp51", lastShown(view).getCustomParam("id"));

        view.selectRows(b, a);
        view.doOperation("donothing_copy");
        assertEquals("不支持批量复制，请重新选择数据。", last(view.getNotifications()));
        view.selectRows(b);
        view.doOperation("donothing_copy");
        assertEquals("bos_copyprinttpl", lastShown(view).getFormId());
        assertEquals("ltp51", lastShown(view).getCustomParam("oriTplId"));
        view.closeChild(Map.of("tplId", "ltp5copy", "printV", "B"));
        assertEquals("ide_printdesigner", lastShown(view).getFormId());
        assertEquals("ltp5copy", lastShown(view).getCustomParam("id"));

        view.selectRows(a);
        view.doOperation("donothing_copy");
        assertTrue(last(view.getMessages()).contains("未注册开发商"));
        ISVService.setISVInfo("ltisv", "ltisv");
        view.doOperation("donothing_copy");
        ISVService.setISVInfo(null, null);
        assertEquals("bos_devp_copyprinttpl", lastShown(view).getFormId());
        assertEquals("ltu1", lastShown(view).getCustomParam("bizunitid"));
        assertEquals("LTOLD51", lastShown(view).getCustomParam("number"));
    }

    @Test
    void importRefreshesTheList() {
        ListView view = open();
        view.doOperation("donothing_import");
        assertEquals("bos_import_printtpl", lastShown(view).getFormId());
        assertEquals("PrintTpl", lastShown(view).getCustomParam("TplType"));
        long added = tpl("ltp71", "LT_P71", "ltf2", "B", "0", "1");
        view.closeChild(null);
        assertTrue(rows(view).contains(added));
    }

    @Test
    void exportZipsOnlyCustomNewTemplates() {
        long b = tpl("ltp81", "LT_P81", "ltf1", "B", "0", "1");
        long preset = tpl("ltp82", "LT_P82", "ltf1", "B", "1", "1");
        long a = oldTpl("ltold81", true);
        ListView view = open();
        view.selectRows(b, a);
        view.doOperation("donothing_export");
        assertEquals("旧模板不支持导出。", last(view.getNotifications()));
        view.selectRows(b, preset);
        view.doOperation("donothing_export");
        assertEquals("系统预置模板不支持导出：LT_P82。", last(view.getNotifications()));
        view.selectRows(b);
        view.doOperation("donothing_export");
        assertEquals(1, view.getDownloads().size());
        assertEquals("LT_P81", last(LogServiceHelper.getLogs()).get("description").toString().replaceAll(".*(LT_P81).*", "$1"));
    }

    @Test
    void deleteAfterConfirmListsWhatWasKept() {
        long custom = tpl("ltp91", "LT_P91", "ltf1", "B", "0", "1");
        long preset = tpl("ltp92", "LT_P92", "ltf1", "B", "1", "1");
        long unusual = tpl("ltp93", null, "ltf1", "B", "0", "1");
        ListView view = open();
        view.doOperation("donothing_delete");
        assertEquals("请选择需要删除的模板。", last(view.getNotifications()));
        view.selectRows(custom, preset, unusual);
        view.doOperation("donothing_delete");
        view.answerConfirm("deleteTpls", MessageBoxResult.Yes);
        assertEquals(Set.of(preset), rows(view).stream().filter(Set.of(custom, preset, unusual)::contains).collect(Collectors.toSet()));
        assertEquals(0, count("select count(*) from t_svc_printmeta where fid = 'ltp91'"));
        assertEquals("共3张单据，删除成功2张，失败1张。", lastShown(view).getCustomParam("title"));
        assertEquals("系统预置模板不支持删除：\nLT_P92", lastShown(view).getCustomParam("errorMsg"));
    }

    private static int count(String sql, Object... params) {
        return DB.query(DBRoute.basedata, sql, params, rs -> rs.next() ? rs.getInt(1) : -1);
    }

    @Test
    void setAndUnsetTheDefaultTemplateOfAForm() {
        long one = tpl("ltp101", "LT_P101", "ltf2", "B", "0", "1");
        long other = tpl("ltp102", "LT_P102", "ltf2", "B", "0", "1");
        long disabled = tpl("ltp103", "LT_P103", "ltf2", "B", "0", "0");
        exec("update t_bas_printtplinfo set fisdefault = '1' where fid = ?", other);
        ListView view = open();
        view.selectRows(one);
        view.itemClick("tblsetdefault", null);
        assertEquals("设为默认模板成功。", last(view.getNotifications()));
        assertEquals(1, count("select count(*) from t_bas_printtplinfo where fid in (?, ?) and fisdefault = '1'", one, other));
        assertEquals(one, view.getSelectedRows().get(0).getPrimaryKeyValue());
        view.itemClick("tblsetdefault", null);
        assertEquals("已经为默认模板状态。", last(view.getNotifications()));
        view.itemClick("tblsetundefault", null);
        assertEquals(0, count("select count(*) from t_bas_printtplinfo where fid = ? and fisdefault = '1'", one));
        view.selectRows(disabled);
        view.itemClick("tblsetdefault", null);
        assertEquals("当前模板为禁用状态，无法设置为默认模板。", last(view.getNotifications()));
    }

    @Test
    void disableIsLoggedAndTheUpgradeToolNarrowsTheList() {
        long upgraded = tpl("ltp111", "LT_P111", "ltf1", "B", "0", "1");
        long other = tpl("ltp112", "LT_P112", "ltf1", "B", "0", "1");
        ListView view = open();
        view.selectRows(upgraded);
        view.itemClick("tbldisable", null);
        assertTrue(last(LogServiceHelper.getLogs()).get("description").toString().contains("LT_P111"));
        view.itemClick("importsetting", null);
        assertEquals("bos_printtpltype", lastShown(view).getFormId());
        view.doOperation("donothing_upgrade");
        assertEquals("bos_tpl_update_tool", lastShown(view).getFormId());
        view.closeChild(Map.of("newTplIds", List.of("ltp111")));
        assertEquals(Set.of(upgraded), rows(view));
        view.clickTreeNode("app_lta1");
        assertEquals(Set.of(upgraded), rows(view));
        assertTrue(rows(view).size() == 1 && !rows(view).contains(other));
    }
}
