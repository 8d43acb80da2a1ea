/*
 * Tests the font list bos_prt_font under one tenant set on the request context before all tests.
 * Fonts are inserted straight into t_svc_prtfont with a number, source, tenant and bill status,
 * and the tests check which rows the list shows, the status that submit writes, the local memory
 * caches that submit clears, the operation log, how one error differs from several, and that
 * delete also removes the t_svc_printresource rows whose fprinttplid is the font id.
 */
package kd.bos.print.business.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.log.LogServiceHelper;

/** The font list (bos_prt_font, PrtFontListPlugin). */
class PrtFontListTest {

    private static final String TENANT = "fonttenant";

    @BeforeAll
    static void tenant() {
        // The list is expected to show only fonts whose ftenantid matches this tenant.
        RequestContext.get().setTenantId(TENANT);
    }

    /**
     * Name and alias derive from the number, so F1A gives name_F1A and alias_F1A, which the cache
     * key and log description below rely on.
     */
    private static long font(String number, String source, String tenant, String status) {
        long id = DB.genLongId("t_svc_prtfont");
        DB.execute(DBRoute.basedata, "insert into t_svc_prtfont (fid, fnumber, fname, falias, fsource, ftenantid, fbillstatus) values (?, ?, ?, ?, ?, ?, ?)",
                id, number, "name_" + number, "alias_" + number, source, tenant, status);
        return id;
    }

    private static ListView open() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_prt_font");
        return (ListView) FormHost.open(p);
    }

    private static String status(long id) {
        // Null when the row no longer exists, which the delete test uses.
        return DB.query(DBRoute.basedata, "select fbillstatus from t_svc_prtfont where fid = ?", new Object[]{id}, rs -> rs.next() ? rs.getString(1) : null);
    }

    private static LocalMemoryCache cache(String type) {
        // The get-or-create lookup by account id and cache type lets a test seed entries before
        // submit and read them afterwards.
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), type, new CacheConfigInfo());
    }

    @Test
    void newShowsDisclaimerAndSubmitClearsCachesAndLogs() {
        long own = font("F1A", "2", TENANT, "A");
        long platform = font("F1B", "1", TENANT, "A");
        long other = font("F1C", "2", "another", "A");
        ListView view = open();
        // Only the own font is listed: source 1 and another tenant's font are both left out.
        assertEquals(List.of(own), view.getRows().stream().map(r -> r.getPkValue()).filter(List.of(own, platform, other)::contains).collect(Collectors.toList()));

        // New first shows the disclaimer form with type new.
        view.doOperation("new");
        FormShowParameter duty = view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("bos_dutystate", duty.getFormId());
        assertEquals("new", duty.getCustomParam("type"));

        // One entry is keyed by tenant, the other by font name, name_F1A for font F1A.
        cache("FontCacheGroup").put(TENANT, "fonts");
        cache("KDFontCache").put("name_F1A", "font");
        view.selectRows(own);
        OperationResult result = view.invokeOperation("submit");
        assertTrue(result.isSuccess());
        // Submit moves the bill status from A to B.
        assertEquals("B", status(own));
        assertNull(cache("FontCacheGroup").get(TENANT));
        assertNull(cache("KDFontCache").get("name_F1A"));
        Map<String, Object> log = LogServiceHelper.getLogs().get(LogServiceHelper.getLogs().size() - 1);
        assertEquals("submit", log.get("opKey"));
        assertEquals("提交", log.get("opName"));
        // The log description is the font alias, not its number.
        assertEquals("alias_F1A", log.get("description"));
    }

    @Test
    void oneErrorIsATipSeveralOpenTheSummary() {
        long a = font("F2A", "2", TENANT, "B");
        long b = font("F2B", "2", TENANT, "B");
        long c = font("F2C", "2", TENANT, "A");
        ListView view = open();
        view.selectRows(a, c);
        OperationResult result = view.invokeOperation("submit");
        // A single failing font gives a notification prefixed with its number rather than a
        // message box.
        assertFalse(result.isShowMessage());
        assertEquals("F2A:数据已提交，不能重复提交。", view.getNotifications().get(view.getNotifications().size() - 1));

        // With two failures the summary form opens, listing each font's error by number.
        view.selectRows(a, b);
        view.invokeOperation("submit");
        FormShowParameter summary = view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("bos_operationresult", summary.getFormId());
        assertEquals("共2张单据，其中成功0张，失败2张。", summary.getCustomParam("title"));
        assertEquals(List.of("F2A:数据已提交，不能重复提交。", "F2B:数据已提交，不能重复提交。"), summary.getCustomParam("errorMsg"));
    }

    @Test
    void deleteRemovesTheFontsResources() {
        long id = font("F3A", "2", TENANT, "A");
        long rc = DB.genLongId("t_svc_printresource");
        DB.execute(DBRoute.basedata, "insert into t_svc_printresource (fid, filename, fprinttplid) values (?, ?, ?)", rc, "f.ttf", String.valueOf(id));
        ListView view = open();
        view.selectRows(id);
        // After delete both the font row and its resource row are gone.
        view.doOperation("delete");
        assertNull(status(id));
        assertEquals(0, (int) DB.query(DBRoute.basedata, "select count(*) from t_svc_printresource where fid = ?", new Object[]{rc}, rs -> rs.next() ? rs.getInt(1) : -1));
    }
}
