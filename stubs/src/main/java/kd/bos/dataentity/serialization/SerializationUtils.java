// Stand-in for the platform: JSON (de)serialization of beans, maps and lists with fastjson.
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

public class SerializationUtils {

    private SerializationUtils() {
    }

    /** Beans by their getters, maps as objects; null gives "null". */
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    /** Unknown properties are ignored; with Map/List the result is nested Map/List (Integer within int range, Long beyond). */
    public static <T> T fromJsonString(String json, Class<T> cls) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return JSON.parseObject(json, cls, Feature.OrderedField);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> cls) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return JSON.parseArray(json, cls);
    }
}
