/*
 * Reads JDBC settings from a classpath properties file and binds two entries in a file-system JNDI
 * context. The first, under the fixed name "jdbc/cpds", is a DBCP adapter that opens raw driver
 * connections. The second, under the configured name, is a per-user pooled DataSource that draws
 * its connections from the adapter through that name. The adapter is bound first because the pool
 * reference points to it. The result is checked by looking up the pool and opening one connection.
 */
package com.sylarix.sysframework.persistence;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.sql.DataSource;

/**
 * <p>Title: Data Source Manager</p>
 * <p>Description: Bind Data Source to JNDI and the JNDI name is configured in the properties file.</p>
 *                 All file names can't be duplicated in the Classpath!!
 */
public class DataSourceManager {

	/**
	 * Load JDBC datasource properties from a file
	 * @param fileName properties file name
	 * @return The datasource's properties
	 */
	private static Properties loadJdbcProperties(String fileName)
			throws IOException {
		Properties p = new Properties();

		// The leading slash resolves the name from the classpath root, not from this class's
		// package.
		InputStream is = DataSourceManager.class.getResourceAsStream("/"
				+ fileName);
		// getResourceAsStream returns null when the resource is missing, which is turned into a
		// FileNotFoundException here.
		if (is == null)
			throw new FileNotFoundException("Can't find " + fileName
					+ " in classpath.");

		try {
			p.load(is);
		} finally {
			is.close();
		}

		// Missing keys are only reported on standard error; loading still returns the properties.
		String requiredProperties[] = { "jdbc.url", "jdbc.driverClassName",
				"jdbc.username", "jdbc.password", "jndi.name" };
		for (int i = 0; i < requiredProperties.length; i++) {
			if (!isPropertyExist(p, requiredProperties[i]))
				System.err.println("Can't find property " + requiredProperties[i]
						+ " in file " + fileName);
		}

		return p;
	}

	/**
	 * A value of only whitespace counts as missing, the same as an absent key.
	 */
	private static boolean isPropertyExist(Properties p, String key) {
		String value = p.getProperty(key);
		if (value == null || value.trim().length() == 0)
			return false;
		else
			return true;
	}

	/**
	 * Initialize JDBC DataSource's configuration and bind to JNDI using properties file. 
	 * @param fileName
	 * @throws Exception
	 */
	public static void initDataSource(String fileName) throws Exception {
		Properties p = loadJdbcProperties(fileName);

		// This is a JVM-wide system property, so later InitialContext objects created without
		// their own environment also use the file-system provider.
		System.setProperty("java.naming.factory.initial",
				"com.sun.jndi.fscontext.RefFSContextFactory");
		InitialContext ic = new InitialContext();

		Reference cpdsRef = new Reference(
				"org.apache.commons.dbcp.cpdsadapter.DriverAdapterCPDS",
				"org.apache.commons.dbcp.cpdsadapter.DriverAdapterCPDS", null);
		cpdsRef.add(new StringRefAddr("driver", p
				.getProperty("jdbc.driverClassName")));
		cpdsRef.add(new StringRefAddr("url", p.getProperty("jdbc.url")));
		cpdsRef.add(new StringRefAddr("user", p.getProperty("jdbc.username")));
		cpdsRef
				.add(new StringRefAddr("password", p
						.getProperty("jdbc.password")));
		// rebind replaces any existing entry, so each call overwrites the shared "jdbc/cpds"
		// adapter.
		ic.rebind("jdbc/cpds", cpdsRef);

		Reference ref = new Reference(
				"org.apache.commons.dbcp.datasources.PerUserPoolDataSource",
				"org.apache.commons.dbcp.datasources.PerUserPoolDataSourceFactory",
				null);
		// The pool finds its adapter by this JNDI name, not by a direct object reference.
		ref.add(new StringRefAddr("dataSourceName", "jdbc/cpds"));
		// Pool limits are added only when their keys are non-blank; otherwise the pool uses DBCP's
		// defaults.
		if (isPropertyExist(p, "jdbc.maxActive"))
			ref
					.add(new StringRefAddr("defaultMaxActive", p
							.getProperty("jdbc.maxActive")));
		if (isPropertyExist(p, "jdbc.maxIdle"))
			ref.add(new StringRefAddr("defaultMaxIdle", p
					.getProperty("jdbc.maxIdle")));
		if (isPropertyExist(p, "jdbc.maxWait"))
			ref.add(new StringRefAddr("defaultMaxWait", p
					.getProperty("jdbc.maxWait")));

		ic.rebind(p.getProperty("jndi.name"), ref);

		// The lookup goes through the pool factory, and opening and closing one connection proves
		// that the driver, URL and credentials work; any failure is thrown out of initDataSource.
		DataSource ds = (DataSource) ic.lookup(p.getProperty("jndi.name"));
		Connection conn = ds.getConnection();
		conn.close();

		System.out.println("Bind datasource \"" + p.getProperty("jndi.name")
				+ "\" success.");
	}
}
