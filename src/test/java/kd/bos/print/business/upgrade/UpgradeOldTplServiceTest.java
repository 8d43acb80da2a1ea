/*
 * Seeds old templates as form designs of model type PrintModel, each with one zh_CN name row. It
 * also seeds clashing and stale rows in t_svc_printmeta and two t_bas_printtplinfo rows. It then
 * runs the upgrade once and checks the result message and the rows it left behind. Every id and
 * number carries the generated suffix u, so a run does not collide with rows left by earlier runs.
 * The test finishes by deleting B's form design.
 */
package kd.bos.print.business.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * Old print templates (form designs of model type PrintModel) are copied into the template tables.
 */
class UpgradeOldTplServiceTest {

    /**
     * Old designs live in the meta route while the new template tables are read from basedata; isv
     * and modifier vary per template because the copied rows depend on them.
     */
    private static void oldTpl(String id, String number, String entityId, String isv, String modifier) {
        DB.execute(DBRoute.meta, "insert into t_meta_formdesign(fid,fnumber,fmodeltype,fentityid,fbizappid,fisv,fmodifierid,fcreatedate,fmodifydate)"
                + " values(?,?,'PrintModel',?,'app1',?,?,current_timestamp,current_timestamp)", id, number, entityId, isv, modifier);
        DB.execute(DBRoute.meta, "insert into t_meta_formdesign_l(fpkid,fid,flocaleid,fname) values(?,?,'zh_CN',?)",
                DB.genStringId("t_meta_formdesign_l"), id, "名称" + number);
    }

    /**
     * Returns the first row's columns as strings, with JDBC's 1-based indexes, or an empty list
     * when no row matches, so List.of() asserts that a row is gone.
     */
    private static List<String> row(String sql, Object... params) {
        return DB.query(DBRoute.basedata, sql, params, rs -> {
            List<String> values = new ArrayList<>();
            if (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    values.add(rs.getString(i));
                }
            }
            return values;
        });
    }

    @Test
    void upgradeCopiesOldTemplatesRenamesClashesAndReportsFailures() {
        String u = DB.genStringId("upg");
        String entityId = "E" + u;
        DB.execute(DBRoute.meta, "insert into t_meta_entitydesign(fid,fnumber) values(?,?)", entityId, "bill" + u);
        // A has isv KINGDEE and modifier 123, B has isv1 and a non-numeric modifier, and C has
        // neither.
        oldTpl("A" + u, "PA" + u, entityId, "KINGDEE", "123");
        oldTpl("B" + u, "PB" + u, entityId, "isv1", "someone");
        oldTpl("C" + u, "PC" + u, entityId, null, null);
        // A new template already uses B's number, and another already uses C's id.
        DB.execute(DBRoute.basedata, "insert into t_svc_printmeta(fid,fnumber,ftype) values(?,?,'B')", "N" + u, "PB" + u);
        DB.execute(DBRoute.basedata, "insert into t_svc_printmeta(fid,fnumber,ftype) values(?,?,'B')", "C" + u, "new" + u);
        // A stale copy from an earlier upgrade, and management rows.
        DB.execute(DBRoute.basedata, "insert into t_svc_printmeta(fid,fnumber,ftype) values(?,?,'A')", "S" + u, "stale" + u);
        DB.execute(DBRoute.basedata, "insert into t_svc_printmeta_l(fpkid,fid,flocaleid,fname) values(?,?,'zh_CN','x')", "SL" + u, "S" + u);
        // Two management rows of types C and B; afterwards the C row reads A and the B row is
        // unchanged.
        long infoId = DB.genLongId("t_bas_printtplinfo");
        DB.execute(DBRoute.basedata, "insert into t_bas_printtplinfo(fid,ftype) values(?,'C')", infoId);
        DB.execute(DBRoute.basedata, "insert into t_bas_printtplinfo(fid,ftype) values(?,'B')", infoId + 1);
        // The count covers every PrintModel design in the meta table, other tests' rows included,
        // because the message reports the total over the whole table.
        int total = DB.query(DBRoute.meta, "select count(*) from t_meta_formdesign where fmodeltype='PrintModel'", rs -> rs.next() ? rs.getInt(1) : 0);

        UpgradeResult result = new UpgradeOldTplService().afterExecuteSqlWithResult("1", "1", "sys", "upgrade.sql");

        // A run with failed templates still reports success, but with level "warning" and a
        // message starting with the total.
        assertTrue(result.isSuccess());
        assertEquals("warning", result.getEl());
        assertTrue(result.getErrorInfo().startsWith("模版迁移完成,总计(" + total + "),失败（"), result.getErrorInfo());
        // C's id is taken: the "(old)" retry fails too, and the message names the template's id and number.
        assertTrue(result.getErrorInfo().contains("内码【C" + u + "】,编号【PC" + u + "(old)】模版迁移失败"), result.getErrorInfo());
        // A keeps its number and gets the entity's number as bill form id, with creator and
        // modifier both 123. It gets ftpltype 1 (isv KINGDEE), ftype A, status B, enabled 1 and
        // version 1.
        assertEquals(List.of("PA" + u, "bill" + u, "123", "123", "app1", "1", "A", "B", "1", "1"),
                row("select fnumber,fbillformid,fcreatorid,fmodifierid,fbizappid,ftpltype,ftype,fstatus,fenable,fversion from t_svc_printmeta where fid=?", "A" + u));
        assertEquals(List.of("zh_CN", "名称PA" + u), row("select flocaleid,fname from t_svc_printmeta_l where fid=?", "A" + u));
        // B's number clashed with N, so it gains "(old)". Its creator is 0, as its modifier is no
        // numeric id, and its ftpltype is 0 for a non-KINGDEE isv.
        assertEquals(List.of("PB" + u + "(old)", "0", "0"), row("select fnumber,fcreatorid,ftpltype from t_svc_printmeta where fid=?", "B" + u));
        // The row that already held C's id keeps its own number and type.
        assertEquals(List.of("new" + u, "B"), row("select fnumber,ftype from t_svc_printmeta where fid=?", "C" + u));
        assertEquals(List.of(), row("select fid from t_svc_printmeta where fid=?", "S" + u));
        assertEquals(List.of(), row("select fid from t_svc_printmeta_l where fid=?", "S" + u));
        assertEquals(List.of("A"), row("select ftype from t_bas_printtplinfo where fid=?", infoId));
        assertEquals(List.of("B"), row("select ftype from t_bas_printtplinfo where fid=?", infoId + 1));
        // Asserts that no language row was written for C, whose copy failed.
        assertNull(DB.query(DBRoute.basedata, "select fname from t_svc_printmeta_l where fid=?", new Object[]{"C" + u},
                rs -> rs.next() ? rs.getString(1) : null), "the failed template's language rows are rolled back");
        // B's modifier is no user id: other tests list every form, as the F7 of an entity field does.
        DB.execute(DBRoute.meta, "delete from t_meta_formdesign where fid = ?", "B" + u);
    }
}
