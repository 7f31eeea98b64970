/*
 * Tests DataSourceManager.initDataSource by binding jdbc.properties into a folder-based JNDI tree
 * and by expecting a missing properties file to raise FileNotFoundException. The other test
 * classes call bind to obtain the same DataSource.
 */
package com.sylarix.sysframework.persistence;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.Connection;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.Test;

public class DataSourceManagerTest {

    /** Binds the test jdbc.properties into target/jndi, whose jdbc/ folder must exist. */
    public static DataSource bind() throws Exception {
        File jndi = new File("target/jndi");
        new File(jndi, "jdbc").mkdirs();
        // InitialContext reads this property when it is created, so the property must be set
        // first.
        System.setProperty("java.naming.provider.url", jndi.toURI().toString());
        DataSourceManager.initDataSource("jdbc.properties");
        return (DataSource) new InitialContext().lookup("jdbc/sysframework");
    }

    @Test
    public void bindsPooledDataSource() throws Exception {
        Connection conn = bind().getConnection();
        try {
            // A row from "select 1" shows that the bound DataSource hands out working connections,
            // and the finally block closes the connection even if the assertion fails.
            assertTrue(conn.createStatement().executeQuery("select 1").next());
        } finally {
            conn.close();
        }
    }

    @Test(expected = FileNotFoundException.class)
    public void missingFileThrows() throws Exception {
        DataSourceManager.initDataSource("missing.properties");
    }
}
