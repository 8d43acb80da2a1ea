// Stand-in for the platform: the internationalization service over the print languages the host enables.
package kd.bos.inte.api;

import java.util.ArrayList;
import java.util.List;

/**
 * 启用的打印语言由宿主设置；未设置时没有语言。
 */
public class LocalInteService implements IInteService {

    private static volatile List<String> printLangs = new ArrayList<>();

    /** 宿主设置启用的打印语言，如 "zh_CN", "en_US"。 */
    public static void setPrintLangs(String... numbers) {
        printLangs = List.of(numbers);
    }

    /** enable 为 "1" 时返回启用的语言，否则返回空列表（不维护停用的语言）。 */
    @Override
    public List<EnabledLang> getLocalLangForPrint(String enable) {
        List<EnabledLang> langs = new ArrayList<>();
        if ("1".equals(enable)) {
            for (String number : printLangs) {
                langs.add(new EnabledLang(number));
            }
        }
        return langs;
    }
}
