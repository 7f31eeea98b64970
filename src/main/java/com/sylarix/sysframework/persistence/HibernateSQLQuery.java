package com.sylarix.sysframework.persistence;

/**
 * <p>Description: A native SQL query run through Hibernate.</p>
 */
public class HibernateSQLQuery {

    /**
     * Stored as given and never checked here; bad SQL fails only when the query runs.
     */
    private String sql;

    public HibernateSQLQuery(String sql) {
        this.sql = sql;
    }

    public String getSql() {
        return sql;
    }
}
