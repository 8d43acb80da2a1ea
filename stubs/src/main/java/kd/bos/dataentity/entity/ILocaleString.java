// Stand-in for the platform: a text with one value per language (language id -> text).
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {

    /** Text of the current language, else Chinese, else the first non-empty text. */
    String getLocaleValue();

    void setLocaleValue(String value);

    String getLocaleValue_zh_CN();

    String getItem(String lang);

    void setItem(String lang, String value);
}
