// Stand-in for the kd.bos platform: a database route; every route goes to the one kd.db.url database.
package kd.bos.db;

public class DBRoute {
    public DBRoute(String routeKey) {
    }
}
