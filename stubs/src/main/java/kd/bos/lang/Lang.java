// Stand-in for the platform: the languages a request can use; the current one comes from RequestContext.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, zh_TW, en_US;

    /** 当前请求的语言。 */
    public static Lang get() {
        return RequestContext.get().getLang();
    }
}
