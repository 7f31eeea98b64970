/*
 * Wraps log4j loggers, keeping one wrapper per name, and configures log4j from a properties file
 * path or from a stream. Loading by path records the file, its modification time and, through
 * FileUtils.write, its path in CONFIG_FILE. Every logging or level call runs checkConfig first.
 * Before any configuration succeeds, checkConfig loads the file whose path FileUtils.read returns
 * from CONFIG_FILE. After that, it reloads whenever the recorded file's modification time moves
 * forward. All configuration state is static and shared by every instance.
 */
package com.sylarix.sysframework.log;

import com.sylarix.sysframework.common.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;

public class Logger {
    //~ Instance fields ====================================================================
    // enabling us to access the methods of the underlying Category
    org.apache.log4j.Logger myLogger;

    //~ Static fields ======================================================================
    private static Hashtable loggers = new Hashtable();

    /**
     * Set only by a successful load; it decides which branch checkConfig takes.
     */
    private static boolean init = false;

    // Remembers the path of the last loaded configuration file
    private static final File CONFIG_FILE = FileUtils.getUniqueFile(Logger.class, ".config");

    /**
     * Holds the modification time read when the file was last loaded. For example, if it is 1000
     * and the file is saved at 2000, the next log call reloads it.
     */
    private static long lastModified = 0;

    /**
     * Stays null until reconfigure runs; configuring from a stream leaves it unchanged.
     */
    private static File localConfigFile;

    //~ Methods ============================================================================

    public synchronized static void configure(String fileName) throws Exception {
        // Once a load has succeeded, later calls are ignored even with another path; reconfigure
        // forces a reload.
        if (!init) {
            reconfigure(fileName);
        }
    }

    public synchronized static void reconfigure(String fileName) throws Exception {
        try {
            // These are recorded before loading, so a failed load still leaves this file to be
            // watched or retried by checkConfig.
            localConfigFile = new File(fileName);
            lastModified = localConfigFile.lastModified();

            // Persisting the path lets checkConfig find this file before anyone calls configure.
            FileUtils.write(fileName, CONFIG_FILE);
            PropertyConfigurator.configure(fileName);
            System.out.println("Success load Logger configuration at \"" + fileName + "\".");
            init = true;
        } catch (Exception e) {
            System.out.println("Fail load Logger configuration at \"" + fileName + "\".");
            // Rethrown so the caller sees the failure; init keeps its earlier value.
            throw e;
        }
    }

    public synchronized static void configure(InputStream inputStream) throws IOException {
        // Closing the buffered wrapper also closes the caller's stream.
        BufferedInputStream is = new BufferedInputStream(inputStream);
        Properties prop = new Properties();
        prop.load(is);
        is.close();
        configure(prop);
    }

    /**
     * Sets init but records no file, so change detection only applies to an earlier path-based
     * load.
     */
    private synchronized static void configure(Properties properties) {
        PropertyConfigurator.configure(properties);
        init = true;
    }

    public synchronized static Logger getLogger(Class name) {
        return getLogger(name.getName());
    }

    /**
     * Repeated calls with the same name return the same wrapper; the Hashtable and method lock
     * keep concurrent callers from creating two.
     */
    public synchronized static Logger getLogger(String name) {
        if (loggers.containsKey(name)) {
            return (Logger) loggers.get(name);
        } else {
            Logger log = new Logger();
            log.myLogger = org.apache.log4j.Logger.getLogger(name);
            loggers.put(name, log);
            return log;
        }
    }

    public void debug(String output) {
        this.debug(null, output);
    }

    public void info(String output) {
        this.info(null, output);
    }

    public void warn(String output) {
        this.warn(null, output);
    }

    public void error(String output) {
        this.error(null, output);
    }

    public void debug(String name, String output) {
        checkConfig();
        // A non-blank name is trimmed and prefixed, so name " db " with output "x" logs "[db] x";
        // a null or blank name leaves output as is.
        if ((name != null) && (name.trim().length() > 0)) {
            output = "[" + name.trim() + "] " + output;
        }
        myLogger.debug(output);
    }

    public void info(String name, String output) {
        checkConfig();
        if ((name != null) && (name.trim().length() > 0)) {
            output = "[" + name.trim() + "] " + output;
        }
        myLogger.info(output);
    }

    public void warn(String name, String output) {
        checkConfig();
        if ((name != null) && (name.trim().length() > 0)) {
            output = "[" + name.trim() + "] " + output;
        }
        myLogger.warn(output);
    }

    public void error(String name, String output) {
        checkConfig();
        if ((name != null) && (name.trim().length() > 0)) {
            output = "[" + name.trim() + "] " + output;
        }
        myLogger.error(output);
    }

    public boolean isDebugEnabled() {
        checkConfig();
        return myLogger.isDebugEnabled();
    }

    public boolean isInfoEnabled() {
        checkConfig();
        return myLogger.isInfoEnabled();
    }

    /**
     * log4j returns a null level when none is set on this logger itself, which is reported as
     * Integer.MAX_VALUE.
     */
    public final int getLevel() {
        checkConfig();
        if (myLogger.getLevel() == null) {
            return Integer.MAX_VALUE;
        } else {
            return myLogger.getLevel().toInt();
        }
    }

    public static boolean isInit() {
        return init;
    }

    private static void checkConfig() {
        try {
            if (!init) {
                // If CONFIG_FILE is missing, it is created so that the read below has a file to
                // work on.
                if (!CONFIG_FILE.exists()) {
                    try {
                        if (!CONFIG_FILE.createNewFile()) {
                            System.out.println(
                                "Create file " + CONFIG_FILE.getAbsolutePath() + " fail.");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (CONFIG_FILE.exists()) {
                    String fileName = FileUtils.read(CONFIG_FILE);
                    // Loads only when the stored path names an existing file.
                    if (new File(fileName).exists()) {
                        reconfigure(fileName);
                    }
                }
            } else {
                // Reloads when the watched file has been saved since it was last loaded.
                if (localConfigFile != null && lastModified < localConfigFile.lastModified()) {
                    reconfigure(localConfigFile.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            // Errors are printed, not thrown, so the log call goes on with the current
            // configuration.
            e.printStackTrace();
        }
    }
}
