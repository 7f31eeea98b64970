/*
 * Runs the library end to end as a caller would: it configures logging from the classpath
 * log4j.properties, binds the DataSource from jdbc.properties into a folder-based JNDI tree, fills
 * a small table and calls the DAO helpers on it, opens one connection through DBManager and one
 * through DbPool, and then serves JdbcMonitorServlet on localhost until the server stops.
 */
package com.sylarix.sysframework;

import com.sylarix.sysframework.log.Logger;
import com.sylarix.sysframework.monitor.JdbcMonitorServlet;
import com.sylarix.sysframework.persistence.CommonDaoHibernateImpl;
import com.sylarix.sysframework.persistence.DataSourceManager;
import com.sylarix.sysframework.reference.DBManager;
import com.sylarix.utility.database.DbPool;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.orm.hibernate5.LocalSessionFactoryBuilder;

/**
 * Example: uses every part of the library as a caller does, then serves the JDBC monitor
 * at http://localhost:PORT/jdbcmonitor (PORT from -Dport, 8080 by default) until stopped.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // getResource gives a URL, and going through URI to File yields a plain path, which works
        // only while the resource is a file on disk and not an entry inside a jar.
        Logger.configure(new File(Example.class.getResource("/log4j.properties").toURI()).getPath());
        Logger log = Logger.getLogger(Example.class);
        log.info("example", "Logger configured.");

        // The provider URL must be set before initDataSource and the InitialContext lookup, and
        // the jdbc subfolder must exist before the name jdbc/sysframework is bound under it.
        File jndi = new File("target/jndi");
        new File(jndi, "jdbc").mkdirs();
        System.setProperty("java.naming.provider.url", jndi.toURI().toString());
        DataSourceManager.initDataSource("jdbc.properties");
        DataSource ds = (DataSource) new InitialContext().lookup("jdbc/sysframework");

        JdbcTemplate jdbc = new JdbcTemplate(ds);
        jdbc.execute("create table ticket (no int, kind varchar(10))");
        for (int no = 1; no <= 3; no++) {
            // Rows 1 and 3 get kind "a" and row 2 gets "b", so two rows match kind 'a' and max(no)
            // is 3.
            jdbc.update("insert into ticket (no, kind) values (?, ?)", no, no == 2 ? "b" : "a");
        }

        CommonDaoHibernateImpl dao = new CommonDaoHibernateImpl();
        // The SessionFactory is built with no mapped entity classes.
        dao.setSessionFactory(new LocalSessionFactoryBuilder(ds).buildSessionFactory());
        System.out.println("hasColumn(ticket, kind): " + dao.hasColumn("ticket", "kind"));
        System.out.println("getCount(from ticket where kind = 'a'): "
            + dao.getCount("from ticket where kind = 'a'"));
        System.out.println("getMaxNo(select max(no) from ticket): "
            + dao.getMaxNo("select max(no) from ticket"));
        dao.testSQL("select no from ticket where kind = 'a'");
        System.out.println("testSQL(select no from ticket where kind = 'a'): passed");
        System.out.println("getTableColumnNames(ticket): "
            + Arrays.asList(dao.getTableColumnNames("ticket")));

        // Neither returned connection is closed, so the monitor page has one DBManager entry and
        // one DbPool entry to list and kill.
        DBManager.getConnection("jdbc/sysframework");
        DbPool.getConnection("jdbc:h2:mem:pool");

        // Integer.getInteger reads the system property "port" and falls back to 8080 when it is
        // absent or not a number.
        int port = Integer.getInteger("port", 8080).intValue();
        Server server = new Server(new InetSocketAddress("localhost", port));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(JdbcMonitorServlet.class, "/jdbcmonitor");
        server.setHandler(context);
        server.start();
        log.info("example", "JDBC monitor at http://localhost:" + port + "/jdbcmonitor");
        // join blocks the main thread until the server is stopped.
        server.join();
    }
}
