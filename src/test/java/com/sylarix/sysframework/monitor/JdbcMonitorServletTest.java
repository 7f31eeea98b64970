/*
 * Starts Jetty on a free loopback port with JdbcMonitorServlet at /jdbcmonitor. For DBManager and
 * for DbPool, it checks that an open connection appears on the page, that a kill action with an
 * unknown key changes nothing, and that a kill with the listed key closes that connection and
 * drops its line. DataSourceManagerTest.bind supplies the JNDI DataSource that DBManager looks up.
 */
package com.sylarix.sysframework.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sylarix.sysframework.persistence.DataSourceManagerTest;
import com.sylarix.sysframework.reference.DBManager;
import com.sylarix.utility.database.DbPool;

import java.net.InetSocketAddress;
import java.net.URL;
import java.sql.Connection;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class JdbcMonitorServletTest {
    private static Server server;
    private static String url;

    @BeforeClass
    public static void start() throws Exception {
        DataSourceManagerTest.bind();
        // Port 0 lets the system pick a free port, and the real port is read from the first
        // connector after start.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(JdbcMonitorServlet.class, "/jdbcmonitor");
        server.setHandler(context);
        server.start();
        url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort()
            + "/jdbcmonitor?actionType=";
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static String get(String query) throws Exception {
        // The "\\A" delimiter makes Scanner return the whole body as one token, and an empty body
        // would throw NoSuchElementException.
        return new Scanner(new URL(url + query).openStream(), "UTF-8").useDelimiter("\\A").next();
    }

    private static void listsAndKills(Connection conn, String actionType, String name) throws Exception {
        // Group 1 captures the key that precedes the name, for example "1" in "1 jdbc/sysframework
        // opened at ..." or "pool-1" in "pool-1 jdbc:h2:mem:pool".
        Matcher m = Pattern.compile("(\\S+) " + Pattern.quote(name)).matcher(get(""));
        assertTrue(m.find());
        String line = m.group();
        // The page is expected to list connections after any action and to leave everything in
        // place when the key is unknown.
        String listing = get(actionType + "&key=unknown");
        assertTrue(listing.contains(line));
        assertEquals(listing, get(""));
        get(actionType + "&key=" + m.group(1));
        // conn is the object the manager returned, so this confirms that the kill closed that very
        // connection.
        assertTrue(conn.isClosed());
        assertFalse(get("").contains(line));
    }

    @Test
    public void listsAndKillsDBManagerConnection() throws Exception {
        listsAndKills(DBManager.getConnection("jdbc/sysframework"), "killdbmanager", "jdbc/sysframework");
    }

    @Test
    public void listsAndKillsDbPoolConnection() throws Exception {
        listsAndKills(DbPool.getConnection("jdbc:h2:mem:pool"), "killdbpool", "jdbc:h2:mem:pool");
    }
}
