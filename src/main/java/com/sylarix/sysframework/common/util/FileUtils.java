package com.sylarix.sysframework.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * <p>Description: Small helpers for reading and writing whole text files.</p>
 */
public class FileUtils {

    private static final String ENCODING = "UTF-8";

    /**
     * Return the file kept for a class and suffix in the temp folder;
     * it is the same file from run to run.
     */
    public static File getUniqueFile(Class c, String suffix) {
        // The name depends only on the class name and suffix, so every call and every run for the
        // same class and suffix gives the same path in the temp folder.
        return new File(System.getProperty("java.io.tmpdir"), c.getName() + suffix);
    }

    /**
     * Replace the content of the file with the text.
     */
    public static void write(String text, File file) throws IOException {
        // FileOutputStream truncates an existing file, so shorter text leaves no old bytes behind.
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes(ENCODING));
        } finally {
            out.close();
        }
    }

    /**
     * Return the whole text of the file.
     */
    public static String read(File file) throws IOException {
        // Decodes with the same UTF-8 that write uses, so text written here reads back unchanged.
        return new String(Files.readAllBytes(file.toPath()), ENCODING);
    }
}
