// Stand-in for the platform: the internationalization service (enabled languages).
package kd.bos.inte.api;

import java.util.List;

public interface IInteService {

    /** 启用的打印语言。 */
    List<EnabledLang> getLocalLangForPrint(String enable);
}
