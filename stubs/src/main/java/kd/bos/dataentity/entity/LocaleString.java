// Stand-in for the platform: a text with one value per language; prints as the current language's text.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.lang.Lang;

public class LocaleString extends LinkedHashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;
    private static final String ZH_CN = "zh_CN";

    public LocaleString() {
    }

    /** The text in the current language. */
    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String lang, String value) {
        setItem(lang, value);
    }

    public LocaleString(Map<String, String> values) {
        if (values != null) {
            putAll(values);
        }
    }

    static String currentLang() {
        Lang lang = Lang.get();
        return lang == null ? ZH_CN : lang.toString();
    }

    @Override
    public String getLocaleValue() {
        String value = get(currentLang());
        if (value == null || value.isEmpty()) {
            value = get(ZH_CN);
        }
        if (value == null || value.isEmpty()) {
            for (String v : values()) {
                if (v != null && !v.isEmpty()) {
                    return v;
                }
            }
        }
        return value;
    }

    @Override
    public void setLocaleValue(String value) {
        setItem(currentLang(), value);
    }

    @Override
    public String getLocaleValue_zh_CN() {
        return get(ZH_CN);
    }

    @Override
    public String getItem(String lang) {
        return get(lang);
    }

    @Override
    public void setItem(String lang, String value) {
        put(lang, value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
