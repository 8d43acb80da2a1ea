// Stand-in for the platform: a database route; every route leads to the one in-memory store.
package kd.bos.db;

/**
 * 数据库路由。替身中所有路由指向同一个 H2 库。
 */
public final class DBRoute {

    public static final DBRoute base = new DBRoute("sys");
    public static final DBRoute basedata = new DBRoute("basedata");
    public static final DBRoute meta = new DBRoute("meta");
    public static final DBRoute log = new DBRoute("log");

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
