// Stand-in for the platform: a text in several languages, keyed by locale id (e.g. zh_CN).
package kd.bos.print.api.metedata;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

public class LocaleValue<T> extends HashMap<String, T> {

    private static final long serialVersionUID = 1L;

    /** Language whose value stands in when a language has none. */
    public static final String DEFAULT_LANG = "zh_CN";

    public LocaleValue() {
    }

    /** The value for the current language. */
    public LocaleValue(T value) {
        put(Lang.get().toString(), value);
    }

    public LocaleValue(Map<String, T> values) {
        super(values);
    }

    /** Value of the current language, else the default value. */
    public T getLocaleValue() {
        T value = get(Lang.get().toString());
        return value != null ? value : getDefaultValue();
    }

    /** Value of zh_CN, else the first value present. */
    public T getDefaultValue() {
        T value = get(DEFAULT_LANG);
        if (value == null) {
            for (T v : values()) {
                if (v != null) {
                    return v;
                }
            }
        }
        return value;
    }
}
