/*
 * Stand-in for DbPool, a separate connection pool library that can't be had here.
 * It opens plain DriverManager connections and keeps the open ones, so that
 * JdbcMonitorServlet can list and kill them. Test classpath only.
 */
package com.sylarix.utility.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class DbPool {

    // key -> {Connection, url}
    private static Map pool = new TreeMap();

    private static int count = 0;

    public synchronized static Connection getConnection(String url) throws SQLException {
        Connection conn = DriverManager.getConnection(url);
        pool.put("pool-" + (++count), new Object[] {conn, url});
        return conn;
    }

    public synchronized static String getSqlMapString() throws SQLException {
        String text = "";
        for (Iterator it = pool.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            Object[] value = (Object[]) entry.getValue();
            if (((Connection) value[0]).isClosed()) {
                it.remove();
            } else {
                text += entry.getKey() + " " + value[1] + "\n";
            }
        }
        return text;
    }

    public synchronized static void killConnection(String key) throws SQLException {
        Object[] value = (Object[]) pool.remove(key);
        if (value != null) {
            ((Connection) value[0]).close();
        }
    }
}
