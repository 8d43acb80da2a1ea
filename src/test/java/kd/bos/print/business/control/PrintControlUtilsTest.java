/*
 * Checks the designer's domain model JSON built by BosPrintBusinessServiceImpl: its controls and
 * property groups, the formats per language, which fonts from t_svc_prtfont appear, and how long
 * the model stays cached. Tests insert font rows with a nanoTime suffix so that names from earlier
 * runs do not match. They call PrintControlUtils.removeCache so the next read rebuilds the model,
 * then walk the JSON with the lookup helpers at the end.
 */
package kd.bos.print.business.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.inte.api.LocalInteService;
import kd.bos.lang.Lang;
import kd.bos.print.business.control.model.FormatModel;
import kd.bos.print.business.service.BosPrintBusinessServiceImpl;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PrintControlUtilsTest {

    private final BosPrintBusinessServiceImpl service = new BosPrintBusinessServiceImpl();

    @BeforeAll
    static void tenant() {
        // Sets a tenant only when none is set, so the inserted font rows and the tenant filter
        // have a value to compare.
        if (RequestContext.get().getTenantId() == null) {
            RequestContext.get().setTenantId("tenant_model");
        }
    }

    @Test
    void domainModelHasControlsInheritedPropertiesFormatsAndFonts() {
        String n = String.valueOf(System.nanoTime());
        // Four fonts are inserted: a submitted custom font of this tenant (source 2, status B), a
        // platform font (source 1, no tenant), a draft custom font (status A), and a submitted
        // custom font of another tenant. Only the first two should reach the model.
        insertFont("Cus" + n, "CusFont" + n, "我的字体" + n, "2", RequestContext.get().getTenantId(), "B");
        insertFont("Sys" + n, "SysFont" + n, null, "1", null, "B");
        insertFont("Draft" + n, "DraftFont" + n, null, "2", RequestContext.get().getTenantId(), "A");
        insertFont("Other" + n, "OtherFont" + n, null, "2", "other_tenant", "B");
        // Clears the cached model so the fonts just inserted are read.
        PrintControlUtils.removeCache();

        JSONObject model = JSON.parseObject(service.getDomainModel());
        JSONObject text = control(model, "Text");
        JSONObject image = control(model, "Image");
        JSONObject grid = control(model, "DataGrid");
        assertNotNull(grid);
        // BarCode stays out while the SENIOR_ENCODING parameter is unset.
        assertNull(control(model, "BarCode"));
        assertEquals(2, model.getJSONArray("PageLayout").size());
        // common properties: inherited, modified, removed, picked
        assertEquals(List.of("x", "y", "width", "height"), ids(text, "Basic"));
        // Image overrides the width default of the shared Basic group with 30.
        assertEquals("30", prop(image, "Basic", "width").getString("Default"));
        // DataGrid drops height from the shared Basic group.
        assertEquals(List.of("x", "y", "width"), ids(grid, "Basic"));
        // Image picks three of the border properties.
        assertEquals(List.of("borderStyle", "borderWidth", "borderColor"), ids(image, "Border"));
        assertEquals("solid", prop(grid, "Border", "borderStyle").getString("Default"));
        // formats by function
        JSONArray dates = prop(text, "Format", "dateFormat").getJSONArray("Items");
        // The first date item is "-", and the list has exactly as many items as FormatModel's date
        // formats.
        assertEquals("-", dates.getJSONObject(0).getString("Value"));
        assertEquals(FormatModel.getDateFormats().size(), dates.size());
        assertEquals(FormatModel.getTimeFormats().size(), prop(text, "Format", "timeFormat").getJSONArray("Items").size());
        // fonts: the tenant's submitted custom fonts and platform fonts
        JSONArray fonts = prop(grid, "Font", "fontName").getJSONArray("Items");
        JSONObject custom = font(fonts, "CusFont" + n);
        assertEquals("我的字体" + n, custom.getString("Name"));
        // Here IsCustom is a boolean, while the fixed font of the receipt model carries the string
        // "false".
        assertEquals(Boolean.TRUE, custom.get("IsCustom"));
        assertEquals(Boolean.FALSE, font(fonts, "SysFont" + n).get("IsCustom"));
        // The draft font and the other tenant's font are both filtered out.
        assertNull(font(fonts, "DraftFont" + n));
        assertNull(font(fonts, "OtherFont" + n));
        JSONArray mapping = model.getJSONArray("FontMapping");
        JSONObject mapped = font(mapping, "CusFont" + n);
        assertEquals("Cus" + n, mapped.getString("Code"));
        // The mapping carries the font number as Code and its frcid, 7 as insertFont writes it, as
        // RcId; platform fonts get no mapping entry.
        assertEquals("7", mapped.getString("RcId"));
        assertNull(font(mapping, "SysFont" + n));
    }

    @Test
    void receiptModelHasOneFixedFont() {
        // Model type "2" replaces the font list with one fixed font and leaves the mapping empty.
        JSONObject model = JSON.parseObject(service.getDomainModel("2"));
        JSONArray fonts = prop(control(model, "Text"), "Font", "fontName").getJSONArray("Items");
        assertEquals(1, fonts.size());
        assertEquals("思源宋体 CN", fonts.getJSONObject(0).getString("Value"));
        assertEquals("false", fonts.getJSONObject(0).get("IsCustom"));
        assertTrue(model.getJSONArray("FontMapping").isEmpty());
    }

    @Test
    void modelIsCachedUntilRemoved() {
        PrintControlUtils.removeCache();
        String n = String.valueOf(System.nanoTime());
        String before = service.getDomainModel();
        insertFont("New" + n, "NewFont" + n, null, "1", null, "B");
        // The font was added after the model was cached, so the same JSON comes back until
        // removeCache is called.
        assertEquals(before, service.getDomainModel());
        PrintControlUtils.removeCache();
        assertTrue(service.getDomainModel().contains("NewFont" + n));
    }

    @Test
    void changedPrintLanguagesRebuildWithinFiveReads() {
        // Caches the model under a single print language.
        LocalInteService.setPrintLangs("zh_CN");
        PrintControlUtils.removeCache();
        service.getDomainModel();
        String n = String.valueOf(System.nanoTime());
        insertFont("Lang" + n, "LangFont" + n, null, "1", null, "B");
        // Changes the print languages without clearing the cache.
        LocalInteService.setPrintLangs("zh_CN", "en_US");
        List<Boolean> seen = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            seen.add(service.getDomainModel().contains("LangFont" + n));
        }
        // Resets the print languages before asserting, so a failure does not carry them into other
        // tests.
        LocalInteService.setPrintLangs();
        // Reads one to four still return the cached model, and the fifth rebuilds it with the new
        // font.
        assertEquals(List.of(false, false, false, false, true), seen);
    }

    @Test
    void variantsPerLanguageAndSeniorEncoding() {
        PrintControlUtils.removeCache();
        int zhDates = prop(control(JSON.parseObject(service.getDomainModel()), "Text"), "Format", "dateFormat")
                .getJSONArray("Items").size();
        RequestContext.get().setLang(Lang.en_US);
        try {
            int enDates = prop(control(JSON.parseObject(service.getDomainModel()), "Text"), "Format", "dateFormat")
                    .getJSONArray("Items").size();
            // English yields fewer date formats than Chinese, so the model differs by request
            // language.
            assertTrue(enDates < zhDates);
        } finally {
            // Restores Chinese for later tests even when the assertion fails.
            RequestContext.get().setLang(Lang.zh_CN);
        }
        // With SENIOR_ENCODING set to true, the default model includes BarCode with an encodeMode
        // tips link and four Basic properties.
        SystemParamServiceHelper.setCustomParameter(null, "SENIOR_ENCODING", "true");
        try {
            JSONObject barCode = control(JSON.parseObject(service.getDomainModel()), "BarCode");
            assertEquals("encodeMode", prop(barCode, "Data", "encodeMode").getString("TipsLink"));
            assertEquals(List.of("x", "y", "width", "height"), ids(barCode, "Basic"));
            // Model type "1" has no BarCode even with the parameter set.
            assertNull(control(JSON.parseObject(service.getDomainModel("1")), "BarCode"));
        } finally {
            SystemParamServiceHelper.setCustomParameter(null, "SENIOR_ENCODING", null);
        }
        // With the parameter cleared, BarCode is gone again; both parameter changes take effect
        // without a removeCache call.
        assertNull(control(JSON.parseObject(service.getDomainModel()), "BarCode"));
    }

    private static void insertFont(String number, String name, String alias, String source, String tenant,
            String status) {
        // Writes one font row on the base route with frcid 7 and order number 1; alias and tenant
        // may be null.
        DB.execute(DBRoute.base, "insert into t_svc_prtfont (fid, fnumber, fname, falias, fsource, frcid, ftenantid,"
                + " fbillstatus, fordernum, fcreatetime) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                DB.genLongId("t_svc_prtfont"), number, name, alias, source, 7L, tenant, status, 1, new Date());
    }

    /**
     * Searches every toolbox category for a control with this Id and returns null if there is
     * none.
     */
    private static JSONObject control(JSONObject model, String id) {
        for (Object category : model.getJSONArray("Toolbox")) {
            for (Object control : ((JSONObject) category).getJSONArray("Controls")) {
                if (id.equals(((JSONObject) control).getString("Id"))) {
                    return (JSONObject) control;
                }
            }
        }
        return null;
    }

    private static JSONArray nodes(JSONObject control, String group) {
        for (Object g : control.getJSONArray("Properties")) {
            if (group.equals(((JSONObject) g).getString("Id"))) {
                return ((JSONObject) g).getJSONArray("Nodes");
            }
        }
        return null;
    }

    private static List<String> ids(JSONObject control, String group) {
        List<String> ids = new ArrayList<>();
        // Throws a NullPointerException when the group is absent, since nodes then returns null.
        nodes(control, group).forEach(p -> ids.add(((JSONObject) p).getString("Id")));
        return ids;
    }

    private static JSONObject prop(JSONObject control, String group, String id) {
        for (Object p : nodes(control, group)) {
            if (id.equals(((JSONObject) p).getString("Id"))) {
                return (JSONObject) p;
            }
        }
        return null;
    }

    private static JSONObject font(JSONArray fonts, String name) {
        for (Object f : fonts) {
            JSONObject font = (JSONObject) f;
            // Matches a font by Value or by Name, so the same helper serves the font items and the
            // FontMapping entries.
            if (name.equals(font.getString("Value")) || name.equals(font.getString("Name"))) {
                return font;
            }
        }
        return null;
    }
}
