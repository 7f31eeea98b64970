/*
 * Tests Logger against log4j configs written into a temporary folder, each sending output to a
 * FileAppender with the pattern "%p %m%n" so that the written lines can be compared exactly. The
 * first test configures from a path, checks that the path is stored in the file getUniqueFile
 * returns, and expects a rewritten config with a later timestamp to take effect on the next log
 * call. The second test configures from a stream.
 */
package com.sylarix.sysframework.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sylarix.sysframework.common.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

// The file test runs first: until a file is loaded, a log call loads the one remembered from the last run.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoggerTest {
    /**
     * Each test gets a fresh root, so out.log starts out absent.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the same log4j.properties path on each call, so a second call overwrites the first
     * config.
     */
    private File config(String level, File out) throws IOException {
        File file = new File(tmp.getRoot(), "log4j.properties");
        FileUtils.write("log4j.rootLogger=" + level + ", A\n"
            + "log4j.appender.A=org.apache.log4j.FileAppender\n"
            + "log4j.appender.A.File=" + out.getAbsolutePath() + "\n"
            + "log4j.appender.A.layout=org.apache.log4j.PatternLayout\n"
            + "log4j.appender.A.layout.ConversionPattern=%p %m%n\n", file);
        return file;
    }

    @Test
    public void aConfiguresFromFileRemembersAndReloadsIt() throws Exception {
        File out = new File(tmp.getRoot(), "out.log");
        File file = config("INFO", out);
        Logger.configure(file.getPath());
        assertEquals(file.getPath(), FileUtils.read(FileUtils.getUniqueFile(Logger.class, ".config")));

        Logger log = Logger.getLogger(LoggerTest.class);
        assertSame(log, Logger.getLogger(LoggerTest.class.getName()));
        log.info("job", "started");
        log.debug("dropped");
        assertFalse(log.isDebugEnabled());
        // The two-argument call puts its first argument in brackets before the message, while the
        // one-argument debug call writes no prefix.
        assertEquals("INFO [job] started\n", FileUtils.read(out));

        // Pushing the timestamp 5 seconds past the first file's makes the change visible even
        // where file times are coarse, and the next debug call is expected to reload at DEBUG
        // level.
        config("DEBUG", out).setLastModified(file.lastModified() + 5000);
        log.debug("kept");
        assertTrue(log.isDebugEnabled());
        assertEquals("INFO [job] started\nDEBUG kept\n", FileUtils.read(out));
    }

    @Test
    public void bConfiguresFromStream() throws Exception {
        File out = new File(tmp.getRoot(), "out.log");
        Logger.configure(new FileInputStream(config("WARN", out)));
        Logger log = Logger.getLogger("stream");
        log.info("dropped");
        // An empty first argument is expected to produce no bracketed prefix at all, which gives
        // "ERROR kept".
        log.error("", "kept");
        assertFalse(log.isInfoEnabled());
        assertEquals("ERROR kept\n", FileUtils.read(out));
    }
}
