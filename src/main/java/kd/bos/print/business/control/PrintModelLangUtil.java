package kd.bos.print.business.control;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;

import org.dom4j.Element;

/**
 * Localizes the data of a model element. The element's LangConvert attribute decides: for JSON
 * data it lists the property names to localize, separated by ";" (in an array, those of every
 * object item); for text any LangConvert localizes the text itself. Without LangConvert the value
 * is returned unchanged. Resource keys start with the Id of the element, or else of its parent,
 * and the element name, in the project "bos-print-" + modelType, as for attributes.
 */
public class PrintModelLangUtil {

    private PrintModelLangUtil() {
    }

    public static Object convert(JSONArray value, Element element, String modelType) {
        String[] props = getLangProps(element);
        if (props == null || value == null) {
            return value;
        }
        String prefix = getKeyPrefix(element);
        for (int i = 0; i < value.size(); i++) {
            Object item = value.get(i);
            if (item instanceof JSONObject) {
                localize((JSONObject) item, props, prefix + "_" + i, modelType);
            }
        }
        return value;
    }

    public static Object convert(JSONObject value, Element element, String modelType) {
        String[] props = getLangProps(element);
        if (props != null && value != null) {
            localize(value, props, getKeyPrefix(element), modelType);
        }
        return value;
    }

    public static Object convert(String value, Element element, String modelType) {
        if (getLangProps(element) == null || value == null || value.trim().isEmpty()) {
            return value;
        }
        return ResManager.loadKDString(value, getKeyPrefix(element), "bos-print-" + modelType);
    }

    private static void localize(JSONObject obj, String[] props, String prefix, String modelType) {
        for (String prop : props) {
            Object text = obj.get(prop);
            if (text instanceof String) {
                obj.put(prop, ResManager.loadKDString((String) text, prefix + "_" + prop, "bos-print-" + modelType));
            }
        }
    }

    private static String[] getLangProps(Element element) {
        String langConvert = element.attributeValue("LangConvert");
        return langConvert == null ? null : langConvert.split(";");
    }

    private static String getKeyPrefix(Element element) {
        String id = element.attributeValue("Id");
        if (id == null && element.getParent() != null) {
            id = element.getParent().attributeValue("Id");
        }
        return id + "_" + element.getName();
    }
}
