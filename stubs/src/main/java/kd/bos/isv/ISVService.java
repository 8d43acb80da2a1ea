// Stand-in for the platform: the registered developer (ISV), set by the host; unset means none registered.
package kd.bos.isv;

public class ISVService {

    private static volatile ISVInfo current = new ISVInfo(null, null);

    private ISVService() {
    }

    public static ISVInfo getISVInfo() {
        return current;
    }

    /** 宿主注册开发商；传 null 表示未注册。 */
    public static void setISVInfo(String id, String name) {
        current = new ISVInfo(id, name);
    }
}
