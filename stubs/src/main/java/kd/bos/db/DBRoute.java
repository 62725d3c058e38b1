// Stand-in for the platform's kd.bos.db.DBRoute: names a database route; here every route goes to the one database.
package kd.bos.db;

public class DBRoute {

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    @Override
    public String toString() {
        return "DBRoute(" + routeKey + ")";
    }
}
