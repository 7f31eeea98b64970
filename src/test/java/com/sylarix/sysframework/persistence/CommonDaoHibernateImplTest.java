/*
 * Tests CommonDaoHibernateImpl on the DataSource from DataSourceManagerTest.bind, with an item
 * table mapped to the Item entity and a ticket table reached only through SQL. All tests share one
 * static DAO and database, and only countsAndMaxNo inserts ticket rows, so its first check sees
 * that table empty.
 */
package com.sylarix.sysframework.persistence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBuilder;
import org.springframework.transaction.support.TransactionTemplate;

public class CommonDaoHibernateImplTest {

    @Entity
    @Table(name = "item")
    public static class Item {
        @Id
        int id;
        String name;
    }

    private static SessionFactory sessionFactory;
    private static CommonDaoHibernateImpl dao = new CommonDaoHibernateImpl();
    private static JdbcTemplate jdbc;

    @BeforeClass
    public static void setUp() throws Exception {
        DataSource ds = DataSourceManagerTest.bind();
        jdbc = new JdbcTemplate(ds);
        jdbc.execute("create table item (id int primary key, name varchar(20))");
        jdbc.execute("create table ticket (no int, kind varchar(10))");
        // Registering Item is required for the get(Item.class, ...) call in the flush test.
        sessionFactory = new LocalSessionFactoryBuilder(ds).addAnnotatedClasses(Item.class)
            .buildSessionFactory();
        dao.setSessionFactory(sessionFactory);
    }

    @Test
    public void hasColumn() {
        // The table name is passed in upper case and the column in lower case, and a match is
        // still expected.
        assertTrue(dao.hasColumn("TICKET", "kind"));
        assertFalse(dao.hasColumn("ticket", "missing"));
    }

    @Test
    public void countsAndMaxNo() {
        // max over an empty table yields SQL NULL, which the test expects to come back as 0, and a
        // query without max is expected to be rejected.
        assertEquals(0, dao.getMaxNo("select max(no) from ticket"));
        assertThrows(IllegalArgumentException.class, () -> dao.getMaxNo("select no from ticket"));
        for (int no = 1; no <= 3; no++) {
            jdbc.update("insert into ticket (no, kind) values (?, ?)", no, no == 2 ? "b" : "a");
        }
        // The kinds a, b, a give two 'a' rows, and the numbers 1 to 3 give a maximum of 3.
        assertEquals(2, dao.getCount("from ticket where kind = 'a'"));
        assertEquals(3, dao.getMaxNo("select max(no) from ticket"));
    }

    @Test
    public void testSQLAndColumnNames() {
        dao.testSQL("select no from ticket where kind = 'a'");
        dao.testSQL("select * from ticket");
        assertThrows(DataAccessException.class, () -> dao.testSQL("select missing from ticket where 1=1"));
        // Blank SQL and a trailing semicolon are expected to fail with IllegalArgumentException,
        // while an unknown column is expected to surface as Spring's DataAccessException.
        assertThrows(IllegalArgumentException.class, () -> dao.testSQL(" "));
        assertThrows(IllegalArgumentException.class, () -> dao.testSQL("select no from ticket where 1=1;"));
        // The column names come back in upper case because that is how the database reports the
        // unquoted identifiers.
        assertArrayEquals(new String[] {"NO", "KIND"}, dao.getTableColumnNames("ticket"));
    }

    @Test
    public void flushWritesAndEvictDetaches() {
        jdbc.update("insert into item (id, name) values (?, ?)", 1, "old");
        // The transaction keeps one session for the whole callback, so the loaded item stays
        // managed, the change to name is written by flush, and the template commits when the
        // callback returns normally.
        new TransactionTemplate(new HibernateTransactionManager(sessionFactory)).execute(status -> {
            Item item = dao.getHibernateTemplate().get(Item.class, 1);
            item.name = "new";
            dao.flush();
            assertEquals("new", jdbc.queryForObject("select name from item where id = 1", String.class));
            // Once evicted, the item is no longer tracked, so later changes to it would not be
            // flushed.
            dao.evict(item);
            assertFalse(dao.getHibernateTemplate().contains(item));
            return null;
        });
    }
}
