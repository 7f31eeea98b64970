package com.sylarix.sysframework.persistence;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.dao.InvalidDataAccessResourceUsageException;
import org.springframework.jdbc.support.rowset.SqlRowSet;

public class CommonDaoHibernateImpl extends BaseDaoHibernateImpl
implements CommonDao {

    /**
     * Caches hasColumn results under a lower-case "table|column" key, shared by all instances and
     * never cleared. A column added after its first check still reads false until restart.
     */
    private static Map map = Collections.synchronizedMap( new HashMap());

    /**
     * Test whether the column is exists in the table.
     */
    public boolean hasColumn(String tableName,String columnName) {
       boolean result = true;
       tableName = tableName.toLowerCase();
       columnName = columnName.toLowerCase();
       String key = tableName + "|" + columnName;
       if (map.containsKey(key)) {
          return ((Boolean) map.get(key)).booleanValue();
       }

       StringBuffer sql = new StringBuffer(100);
       // "where 1=0" returns no rows, so only the validity of the statement is tested. Only
       // InvalidDataAccessResourceUsageException counts as absent; any other exception propagates
       // and is not cached.
       sql.append("select ").append(columnName).append(" from ").append(tableName).append(" where 1=0 ");

       try {
         HibernateSQLQuery hsq = new HibernateSQLQuery(sql.toString());
         this.queryList(hsq);
       }
       catch (InvalidDataAccessResourceUsageException e) {
          result = false;
       }
       map.put(key,new Boolean(result));

       return result;
    }

    /**
     * Clear object in persistence layer's cache
     */
    public void evict(Object object) {
       if (object != null) {
          getHibernateTemplate().evict(object);
       }
    }

    /**
     * Synchronize with database
     */
    public void flush() {
       getHibernateTemplate().flush();
    }

    /**
     * Return the count using such as:select count(*) from fromToWhere clause
     */
    public int getCount(String fromToWhere) {
       int count = 0;
       StringBuffer sql = new StringBuffer(100);
       sql.append("select count(*) ");
       sql.append(fromToWhere);
       HibernateSQLQuery hsq = new HibernateSQLQuery(sql.toString());

       count = this.queryIntegerResult(hsq);

       return count;
    }

    /**
     * Return the max no in the query, the query must has one column.
     * @param sql select max(serialno) from bb where a like 'b' this query must have one column.
     */
    public int getMaxNo(final String sql) {
      int maxNo = 0;
      // This check is case-insensitive and matches "max" anywhere in the text, including inside a
      // column name.
      if(sql.toLowerCase().indexOf("max") == -1){
        throw new IllegalArgumentException("getMaxNo's sql must have max.");
      }
      HibernateSQLQuery hsq = new HibernateSQLQuery(sql);

      Integer value = this.queryIntegerResult(hsq);
      // A null result, as max() gives over no rows, returns 0.
      if(value != null){
        maxNo = value.intValue();
      }

      return maxNo;
   }

   /**
    * test whether the raw sql statement is right.
    * (only test whether the column name is invaild or table name is not exists,
    * but the column type is incompatible with the rule.)
    * @param sql select * from aa
    */
   public void testSQL(String sql) {
      if (sql == null || sql.trim().length() == 0) {
         throw new IllegalArgumentException("sql is empty.");
      }
      if (sql.indexOf(";") != -1) {
         throw new IllegalArgumentException(
                 "multi sql statement is not allow.");
      }
      sql = sql.trim().toLowerCase();
      // Lower-casing first lets the regex match any case, and \b stops "somewhere" from counting.
      // "select * from aa" becomes "select * from aa where 1=0"; a statement that already has a
      // where clause gets " and 1=0".
      sql = sql + (sql.matches("(?s).*\\bwhere\\b.*") ? " and 1=0" : " where 1=0");

      super.getJdbcTemplate().execute(sql);

   }

    /**
     * get the column header names in a table.
     */
    public String[] getTableColumnNames(String tableName) {

        SqlRowSet rs = getJdbcTemplate().queryForRowSet("select * from " + tableName + " where 1=0");

        // No row comes back; the column names come from the metadata alone.
        rs.next();

        String[] names = rs.getMetaData().getColumnNames();

        return names;
    }
}
