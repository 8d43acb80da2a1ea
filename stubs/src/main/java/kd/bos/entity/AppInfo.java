// Stand-in for the platform: runtime information of an app (id, number, name, whether it really runs).
package kd.bos.entity;

public class AppInfo {

    private final String id;
    private final String number;
    private final String name;
    private final boolean realRuntime;

    public AppInfo(String id, String number, String name, boolean realRuntime) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.realRuntime = realRuntime;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** 应用是否已部署运行。 */
    public boolean isRealRuntime() {
        return realRuntime;
    }
}
