/*
 * Tests round trips of print templates through zip files, the deploy of template files, and the
 * import dialog and list export forms. newTpl stores a template with Chinese and English names and
 * one image resource. export runs PrintTplImpExp.doExport and reads the zip it leaves in the temp
 * file cache into a name-sorted map of entry bytes. Tests edit that map, rebuild a zip with zip
 * and pass it to doImport, then check the stored rows through query and SERVICE. All database work
 * goes through DBRoute.basedata, and each test makes its own template numbers so the tests do not
 * clash.
 */
package kd.bos.print.business.migrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.JAXBContext;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;
import kd.bos.mvc.list.ListView;
import kd.bos.mservice.print.param.PrintDeployFile;
import kd.bos.print.api.metedata.LocaleValue;
import kd.bos.print.business.metedata.bean.DesignMetadata;
import kd.bos.print.business.metedata.bean.LibraryMetaLangXml;
import kd.bos.print.business.metedata.bean.LibraryMetaXml;
import kd.bos.print.business.metedata.bean.PrintMetaLangXml;
import kd.bos.print.business.metedata.bean.PrintTplMetaXml;
import kd.bos.print.business.metedata.bean.SvcResourceXml;
import kd.bos.print.business.metedata.service.LibraryTplService;
import kd.bos.print.business.metedata.service.PrintTplService;
import kd.bos.print.business.metedata.service.TplFileUtil;
import kd.bos.print.business.metedata.service.migrate.PrintTplImpExp;
import kd.bos.print.business.service.BosPrintBusinessServiceImpl;

/**
 * Export and import of template zips, and the deploy of template files.
 */
class ImpExpTest {

    /**
     * One instance shared by newTpl and every test; it is used here only to save and read design
     * metadata.
     */
    private static final PrintTplService SERVICE = new PrintTplService();

    /** A print template named 发货单/Delivery showing one stored image; returns its id. */
    static String newTpl(String number) {
        // The one string id serves as template id, master id and paper id, while rcId links the
        // image control's bindField to the resource row saved at the end.
        String id = DB.genStringId("t_svc_printmeta");
        long rcId = DB.genLongId("t_svc_printresource");
        LocaleValue<String> name = new LocaleValue<>();
        name.put("zh_CN", "发货单");
        name.put("en_US", "Delivery");
        // The bindField holds the resource id as text, so the template data points at the resource
        // that saveFile stores under the same rcId.
        Map<String, Object> image = map("id", "img" + id, "type", "Image", "bindField", String.valueOf(rcId), "dataSource", "");
        Map<String, Object> data = map("id", id, "key", number, "name", name, "type", "PrintTpl", "formId", "bos_user",
                "paper", map("id", id, "key", number, "name", name, "type", "Paper"), "pages", List.of(List.of(image)));
        DesignMetadata meta = new DesignMetadata();
        meta.setId(id);
        meta.setMasterid(id);
        meta.setNumber(number);
        meta.setName("发货单");
        meta.setlName(name);
        meta.setFormId("bos_user");
        meta.setType("B");
        meta.setData(JSON.toJSONString(data));
        // Version 1000 is what export writes; importSkipsUnchangedAndUpdatesChanged shows that an
        // equal stored version is skipped and a different one is overwritten.
        meta.setModifyVersion(1000L);
        meta.setCreatetime(new Date());
        // getDesignMetaL builds the language rows from the LocaleValue name, so zh_CN and en_US
        // rows exist before any export.
        SERVICE.save(meta, SERVICE.getDesignMetaL(meta, null));
        String url = "/print/" + number + ".png";
        // The bytes are uploaded first so the resource url saved next points at a real file.
        FileServiceFactory.getImageFileService().upload(url, new byte[]{1, 2, 3});
        // Passing rcId makes the stored resource id equal the bindField set in the template data.
        new BosPrintBusinessServiceImpl().saveFile(map("printtplid", id, "fileName", "logo.png", "url", url, "rcId", rcId));
        return id;
    }

    /**
     * Reads alternating key and value arguments into an insertion-ordered map; an odd count throws
     * ArrayIndexOutOfBoundsException, a non-String key throws ClassCastException, and a repeated
     * key keeps its last value.
     */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    /**
     * A TreeMap sorts entry names, which lets tests compare the key set with a fixed sorted list;
     * for a repeated name the later entry wins.
     */
    static Map<String, byte[]> unzip(InputStream in) throws Exception {
        Map<String, byte[]> entries = new TreeMap<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // readAllBytes stops at the end of the current entry, not the end of the whole
                // stream.
                entries.put(e.getName(), zip.readAllBytes());
            }
        }
        return entries;
    }

    /**
     * Entries are written in the map's iteration order, which is sorted when a TreeMap is passed.
     */
    static InputStream zip(Map<String, byte[]> entries) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the ZipOutputStream writes the zip's central directory; reading
        // out.toByteArray() before the close would give an incomplete archive.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
            }
        }
        return new ByteArrayInputStream(out.toByteArray());
    }

    /**
     * Exports one template; doExport returns a temp cache url, and the zip it names is unpacked at
     * once.
     */
    static Map<String, byte[]> export(String id) throws Exception {
        String url = new PrintTplImpExp().doExport(List.of(id), 5000);
        return unzip(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url));
    }

    /**
     * The JAXB context is built from the bean's runtime class, so any bean type passed here is
     * marshalled as itself.
     */
    static String xml(Object bean) throws Exception {
        StringWriter writer = new StringWriter();
        JAXBContext.newInstance(bean.getClass()).createMarshaller().marshal(bean, writer);
        return writer.toString();
    }

    /**
     * Gives the first column of the first row as text, or null when the query finds no row.
     */
    static String query(String sql, Object... params) {
        return DB.query(DBRoute.basedata, sql, params, rs -> rs.next() ? rs.getString(1) : null);
    }

    /**
     * Resource rows are keyed by fprinttplid, the meta and language tables by fid; table names
     * come only from this fixed array.
     */
    static void delete(String id) {
        for (String table : new String[]{"t_svc_printmeta", "t_svc_printmeta_l", "t_svc_printresource"}) {
            DB.execute(DBRoute.basedata, "delete from " + table + " where " + (table.endsWith("resource") ? "fprinttplid" : "fid") + " = ?", id);
        }
    }

    @Test
    void exportWritesTemplateWithResourcesAndLanguageFiles() throws Exception {
        // newTpl gives names in two locales, so the export holds the .prt template plus one .prtx
        // file per locale, sorted by name.
        String id = newTpl("impexp_e1");
        Map<String, byte[]> entries = export(id);
        assertEquals(List.of("printtpl/impexp_e1.prt", "printtpl/impexp_e1_en_US.prtx", "printtpl/impexp_e1_zh_CN.prtx"),
                new ArrayList<>(entries.keySet()));
        PrintTplMetaXml tpl = (PrintTplMetaXml) JAXBContext.newInstance(PrintTplMetaXml.class).createUnmarshaller()
                .unmarshal(new ByteArrayInputStream(entries.get("printtpl/impexp_e1.prt")));
        assertEquals(id, tpl.getId());
        // The resource inside the template file keeps the url newTpl uploaded to,
        // /print/impexp_e1.png.
        assertEquals("/print/impexp_e1.png", tpl.getResources().get(0).getUrl());

        // Entry names start at the zipped folder's own name, also under a parent named like it.
        Path dir = Files.createDirectories(Files.createTempDirectory("printtpl").resolve("printtpl"));
        Files.write(dir.resolve("a.prt"), new byte[]{1});
        // zipFiles returns the path of the written zip, which is read back through unzip.
        assertEquals(Set.of("printtpl/a.prt"), unzip(Files.newInputStream(Paths.get(TplFileUtil.zipFiles("a.zip", dir.toString())))).keySet());
    }

    /** A zip of a template with its language files, one without them (.prt alone) and one as .xml. */
    @Test
    void importRestoresTemplateWithResourcesAndLanguages() throws Exception {
        String id = newTpl("impexp_e2");
        String bare = newTpl("impexp_e2b");
        String asXml = newTpl("impexp_e2c");
        // The copy is a mutable TreeMap, so the two extra entries can be added and are written in
        // sorted order.
        Map<String, byte[]> entries = new TreeMap<>(export(id));
        // Only the .prt of the second template is taken, with no .prtx language files.
        entries.put("printtpl/impexp_e2b.prt", export(bare).get("printtpl/impexp_e2b.prt"));
        // The third template's .prt bytes go in under an .xml name.
        entries.put("printtpl/impexp_e2c.xml", export(asXml).get("printtpl/impexp_e2c.prt"));
        // Removing all three templates makes the import create them again rather than compare them
        // with stored rows.
        for (String tplId : new String[]{id, bare, asXml}) {
            delete(tplId);
        }
        Map<String, Object> result = new PrintTplImpExp().doImport(zip(entries));
        // The zip has five entries but count is 3: the two .prtx language files are not counted,
        // leaving three template files, and all three succeed.
        assertEquals(3, result.get("count"));
        assertEquals(3, result.get("success"));
        assertEquals("Delivery", SERVICE.getDesignMeta(id).getlName().get("en_US"));
        // The resource row of the imported template is written again under its template id.
        assertEquals(id, query("select fprinttplid from t_svc_printresource where fprinttplid = ?", id));
        // Without language files the names come from the template data.
        assertEquals("Delivery", SERVICE.getDesignMeta(bare).getlName().get("en_US"));
        // The template imported from .xml still gets its zh_CN name row.
        assertEquals("发货单", query("select fname from t_svc_printmeta_l where fid = ? and flocaleid = ?", asXml, "zh_CN"));
    }

    @Test
    void importSkipsUnchangedAndUpdatesChanged() throws Exception {
        String id = newTpl("impexp_upd");
        // The zip is taken before the edit, so it keeps the name 发货单 and version 1000.
        Map<String, byte[]> entries = export(id);
        DB.execute(DBRoute.basedata, "update t_svc_printmeta set fname = 'edited' where fid = ?", id);
        // Stored and zipped versions are both 1000, so the import leaves the edited name in place.
        new PrintTplImpExp().doImport(zip(entries));
        assertEquals("edited", SERVICE.getDesignMeta(id).getName());

        // With the stored version at 2000 the versions differ, and the next import writes back the
        // zipped name.
        DB.execute(DBRoute.basedata, "update t_svc_printmeta set fmodify_v = '2000' where fid = ?", id);
        new PrintTplImpExp().doImport(zip(entries));
        assertEquals("发货单", SERVICE.getDesignMeta(id).getName());
    }

    @Test
    void deployPrintFileSavesTemplatesAndLanguageFilesOfBothKinds() throws Exception {
        // Four beans are deployed: a template, its language file, a library template and its
        // language file, each named by its bean class.
        PrintTplMetaXml tpl = new PrintTplMetaXml();
        String id = DB.genStringId("t_svc_printmeta");
        tpl.setId(id);
        tpl.setNumber("impexp_s6");
        tpl.setName("发货单");
        tpl.setData("{\"key\":\"impexp_s6\",\"paper\":{\"key\":\"impexp_s6\"},\"pages\":[[]]}");
        PrintMetaLangXml lang = new PrintMetaLangXml();
        lang.setId(id);
        lang.setLocalId("en_US");
        lang.setName("Delivery");
        LibraryMetaXml lib = new LibraryMetaXml();
        // Library ids come from t_svc_printtpl, a separate table from ordinary templates.
        String libId = DB.genStringId("t_svc_printtpl");
        lib.setId(libId);
        lib.setNumber("impexp_s6_lbr");
        lib.setData(tpl.getData());
        LibraryMetaLangXml libLang = new LibraryMetaLangXml();
        libLang.setId(libId);
        libLang.setLocalId("en_US");
        libLang.setName("Library");
        List<PrintDeployFile> files = new ArrayList<>();
        for (Object bean : new Object[]{tpl, lang, lib, libLang}) {
            // The file type is the bean's simple class name and the content is the bean marshalled
            // to XML.
            files.add(new PrintDeployFile(bean.getClass().getSimpleName(), xml(bean)));
        }
        new BosPrintBusinessServiceImpl().deployPrintFile(files);
        assertEquals("Delivery", SERVICE.getDesignMeta(id).getlName().get("en_US"));
        assertEquals("Library", new LibraryTplService().getDesignMeta(libId).getlName().get("en_US"));
        // Deploying a template also gives it a row in t_bas_printtplinfo.
        assertNotNull(query("select fid from t_bas_printtplinfo where fprinttplid = ?", id));
        // The library's language row is not written to the print template language table.
        assertTrue(query("select fid from t_svc_printmeta_l where fid = ?", libId) == null);
    }

    @Test
    void importDialogImportsUploadedZipAndReportsResult() throws Exception {
        String id = newTpl("impexp_i1");
        Map<String, byte[]> entries = new TreeMap<>(export(id));
        // An entry that is not a template file is still counted, which gives the report its 2
        // templates with 1 success and the old-template reason.
        entries.put("old.dym", new byte[1]);
        // The stored template moves to another id, so the imported one clashes with its number.
        DB.execute(DBRoute.basedata, "update t_svc_printmeta set fid = ?, fmodify_v = '1' where fid = ?", id + "x", id);
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("tpl.zip",
                zip(entries).readAllBytes(), 60);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_import_printtpl");
        parameter.setCustomParam("TplType", "PrintTpl");
        AbstractFormView view = FormHost.open(parameter);
        // Confirming before any upload only gives the notice asking for a file.
        view.click("confirm");
        assertEquals(List.of("请上传文件。"), view.getNotifications());
        view.upload("attachmentpanelap", new Object[]{map("url", url, "name", "tpl.zip")});
        view.click("confirm");
        assertEquals(List.of("温馨提示\n导入完成，共2个模板，导入成功1个。失败原因：\n旧模版不支持导入。"
                + "由于存在编码重复的模板，导入后模板编码已重新生成。"), view.getMessages());
        // The clashing number gets the suffix _1, and the paper key in the stored data is changed
        // with it.
        assertEquals("impexp_i1_1", SERVICE.getDesignMeta(id).getNumber());
        assertEquals("impexp_i1_1", SERVICE.getMetadata(id).getPaper().getKey());
    }

    @Test
    void printMetaListExportsResourcesOfSelectedTemplateAsXml() throws Exception {
        String id = newTpl("impexp_p1");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_print_meta");
        ListView view = (ListView) FormHost.open(parameter);
        view.selectRows(id);
        // The first export reads the resource bytes from the file service at its url.
        view.itemClick("exportsource", null);
        // The stored resource is read from its url; one that carries its bytes is written as they are.
        DB.execute(DBRoute.basedata, "update t_svc_printresource set furl = null, fdata = ? where fprinttplid = ?", new byte[]{4, 5, 6}, id);
        view.itemClick("exportsource", null);
        List<String> data = new ArrayList<>();
        // Each click opens one url, in click order, so the first item holds the uploaded image and
        // the second the bytes set in fdata.
        for (String url : view.getOpenedUrls()) {
            SvcResourceXml xml = (SvcResourceXml) JAXBContext.newInstance(SvcResourceXml.class).createUnmarshaller()
                    .unmarshal(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url));
            SvcResourceXml.ResourceItem item = xml.getItems().get(0);
            // The item's first key column holds the resource row's fid.
            assertEquals(query("select fid from t_svc_printresource where fprinttplid = ?", id), item.getPkCols().get(0).getValue());
            data.add(item.getData());
        }
        assertEquals(List.of("AQID", "BAUG"), data);
    }
}
