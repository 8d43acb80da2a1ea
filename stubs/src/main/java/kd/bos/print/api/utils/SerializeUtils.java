// Stand-in for the platform: JSON (de)serialization for the print API, with fastjson.
package kd.bos.print.api.utils;

import java.lang.reflect.Type;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

import kd.bos.print.api.metedata.LocaleValue;

public class SerializeUtils {

    static {
        // A LocaleValue field (one type argument, unlike Map's two) is read as a plain map of texts.
        ParserConfig.getGlobalInstance().putDeserializer(LocaleValue.class, new ObjectDeserializer() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
                Map<String, Object> values = parser.parseObject();
                return values == null ? null : (T) new LocaleValue<>(values);
            }

            @Override
            public int getFastMatchToken() {
                return JSONToken.LBRACE;
            }
        });
    }

    private SerializeUtils() {
    }

    /** Beans by their getters; null gives "null". */
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    /** Unknown properties are ignored; "null" or blank gives null. */
    public static <T> T fromJsonString(String json, Class<T> cls) {
        if (json == null || json.isBlank()) {
            return null;
        }
        return JSON.parseObject(json, cls);
    }
}
