// Stand-in for the platform: the site's context URL, set by the host (empty gives relative URLs).
package kd.bos.url;

public class UrlService {

    private static volatile String domainContextUrl = "";

    private UrlService() {
    }

    public static String getDomainContextUrl() {
        return domainContextUrl;
    }

    /** 宿主设置站点上下文地址，如 http://localhost:8080/ierp；null 视为空。 */
    public static void setDomainContextUrl(String url) {
        domainContextUrl = url == null ? "" : url;
    }
}
