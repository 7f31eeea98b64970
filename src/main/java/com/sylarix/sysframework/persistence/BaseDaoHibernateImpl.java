package com.sylarix.sysframework.persistence;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.orm.hibernate5.HibernateCallback;
import org.springframework.orm.hibernate5.SessionFactoryUtils;
import org.springframework.orm.hibernate5.support.HibernateDaoSupport;

/**
 * <p>Description: Base class of the DAOs, running native SQL through Hibernate and JDBC.</p>
 */
public class BaseDaoHibernateImpl extends HibernateDaoSupport {

    /**
     * Return the rows of the native SQL query.
     */
    public List queryList(final HibernateSQLQuery query) {
        // The SQL goes to the database as written, without HQL parsing, inside a Session managed
        // by HibernateTemplate.
        return (List) getHibernateTemplate().execute(new HibernateCallback() {
            public Object doInHibernate(Session session) throws HibernateException {
                return session.createNativeQuery(query.getSql()).list();
            }
        });
    }

    /**
     * Return the single value of the native SQL query, or null when it is null.
     */
    public Integer queryIntegerResult(final HibernateSQLQuery query) {
        // uniqueResult gives null when no row comes back and fails when more than one row does.
        Number value = (Number) getHibernateTemplate().execute(new HibernateCallback() {
            public Object doInHibernate(Session session) throws HibernateException {
                return session.createNativeQuery(query.getSql()).uniqueResult();
            }
        });
        // Drivers may return Long or BigDecimal for counts and aggregates, hence Number. intValue
        // drops fractions and wraps past int range, e.g. 3000000000L gives a negative int.
        return value == null ? null : new Integer(value.intValue());
    }

    /**
     * Return a JdbcTemplate over the DataSource of the SessionFactory.
     */
    public JdbcTemplate getJdbcTemplate() {
        // A new JdbcTemplate on each call, sharing the DataSource Hibernate uses.
        return new JdbcTemplate(SessionFactoryUtils.getDataSource(getSessionFactory()));
    }
}
