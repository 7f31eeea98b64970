package com.sylarix.sysframework.reference;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * <p>Description: Opens JDBC connections from the DataSources bound by DataSourceManager
 * and keeps the open ones for the JDBC monitor.</p>
 */
public class DBManager {

    // key -> Connection
    private static Map connections = new LinkedHashMap();

    // key -> "jndi name, time opened"
    private static Map descriptions = new LinkedHashMap();

    /**
     * Keys count up from 1 and are not reused within one JVM. Both maps and this counter change
     * only inside the synchronized methods.
     */
    private static int lastKey = 0;

    /**
     * Open a connection from the DataSource bound under the JNDI name.
     */
    public synchronized static Connection getConnection(String jndiName) throws Exception {
        // The lookup throws NamingException when nothing is bound under the name, and then no key
        // is used.
        DataSource ds = (DataSource) new InitialContext().lookup(jndiName);
        Connection conn = ds.getConnection();
        // The first key is "1". LinkedHashMap keeps insertion order, so the listing shows the
        // oldest connection first.
        String key = String.valueOf(++lastKey);
        connections.put(key, conn);
        descriptions.put(key, jndiName + " opened at " + new Date());
        return conn;
    }

    /**
     * Return one line for each connection still open: key, JNDI name, time opened.
     */
    public synchronized static String getSqlMapString() throws SQLException {
        StringBuffer sb = new StringBuffer();
        for (Iterator it = connections.keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();
            // Closed connections are pruned while listing. Removing through the iterator avoids
            // ConcurrentModificationException.
            if (((Connection) connections.get(key)).isClosed()) {
                it.remove();
                descriptions.remove(key);
            } else {
                sb.append(key).append(" ").append(descriptions.get(key)).append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Close the connection kept under the key and forget it.
     */
    public synchronized static void killConnection(String key) throws SQLException {
        // An unknown key removes nothing and throws nothing. The entry is dropped before close, so
        // it is forgotten even if close throws.
        Connection conn = (Connection) connections.remove(key);
        descriptions.remove(key);
        if (conn != null) {
            conn.close();
        }
    }
}
