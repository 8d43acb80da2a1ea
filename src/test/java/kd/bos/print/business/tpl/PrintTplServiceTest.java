package kd.bos.print.business.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;
import kd.bos.print.api.metedata.DesignerMetadata;
import kd.bos.print.api.metedata.PrintMetadata;
import kd.bos.print.business.metedata.PrintMetadataUtil;
import kd.bos.print.business.metedata.bean.AbstractDesignMetadata;
import kd.bos.print.business.metedata.bean.AbstractDesignMetadataL;
import kd.bos.print.business.metedata.bean.DesignMetadata;
import kd.bos.print.business.metedata.bean.LibraryDesignMetadata;
import kd.bos.print.business.metedata.service.AbstractTplService;
import kd.bos.print.business.metedata.service.LibraryTplService;
import kd.bos.print.business.metedata.service.PrintTplObj;
import kd.bos.print.business.metedata.service.PrintTplService;
import kd.bos.print.business.service.BosPrintBusinessServiceImpl;
import kd.bos.svc.util.print.UpdateLocalNameUtil;

/**
 * Template storage: a template's design data with texts in several languages, and its language rows.
 */
class PrintTplServiceTest {

    private final PrintTplService service = new PrintTplService();

    @AfterEach
    void resetLang() {
        RequestContext.get().setLang(Lang.zh_CN);
    }

    /** A template named 发货单/Delivery with one text bound as 客户/Customer, stored by the service. */
    static <T extends AbstractDesignMetadata> T store(AbstractTplService tplService, T meta, String prefix) {
        String id = DB.genStringId("t_svc_printmeta");
        String number = prefix + id;
        Map<String, String> name = texts("发货单", "Delivery");
        Map<String, Object> paper = map("id", id, "key", number, "name", name, "type", "Paper", "paperType", "A4");
        Map<String, Object> text = map("id", "txt" + id, "type", "Text", "bindText", texts("客户", "Customer"));
        Map<String, Object> data = map("id", id, "key", number, "name", name, "type", "PrintTpl", "formId", "bos_user",
                "paper", paper, "pages", List.of(List.of(text)));
        meta.setId(id);
        meta.setNumber(number);
        meta.setName("发货单");
        meta.setlName(new kd.bos.dataentity.entity.LocaleString(name));
        meta.setData(JSON.toJSONString(data));
        meta.setStatus("C");
        meta.setEnable("1");
        meta.setBizType("0");
        meta.setCreatetime(new Date());
        meta.setModifytime(new Date());
        tplService.save(meta, tplService.getDesignMetaL(meta, null));
        return meta;
    }

    static Map<String, String> texts(String zh, String en) {
        Map<String, String> texts = new LinkedHashMap<>();
        texts.put("zh_CN", zh);
        texts.put("en_US", en);
        return texts;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    private static Map bindText(PrintMetadata metadata) {
        return (Map) metadata.getPages().get(0).get(0).get("bindText");
    }

    @Test
    void s8_printMetadataOfPrintAndLibraryTemplates() {
        BosPrintBusinessServiceImpl printService = new BosPrintBusinessServiceImpl();
        DesignMetadata tpl = new DesignMetadata();
        tpl.setType("B");
        tpl.setTplType("0");
        store(service, tpl, "s8_tpl_");
        PrintMetadata metadata = printService.getPrintMetadata(tpl.getId());
        assertEquals(tpl.getNumber(), metadata.getKey());
        assertEquals("Delivery", metadata.getName().get("en_US"));
        assertEquals("客户", bindText(metadata).get("zh_CN"));

        LibraryDesignMetadata lbr = store(new LibraryTplService(), new LibraryDesignMetadata(), "s8_lbr_");
        assertEquals(lbr.getNumber(), printService.getPrintMetadata(lbr.getId()).getKey());
        assertNull(printService.getPrintMetadata("s8-unknown"));
    }

    @Test
    void savingInOneLanguageKeepsTheOtherLanguagesAndFollowsThePaper() {
        DesignMetadata tpl = new DesignMetadata();
        tpl.setType("B");
        store(service, tpl, "upd_");
        // The designer shows the template in English and sends back its layout with English texts.
        DesignerMetadata shown = PrintMetadataUtil.toDesignerMetadata(service.getMetadata(tpl.getId()), "en_US");
        JSONObject shownData = JSON.parseObject(JSON.toJSONString(shown.getMetadata()));
        Map<String, Object> content = new HashMap<>();
        content.put("paper", shownData.getJSONObject("paper"));
        content.put("pages", shownData.getJSONArray("pages"));
        shownData.getJSONObject("paper").put("name", "Delivery note");
        shownData.getJSONObject("paper").put("key", "upd_new_" + tpl.getId());
        shownData.getJSONArray("pages").getJSONArray(0).getJSONObject(0).put("bindText", "Client");

        PrintTplObj saved = service.updatePrintMeta(content, JSON.toJSONString(shown.getLocaleValueMap()), "en_US");

        assertEquals("Delivery note", saved.getPrintMetadata().getName().get("en_US"));
        assertEquals("发货单", saved.getPrintMetadata().getName().get("zh_CN"));
        PrintMetadata stored = service.getMetadata(tpl.getId());
        assertEquals("upd_new_" + tpl.getId(), stored.getKey());
        assertEquals(texts("客户", "Client"), bindText(stored));
        Map<String, String> names = new HashMap<>();
        for (Object row : service.getDesignMetaL(tpl.getId())) {
            names.put(((AbstractDesignMetadataL) row).getLocaleId(), ((AbstractDesignMetadataL) row).getName());
        }
        assertEquals(texts("发货单", "Delivery note"), names);
        assertEquals(texts("客户", "Client"), saved.getLocaleValueMap().get("#txt" + tpl.getId() + "/bindText"));
    }

    @Test
    void languageRowsAddedLaterAreShownAndPresetTemplatesAreSystemTemplates() {
        DesignMetadata tpl = new DesignMetadata();
        tpl.setTplType("1");
        store(service, tpl, "lang_");
        // A language file imported later adds its row; its texts are taken into the metadata.
        Map<String, String> data = new HashMap<>();
        data.put("zh_TW", "{\"#txt" + tpl.getId() + "/bindText\":\"客戶\"}");
        UpdateLocalNameUtil.updateLocaleData(tpl.getId(), java.sql.Types.VARCHAR, map2("zh_TW", "發貨單"), data,
                "t_svc_printmeta_l");
        assertEquals("客戶", bindText(service.getMetadata(tpl.getId())).get("zh_TW"));
        assertEquals("發貨單", service.getDesignMeta(tpl.getId()).getlName().get("zh_TW"));

        assertTrue(service.isSysTemplate(service.getDesignMeta(tpl.getId())));
        DB.execute(DBRoute.basedata, "update t_svc_printmeta set ftpltype = ? where fid = ?", "0", tpl.getId());
        assertFalse(service.isSysTemplate(service.getDesignMeta(tpl.getId())));
        // A new print template is listed in the management list: new style, enabled.
        assertEquals("B1", DB.query(DBRoute.basedata, "select ftype, fenable from t_bas_printtplinfo where fprinttplid = ?",
                new Object[]{tpl.getId()}, rs -> rs.next() ? rs.getString(1) + rs.getString(2) : null));
    }

    private static Map<String, String> map2(String k, String v) {
        Map<String, String> map = new HashMap<>();
        map.put(k, v);
        return map;
    }

    @Test
    void beforeSaveRefusesContentWithoutPaperNameOrValidNumber() {
        assertEquals("false", service.beforeSave(map()).get("success"));
        assertEquals("模板名称不能为空。", service.beforeSave(map("paper", map("key", "k1", "name", " "))).get("message"));
        assertEquals("模板编码只能由字母、数字和下划线组成。",
                service.beforeSave(map("paper", map("key", "k 1", "name", "n"))).get("message"));
        assertEquals("true", service.beforeSave(map("paper", map("key", "k1", "name", "n"))).get("success"));
    }
}
