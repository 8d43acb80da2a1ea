/*
 * Tests BosPrintBusinessServiceImpl against the database, the file services and the local print
 * engine. Helpers insert bare template rows, upload images, and create bill rows in t_prt_svc_bill
 * that start with print, operate and any counters of 2, 5 and 7. Print tests read the attachment
 * written for a task through PrtTaskResultServiceHelper and look for the lines the engine wrote.
 * One test swaps the BosPrintService registered in ServiceFactory, and one sets a domain url; both
 * restore the shared state in finally blocks so later tests see the local engine and no domain.
 */
package kd.bos.print.business.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.mservice.print.BosPrintService;
import kd.bos.mservice.print.LocalPrintService;
import kd.bos.mservice.print.param.PrintInfoParam;
import kd.bos.print.api.PrintParam;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.api.metedata.PrintMetadata;
import kd.bos.print.api.metedata.control.Paper;
import kd.bos.print.business.metedata.bean.TplResource;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;
import kd.bos.url.UrlService;

/**
 * The print business service: print resources, printing, preview, PDF url,
 * formula checks and print info on bills.
 */
class BosPrintBusinessServiceImplTest {

    /**
     * Used as the form id, as the prefix of the user's print setting key, and, with t_ in front,
     * as the bill table name.
     */
    private static final String BILL = "prt_svc_bill";

    private final BosPrintBusinessServiceImpl service = new BosPrintBusinessServiceImpl();

    /**
     * Inserts only fid and fnumber; the number is svc plus the new id, so each call gives a
     * distinct number.
     */
    private static String tpl(String table) {
        String id = DB.genStringId(table);
        DB.execute(DBRoute.basedata, "insert into " + table + "(fid,fnumber) values(?,?)", id, "svc" + id);
        return id;
    }

    /**
     * Each image gets a new generated file name; the upload returns the url that is then stored.
     */
    private static String image(byte[] bytes) {
        return FileServiceFactory.getImageFileService().upload("img/" + DB.genStringId("img") + ".png", bytes);
    }

    /**
     * Leaves powerScope unset, and the resource then reads back with scope "0".
     */
    private static Map<String, Object> param(String tplId, String url) {
        Map<String, Object> param = new HashMap<>();
        param.put("printtplid", tplId);
        param.put("fileName", "logo.png");
        param.put("url", url);
        return param;
    }

    /**
     * The table is created only when absent, so every call adds one row to the same table.
     */
    private static long bill() {
        DB.execute(DBRoute.basedata, "create table if not exists t_prt_svc_bill(fid bigint primary key, fbillno varchar(50), fprintcount int,"
                + " fopcount int, fanycount int, fprintuser bigint, fprinttime timestamp)");
        long id = DB.genLongId("t_prt_svc_bill");
        // The counters start at 2, 5 and 7, with no print user or time, so each later increment
        // can be read off directly.
        DB.execute(DBRoute.basedata, "insert into t_prt_svc_bill values(?,?,2,5,7,null,null)", id, "B" + id);
        return id;
    }

    private static List<Object> counts(long id) {
        // Returns the five columns in the order selected: print count, operate count, any count,
        // print user, print time.
        return DB.query(DBRoute.basedata, "select fprintcount,fopcount,fanycount,fprintuser,fprinttime from t_prt_svc_bill where fid=?",
                new Object[]{id}, rs -> {
                    rs.next();
                    List<Object> values = new ArrayList<>();
                    for (int i = 1; i <= 5; i++) {
                        values.add(rs.getObject(i));
                    }
                    return values;
                });
    }

    /**
     * Print output is read back as UTF-8 text so tests can search it for the settings the engine
     * wrote.
     */
    private static String file(String url) throws IOException {
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Each task prints one record as billForm and sets no template.
     */
    private static PrintTask task(String formId, Object pk) {
        PrintTask task = new PrintTask();
        task.setFormId(formId);
        task.setPkIds(List.of(pk));
        task.setPrintType("billForm");
        return task;
    }

    @Test
    void printResourcesAreSavedReadListedAndDeleted() {
        String tplId = tpl("t_svc_printmeta");
        String url = image(new byte[]{1, 2, 3});
        long rcId = service.saveFile(param(tplId, url));

        Map<String, Object> info = service.getFileInfo(rcId);
        assertEquals("logo.png", info.get("fileName"));
        // The type comes from the extension of fileName.
        assertEquals("png", info.get("fileType"));
        assertEquals("0", info.get("type"));
        // The size 3 is the number of bytes uploaded.
        assertEquals(3, info.get("fileSize"));
        assertEquals(url, info.get("url"));
        // A resource of an ordinary template keeps only its url; the bytes stay in the image file
        // service.
        assertNull(info.get("data"));
        // With no powerScope in the parameters the scope is "0".
        assertEquals("0", info.get("powerscope"));
        assertEquals(String.valueOf(RequestContext.get().getCurrUserId()), info.get("creatorid"));
        assertEquals(tplId, BosPrintBusinessServiceImpl.getFileListInfo(List.of(rcId)).get(0).getPrinttplid());

        // A library template keeps the bytes themselves.
        String lbrId = tpl("t_svc_printtpl");
        Map<String, Object> lbrParam = param(lbrId, image(new byte[]{4, 5}));
        lbrParam.put("powerScope", "1");
        long lbrRc = service.saveFile(lbrParam);
        TplResource lbrRes = BosPrintBusinessServiceImpl.getFileListInfo(List.of(lbrRc)).get(0);
        // The library resource holds the uploaded bytes and no url.
        assertArrayEquals(new byte[]{4, 5}, lbrRes.getData());
        assertNull(lbrRes.getUrl());
        assertEquals("1", lbrRes.getPowerscope());

        // Deleting gives back the removed row's fields; a second delete of the same id gives an
        // empty map.
        assertEquals(url, service.deleteFile(rcId).get("url"));
        assertTrue(service.getFileInfo(rcId).isEmpty());
        assertTrue(service.deleteFile(rcId).isEmpty());
    }

    @Test
    void saveFileRefusesMissingOrUnknownTemplateAndBadScope() {
        String url = image(new byte[]{1});
        // A blank template id is refused.
        assertThrows(KDBizException.class, () -> service.saveFile(param(" ", url)));
        KDBizException missing = assertThrows(KDBizException.class, () -> service.saveFile(param("nope" + url, url)));
        assertEquals("模板不存在，请检查。", missing.getMessage());
        Map<String, Object> bad = param(tpl("t_svc_printmeta"), url);
        // A scope of "9" is refused with the format message.
        bad.put("powerScope", "9");
        assertEquals("权限范围powerScope，不符合规范。", assertThrows(KDBizException.class, () -> service.saveFile(bad)).getMessage());
        // Without the check any template id is taken, with its url and the caller's id.
        Map<String, Object> free = param("nope" + url, url);
        free.put("rcId", DB.genLongId("t_svc_printresource"));
        // With the check off, the rcId passed in becomes the resource id and is returned.
        assertEquals(free.get("rcId"), service.saveFile(free, false));
        assertEquals(url, service.getFileInfo((Long) free.get("rcId")).get("url"));
    }

    @Test
    void saveTplResourcesReplacesTheTemplatesResourcesButKeepsOnesStoredElsewhere() {
        String tplId = tpl("t_svc_printmeta");
        long old = service.saveFile(param(tplId, image(new byte[]{1})));
        String otherTpl = tpl("t_svc_printmeta");
        long elsewhere = service.saveFile(param(otherTpl, image(new byte[]{2})));
        TplResource fresh = new TplResource();
        fresh.setRcId(DB.genLongId("t_svc_printresource"));
        fresh.setFilename("bg.jpg");
        fresh.setData(new byte[]{9});
        TplResource shared = new TplResource();
        shared.setRcId(elsewhere);

        // Resources not in the list are removed from the template; one in the list whose row
        // exists under another template keeps that row.
        service.saveTplResources(tplId, List.of(fresh, shared));

        assertTrue(service.getFileInfo(old).isEmpty());
        assertArrayEquals(new byte[]{9}, (byte[]) service.getFileInfo(fresh.getRcId()).get("data"));
        assertEquals(tplId, service.getFileInfo(fresh.getRcId()).get("printtplid"));
        assertEquals(otherTpl, service.getFileInfo(elsewhere).get("printtplid"));
        // Of the old and new ids only the new resource is still found.
        assertEquals(1, BosPrintBusinessServiceImpl.getFileListInfo(List.of(old, fresh.getRcId())).size());
    }

    @Test
    void doPrintAppliesTheUsersPrintSettingsAndDispatchesToTheEngine() throws IOException {
        // In the user's setting hSavePage is true and vSavePage is the text "yes", which the
        // output shows as horEconomize=true and verEconomize=false.
        UserConfigServiceHelper.setSetting(RequestContext.get().getCurrUserId(), BILL + "_printsetting",
                "{\"hSavePage\":true,\"vSavePage\":\"yes\",\"pageNumType\":\"byBill\",\"printerid\":\"p7\"}");
        PrintWork work = new PrintWork();
        // The job asks for vertical saving, yet the output shows verEconomize=false, so the user's
        // setting replaces the job flag here.
        work.setVerEconomizePaper(true);
        work.getTaskList().add(task(BILL, 11L));
        String taskId = service.doPrint(null, work);

        PrtTaskResult result = PrtTaskResultServiceHelper.getPrtResult(taskId);
        String content = file(result.getAttach().get(0).getFilePath());
        assertTrue(content.contains("form=prt_svc_bill template=null type=billForm records=[11]"), content);
        assertTrue(content.contains("horEconomize=true verEconomize=false economizeByBill=false pageNumType=byBill printer=p7"), content);
        // The attachment's source is "B".
        assertEquals("B", result.getAttach().get(0).getSource());

        // A printer chosen for the job wins over the user's.
        work.setPrinterId("p1");
        // The second run passes its own task id and a job printer, and the output names p1 instead
        // of the user's p7.
        assertTrue(file(PrtTaskResultServiceHelper.getPrtResult(service.doPrint("t" + taskId, work)).getAttach().get(0).getFilePath()).contains("printer=p1"));
        // Clearing the setting keeps it from reaching later tests that print the same form.
        UserConfigServiceHelper.setSetting(RequestContext.get().getCurrUserId(), BILL + "_printsetting", null);
    }

    @Test
    void doPrintPassesOnABusinessErrorAndHidesAnyOther() {
        PrintParam work = new PrintParam();
        work.add(task(BILL, 1L));
        try {
            // A KDBizException that is the cause of the engine's error is thrown again with its
            // own message.
            ServiceFactory.register(BosPrintService.class, (taskId, w) -> {
                throw new IllegalStateException(new KDBizException("打印机离线"));
            });
            assertEquals("打印机离线", assertThrows(KDBizException.class, () -> service.doPrint(null, work)).getMessage());
            // Any other error is reported with the general message, and its own text is not shown.
            ServiceFactory.register(BosPrintService.class, (taskId, w) -> {
                throw new IllegalStateException("disk full");
            });
            assertEquals("打印异常，请联系管理员查看日志。", assertThrows(KDBizException.class, () -> service.doPrint(null, work)).getMessage());
        } finally {
            // Puts the local engine back so later print tests still work.
            ServiceFactory.register(BosPrintService.class, new LocalPrintService());
        }
    }

    @Test
    void previewPrintsTheNewestRecordOfABillTemplate() throws IOException {
        bill();
        // Only the second, newer bill is expected in the preview.
        long newest = bill();
        PrintMetadata metadata = new PrintMetadata();
        metadata.setType("PrintTpl");
        metadata.setFormId(BILL);
        metadata.setKey("tplkey");
        Paper paper = new Paper();
        // The paper's horizonEconomize reaches the engine as horEconomize=true, while vertical
        // saving stays false.
        paper.put("horizonEconomize", true);
        metadata.setPaper(paper);

        String content = file(BosPrintBusinessServiceImpl.preview(metadata, "en_US"));
        assertTrue(content.contains("form=prt_svc_bill template=tplkey type=billForm records=[" + newest + "]"), content);
        assertTrue(content.contains("lang=en_US horEconomize=true verEconomize=false"), content);

        metadata.setType("LibraryTpl");
        // A library template previews as a dynamic print of record 0, not a bill record.
        assertTrue(file(BosPrintBusinessServiceImpl.preview(metadata, "zh_CN")).contains("type=dynamic records=[0]"));
    }

    @Test
    void createPdfUrlGivesTheDownloadUrlOfThePrintedFile() {
        UrlService.setDomainContextUrl("http://erp.test/ierp");
        try {
            String url = service.createPdfUrl(List.of(task(BILL, 3L)), "zh_CN");
            // Adding 7 skips the text taskId= and the task id is the part before &attachId=.
            String taskId = url.substring(url.indexOf("taskId=") + 7, url.indexOf("&attachId="));
            String attachId = PrtTaskResultServiceHelper.getPrtResult(taskId).getAttach().get(0).getAttachId();
            // The url is the domain context url, then api/print/download.do with the task and
            // attachment ids.
            assertEquals("http://erp.test/ierp/api/print/download.do?taskId=" + taskId + "&attachId=" + attachId, url);
        } finally {
            // Resetting the domain url keeps later tests from building urls on it.
            UrlService.setDomainContextUrl(null);
        }
    }

    @Test
    void validatePrintFormulaChecksTheFormulasAndTheDataSourceMix() {
        // The parenthesis inside the quoted "a(" is not counted, so both formulas pass.
        Map<String, Object> ok = BosPrintBusinessServiceImpl.validatePrintFormula(List.of("=sum(\"a(\")", "=now()"), "entry1", "2.0");
        assertEquals("success", ok.get("result"));
        assertEquals("校验成功", ok.get("msg"));
        // A bracket that does not match fails, and the message names the formula.
        Map<String, Object> bad = BosPrintBusinessServiceImpl.validatePrintFormula(List.of("=sum(a]"), "entry1", "2.0");
        assertEquals("fail", bad.get("result"));
        assertTrue(String.valueOf(bad.get("msg")).contains("=sum(a]"));
        // An unclosed quote fails; a blank formula passes.
        assertEquals("fail", BosPrintBusinessServiceImpl.validatePrintFormula(new ArrayList<>(List.of("=\"x"))).get("result"));
        assertEquals("success", BosPrintBusinessServiceImpl.validatePrintFormula(new ArrayList<>(List.of(" "))).get("result"));

        Map<String, Object> otherEntry = Map.of("dataSource", "entry2", "dsType", "Entry");
        String mixMsg = "不支持不同单据体的字段组合，请检查公式";
        // A field from entry2 used in entry1 fails with the mix message in both overloads.
        assertEquals(mixMsg, BosPrintBusinessServiceImpl.validatePrintFormula(List.of(otherEntry), "entry1").get("msg"));
        assertEquals(mixMsg, BosPrintBusinessServiceImpl.validatePrintFormula(List.of(otherEntry), "entry1", "2.0").get("msg"));
        // With no current entry there is nothing to mix with, so the same field passes.
        assertEquals("success", BosPrintBusinessServiceImpl.validatePrintFormula(List.of(otherEntry), null, "2.0").get("result"));
        Map<String, Object> header = Map.of("dataSource", "head", "dsType", "Bill");
        // A bill header field passes inside an entry.
        assertEquals("success", BosPrintBusinessServiceImpl.validatePrintFormula(List.of(header), "entry1").get("result"));
    }

    @Test
    void printInfoCountsPrintsAndRecordsPrinterAndTime() {
        long id = bill();
        PrintInfoParam param = new PrintInfoParam();
        param.setEntityTypeId(BILL);
        param.setPkIds(List.of(id));
        param.setRecordModel("PRINT");
        param.setUserId(-1);
        // For PRINT, user id -1 records the current user, and only the print counter moves: 2
        // becomes 3 while 5 and 7 stay.
        service.updatePrintInfo(param);
        List<Object> row = counts(id);
        assertEquals(List.of(3, 5, 7), row.subList(0, 3));
        assertEquals(RequestContext.get().getCurrUserId(), ((Number) row.get(3)).longValue());
        assertNotNull(row.get(4));

        // An operation counts on the OPERATE counter and the one without a record model, and records no printer.
        long other = bill();
        param.setPkIds(List.of(other));
        param.setRecordModel("OPERATE");
        param.setUserId(77);
        service.updatePrintInfo(param);
        // OPERATE with user 77 moves 5 to 6 and 7 to 8, leaves the print count at 2, and writes no
        // user or time.
        assertEquals(java.util.Arrays.asList(2, 6, 8, null, null), counts(other));

        // The PRINT count goes up by one on each listed bill: 3 becomes 4 and 2 becomes 3.
        service.updatePrintCountField(BILL, List.of(id, other), "PRINT");
        assertEquals(List.of(4, 5, 7), counts(id).subList(0, 3));
        assertEquals(List.of(3, 6, 8), counts(other).subList(0, 3));
        // OPERATE moves the first bill's operate and any counts from 5 and 7 to 6 and 8.
        service.updatePrintCountField(BILL, List.of(id), "OPERATE");
        assertEquals(List.of(4, 6, 8), counts(id).subList(0, 3));
    }
}
