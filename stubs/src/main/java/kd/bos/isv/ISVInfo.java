// Stand-in for the platform: the developer (ISV) registered for the data center.
package kd.bos.isv;

public class ISVInfo {

    private final String id;
    private final String name;

    ISVInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** 开发商标识；未注册时为 null。 */
    public String getId() {
        return id;
    }

    /** 开发商名称；未注册时为 null。 */
    public String getName() {
        return name;
    }
}
