package kd.bos.print.business.metedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.print.api.metedata.DesignerMetadata;
import kd.bos.print.api.metedata.LocaleValue;
import kd.bos.print.api.metedata.PrintMetadata;
import kd.bos.print.api.metedata.control.Control;
import kd.bos.print.api.metedata.control.Image;
import kd.bos.print.api.metedata.control.Paper;
import kd.bos.print.business.metedata.bean.AbstractDesignMetadata;
import kd.bos.print.business.metedata.service.AbstractTplService;
import kd.bos.print.business.metedata.service.LibraryTplService;
import kd.bos.print.business.metedata.service.PrintTplService;

/**
 * Converts a template's design data (one JSON document) to PrintMetadata and to what the designer
 * shows.
 * <p>
 * A text kept in several languages is a JSON object of locale id to text, e.g.
 * {"zh_CN":"发货单","en_US":"Delivery"}. Each such text has a path: the ids of the controls lead to
 * it ("#&lt;id&gt;/&lt;property&gt;"), else the property names and list indexes from the document root
 * ("/paper/name"). The designer works in one language: it gets every text in that language plus
 * the map of path to texts in all languages, and the edited texts are merged back by their path.
 */
public class PrintMetadataUtil {

    private static final Pattern LOCALE_ID = Pattern.compile("[a-z]{2}_[A-Z]{2}");

    /** Properties the designer sends as one-language text that are kept in all languages. */
    private static final Set<String> LOCALE_PROPS = new HashSet<>(Arrays.asList(
            "name", "bindText", "mergeByFieldText", "mergeSummaryFieldText"));

    /** Entries of the design data that hold settings, not layout; their texts are left alone. */
    private static final Set<String> NOT_LAYOUT = new HashSet<>(Arrays.asList(
            "refDs", "customDs", "plugins", "wfParam"));

    private PrintMetadataUtil() {
    }

    /**
     * The metadata of a print template or library template, or null for an unknown id.
     */
    public static PrintMetadata getPrintMetadata(String tplId) {
        if (StringUtils.isBlank(tplId)) {
            return null;
        }
        AbstractTplService service = new PrintTplService();
        AbstractDesignMetadata designMeta = service.getDesignMeta(tplId);
        if (designMeta == null) {
            service = new LibraryTplService();
            designMeta = service.getDesignMeta(tplId);
        }
        return designMeta == null ? null : service.getPrintMetadata(designMeta);
    }

    /**
     * Stored design data (JSON) to metadata; null for blank data.
     */
    public static PrintMetadata parseMetadata(String data) {
        if (StringUtils.isBlank(data)) {
            return null;
        }
        return toMetadata(JSON.parseObject(data, Feature.OrderedField));
    }

    /**
     * Design data as a map to metadata. Key and name default to those of the paper.
     */
    public static PrintMetadata parseMetadata(Map metaMap) {
        return toMetadata(copy(metaMap));
    }

    /**
     * The designer's content, its texts in one language, to metadata (texts in that language).
     */
    public static PrintMetadata parseMetadata(Map<String, Object> content, String lang) {
        JSONObject data = copy(content);
        walkMap(data, "", (path, key, value) ->
                value instanceof String && LOCALE_PROPS.contains(key) ? localeText(lang, (String) value) : value);
        return toMetadata(data);
    }

    /**
     * The template as the designer shows it in the given language: every text in that language
     * (else the default one) and paper.language = lang, plus the texts of all languages by path.
     */
    public static DesignerMetadata toDesignerMetadata(PrintMetadata metadata, String lang) {
        JSONObject data = JSON.parseObject(metadata.toString(), Feature.OrderedField);
        // The paper carries the template's id back when the designer's content is saved (a copied
        // template still has the paper of its source).
        JSONObject paperData = data.getJSONObject("paper");
        if (paperData != null && metadata.getId() != null) {
            paperData.put("id", metadata.getId());
        }
        Map<String, LocaleValue> localeValueMap = new LinkedHashMap<>();
        walkMap(data, "", (path, key, value) -> {
            if (!isLocaleMap(value)) {
                return value;
            }
            LocaleValue<String> texts = toLocaleValue(value, lang);
            localeValueMap.put(path, texts);
            String text = texts.get(lang);
            return text != null ? text : texts.getDefaultValue();
        });
        Map<String, Object> paper = (Map<String, Object>) data.get("paper");
        if (paper != null) {
            paper.put("language", lang);
        }
        return new DesignerMetadata(data, localeValueMap);
    }

    /**
     * Ids of the resources the template shows: the paper's background image and the images that
     * are not bound to a data source.
     */
    public static List<String> getResIds(PrintMetadata metadata) {
        List<String> resIds = new ArrayList<>();
        Paper paper = metadata.getPaper();
        if (paper != null && StringUtils.isNotBlank(paper.getBgImgRcId())) {
            resIds.add(paper.getBgImgRcId());
        }
        if (metadata.getPages() != null) {
            for (List<Control> page : metadata.getPages()) {
                for (Control control : page) {
                    if (control instanceof Image && StringUtils.isBlank(((Image) control).getDataSource())
                            && StringUtils.isNotBlank(((Image) control).getBindField())) {
                        resIds.add(((Image) control).getBindField());
                    }
                }
            }
        }
        return resIds;
    }

    /**
     * Merges the designer's one-language texts into the texts of all languages: a text whose path
     * is in localeValueMap gets lang's value replaced, a new text of a multi-language property
     * starts with lang's value. The content then holds the texts of all languages, and the map
     * every text by path.
     */
    public static void mergeLocaleTexts(Map<String, Object> content, Map<String, LocaleValue> localeValueMap, String lang) {
        walkMap(content, "", (path, key, value) -> {
            if (!(value instanceof String) || !(localeValueMap.containsKey(path) || LOCALE_PROPS.contains(key))) {
                return value;
            }
            LocaleValue<String> texts = new LocaleValue<>();
            if (localeValueMap.containsKey(path)) {
                texts.putAll(toLocaleValue(localeValueMap.get(path), lang));
            }
            texts.put(lang, (String) value);
            localeValueMap.put(path, texts);
            return texts;
        });
    }

    /**
     * The texts of one language in design data: path to text.
     */
    public static Map<String, String> getLocaleTexts(String data, String lang) {
        Map<String, String> texts = new LinkedHashMap<>();
        if (StringUtils.isNotBlank(data)) {
            walkMap(JSON.parseObject(data, Feature.OrderedField), "", (path, key, value) -> {
                if (isLocaleMap(value) && ((Map) value).get(lang) != null) {
                    texts.put(path, (String) ((Map) value).get(lang));
                }
                return value;
            });
        }
        return texts;
    }

    /**
     * The languages of the texts in design data.
     */
    public static Set<String> getLocales(String data) {
        Set<String> locales = new LinkedHashSet<>();
        if (StringUtils.isNotBlank(data)) {
            walkMap(JSON.parseObject(data, Feature.OrderedField), "", (path, key, value) -> {
                if (isLocaleMap(value)) {
                    locales.addAll(((Map<String, Object>) value).keySet());
                }
                return value;
            });
        }
        return locales;
    }

    /**
     * Design data with the texts of one language (path to text) put in; returns the new JSON.
     */
    public static String setLocaleTexts(String data, String lang, Map<String, String> texts) {
        JSONObject dataMap = JSON.parseObject(data, Feature.OrderedField);
        walkMap(dataMap, "", (path, key, value) -> {
            if (!texts.containsKey(path) || !(isLocaleMap(value) || value instanceof String)) {
                return value;
            }
            LocaleValue<String> localeValue = toLocaleValue(value, lang);
            localeValue.put(lang, texts.get(path));
            return localeValue;
        });
        return JSON.toJSONString(dataMap, SerializerFeature.DisableCircularReferenceDetect);
    }

    /**
     * Texts of a JSON locale object or a one-language text (taken as lang's).
     */
    public static LocaleValue<String> toLocaleValue(Object value, String lang) {
        LocaleValue<String> localeValue = new LocaleValue<>();
        if (value instanceof Map) {
            ((Map<?, ?>) value).forEach((k, v) -> {
                if (k != null && LOCALE_ID.matcher(k.toString()).matches()) {
                    localeValue.put(k.toString(), v == null ? null : v.toString());
                }
            });
        } else if (value != null) {
            localeValue.put(lang, value.toString());
        }
        return localeValue;
    }

    private static LocaleValue<String> localeText(String lang, String text) {
        LocaleValue<String> localeValue = new LocaleValue<>();
        localeValue.put(lang, text);
        return localeValue;
    }

    private static boolean isLocaleMap(Object value) {
        if (!(value instanceof Map) || ((Map) value).isEmpty()) {
            return false;
        }
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            if (!(entry.getKey() instanceof String) || !LOCALE_ID.matcher((String) entry.getKey()).matches()
                    || !(entry.getValue() == null || entry.getValue() instanceof String)) {
                return false;
            }
        }
        return true;
    }

    private static JSONObject copy(Map map) {
        return JSON.parseObject(JSON.toJSONString(map, SerializerFeature.DisableCircularReferenceDetect), Feature.OrderedField);
    }

    private static PrintMetadata toMetadata(Map<String, Object> data) {
        PrintMetadata metadata = new PrintMetadata();
        Map<String, Object> paperMap = (Map<String, Object>) data.get("paper");
        Paper paper = null;
        if (paperMap != null) {
            paper = new Paper();
            paper.putAll(paperMap);
        }
        metadata.setPaper(paper);
        metadata.setId(str(data.get("id")));
        String key = str(data.get("key"));
        metadata.setKey(StringUtils.isBlank(key) && paper != null ? paper.getKey() : key);
        Object name = data.get("name");
        if (name == null && paper != null) {
            name = paper.get("name");
        }
        metadata.setName(name == null ? null : toLocaleValue(name, LocaleValue.DEFAULT_LANG));
        metadata.setType(str(data.get("type")));
        metadata.setFormId(str(data.get("formId")));
        metadata.setEntityId(str(data.get("entityId")));
        metadata.setBizappId(str(data.get("bizappId")));
        metadata.setVersion(str(data.get("version")));
        metadata.setStplId(str(data.get("stplId")));
        metadata.setOriLang(str(data.get("oriLang")));
        metadata.setBizType(str(data.get("bizType")));
        metadata.setRefDs(jsonText(data.get("refDs")));
        metadata.setCustomDs(jsonText(data.get("customDs")));
        metadata.setPlugins(jsonText(data.get("plugins")));
        metadata.setWfParam(data.get("wfParam"));
        List<List<Control>> pages = new ArrayList<>();
        Object pagesData = data.get("pages");
        if (pagesData instanceof List) {
            for (Object pageData : (List) pagesData) {
                List<Control> page = new ArrayList<>();
                if (pageData instanceof List) {
                    for (Object controlData : (List) pageData) {
                        if (controlData instanceof Map) {
                            page.add(Control.of((Map<String, Object>) controlData));
                        }
                    }
                }
                pages.add(page);
            }
        }
        metadata.setPages(pages);
        return metadata;
    }

    private static String str(Object value) {
        return value == null ? null : value.toString();
    }

    private static String jsonText(Object value) {
        if (value == null || value instanceof String) {
            return (String) value;
        }
        return JSON.toJSONString(value);
    }

    private interface TextVisitor {
        /** The value to keep at the path: the given one or a replacement. */
        Object visit(String path, String key, Object value);
    }

    private static void walkMap(Map<String, Object> node, String path, TextVisitor visitor) {
        for (Map.Entry<String, Object> entry : node.entrySet()) {
            if (!NOT_LAYOUT.contains(entry.getKey())) {
                Object value = entry.getValue();
                Object newValue = walk(value, path + "/" + entry.getKey(), entry.getKey(), visitor);
                if (newValue != value) {
                    entry.setValue(newValue);
                }
            }
        }
    }

    private static Object walk(Object value, String path, String key, TextVisitor visitor) {
        if (value instanceof String || isLocaleMap(value)) {
            return visitor.visit(path, key, value);
        }
        if (value instanceof Map) {
            Object id = ((Map) value).get("id");
            walkMap((Map<String, Object>) value, id instanceof String && StringUtils.isNotBlank(id) ? "#" + id : path, visitor);
        } else if (value instanceof List) {
            List list = (List) value;
            for (int i = 0; i < list.size(); i++) {
                Object item = list.get(i);
                Object newItem = walk(item, path + "/" + i, key, visitor);
                if (newItem != item) {
                    list.set(i, newItem);
                }
            }
        }
        return value;
    }
}
