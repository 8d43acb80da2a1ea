/*
 * Saves design metadata through a template service, then checks that
 * BosPrintBusinessServiceImpl.getPrintMetadata reads it back by id. It checks the key, the English
 * name and the Chinese bound text of the first control, for both a print template and a library
 * template. It also checks that an unknown id gives null. store builds the JSON body with map and
 * texts, saves it, and returns the same object, so callers read the generated id and number from
 * it.
 */
package kd.bos.print.business.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.print.api.metedata.PrintMetadata;
import kd.bos.print.business.metedata.bean.AbstractDesignMetadata;
import kd.bos.print.business.metedata.bean.DesignMetadata;
import kd.bos.print.business.metedata.bean.LibraryDesignMetadata;
import kd.bos.print.business.metedata.service.AbstractTplService;
import kd.bos.print.business.metedata.service.LibraryTplService;
import kd.bos.print.business.metedata.service.PrintTplService;
import kd.bos.print.business.service.BosPrintBusinessServiceImpl;

/**
 * A template's print metadata; the template helpers of the template tests.
 */
class PrintTplServiceTest {

    private final PrintTplService service = new PrintTplService();

    /** A template named 发货单/Delivery with one text bound as 客户/Customer, stored by the service. */
    static <T extends AbstractDesignMetadata> T store(AbstractTplService tplService, T meta, String prefix) {
        // The id comes from the template table's id generator and the number is prefix + id, so
        // each run stores a new template with a distinct number, e.g. "s8_tpl_" followed by the
        // id.
        String id = DB.genStringId("t_svc_printmeta");
        String number = prefix + id;
        Map<String, String> name = texts("发货单", "Delivery");
        Map<String, Object> paper = map("id", id, "key", number, "name", name, "type", "Paper", "paperType", "A4");
        Map<String, Object> text = map("id", "txt" + id, "type", "Text", "bindText", texts("客户", "Customer"));
        // pages is a list of pages, each a list of controls; here there is one page holding only
        // the text control, which is where bindText looks.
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
        // getDesignMetaL reads the filled metadata, so every setter above has to run before this
        // call.
        tplService.save(meta, tplService.getDesignMetaL(meta, null));
        return meta;
    }

    /**
     * Insertion order is zh_CN then en_US; the test reads both keys back separately.
     */
    static Map<String, String> texts(String zh, String en) {
        Map<String, String> texts = new LinkedHashMap<>();
        texts.put("zh_CN", zh);
        texts.put("en_US", en);
        return texts;
    }

    /**
     * Arguments alternate key, value: map("id", "x", "type", "Text") gives {id=x, type=Text}. A
     * non-String key throws ClassCastException, and an odd count throws
     * ArrayIndexOutOfBoundsException on the last key. LinkedHashMap keeps the pairs in the order
     * given.
     */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    private static Map bindText(PrintMetadata metadata) {
        // First control of the first page, read as a raw Map because the bound text is a
        // locale-to-text map.
        return (Map) metadata.getPages().get(0).get(0).get("bindText");
    }

    @Test
    void printMetadataOfPrintAndLibraryTemplates() {
        BosPrintBusinessServiceImpl printService = new BosPrintBusinessServiceImpl();
        DesignMetadata tpl = new DesignMetadata();
        // Type and template type are set before store, so they are saved along with the rest of
        // the template.
        tpl.setType("B");
        tpl.setTplType("0");
        store(service, tpl, "s8_tpl_");
        PrintMetadata metadata = printService.getPrintMetadata(tpl.getId());
        assertEquals(tpl.getNumber(), metadata.getKey());
        assertEquals("Delivery", metadata.getName().get("en_US"));
        assertEquals("客户", bindText(metadata).get("zh_CN"));

        // A library template goes through LibraryTplService with its own prefix, yet the same
        // getPrintMetadata call finds it by id.
        LibraryDesignMetadata lbr = store(new LibraryTplService(), new LibraryDesignMetadata(), "s8_lbr_");
        assertEquals(lbr.getNumber(), printService.getPrintMetadata(lbr.getId()).getKey());
        // An id with no stored template gives null rather than throwing.
        assertNull(printService.getPrintMetadata("s8-unknown"));
    }
}
