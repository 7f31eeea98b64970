package com.sylarix.sysframework.persistence;

/**
 * <p>Description: Interface for all common methods with DAO</p>
 */
public interface CommonDao {
   /**
    * Clear object in persistence layer's cache
    */
   public void evict(Object object);

   /**
    * Synchronize with database
    */
   public void flush();

   /**
    * Test whether the column is exists in the table.
    */
   public boolean hasColumn(String tableName, String columnName);

   /**
    * Return the count using such as:select count(*) from fromToWhere clause
    */
   public int getCount(String fromToWhere);

   /**
    * Return the max no in the query, the query must has one column.
    * @param sql select max(serialno) from bb where a like 'b' this query must have one column.
    */
   public int getMaxNo(final String sql);

   /**
    * test whether the raw sql statement is right.
    * (only test whether the column name is invaild or table name is not exists,
    * but the column type is incompatible with the rule.)
    * @param sql select * from aa
    */
   public void testSQL(String sql);

   /**
    * get the column header names in a table.
    */
   public String[] getTableColumnNames(String table);
}
