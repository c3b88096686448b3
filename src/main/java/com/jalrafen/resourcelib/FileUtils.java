/*
 * Static file helpers: extracting one zip entry, copying a file through channels, creating the
 * empty .nomedia marker, and reading or writing a whole file as a string. Each method opens and
 * closes its own streams, and there is no shared state.
 */
package com.jalrafen.resourcelib;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Utility routines used in the manipulation of files...
 *
 */
public class FileUtils {
    // Extracts the first file entry of the zip archive to the given output path.
    public static boolean extractFile(String zipFile, String outputDirectoryRoot) throws IOException {
        boolean success = false;

        FileInputStream fis = null;
        ZipInputStream zis = null;
        try {

            fis = new FileInputStream(zipFile);
            zis = new ZipInputStream(fis);

            boolean done = false;
            while (!done) {
                ZipEntry entry = zis.getNextEntry();
                if (entry == null) {
                    done = true;
                } else {
                    if (!entry.isDirectory()) {
                        String entryDirectory = outputDirectoryRoot;

                        // The bytes are written to outputDirectoryRoot itself, so that argument is
                        // used as the target file path.
                        FileOutputStream fos = new FileOutputStream(entryDirectory);
                        int count;
                        byte[] buffer = new byte[2048];
                        while((count = zis.read(buffer, 0, buffer.length)) != -1) {
                            fos.write(buffer, 0, count);
                        }

                        fos.close();

                        // Stops after the first non-directory entry. An archive with only
                        // directories, or with no entries, returns false.
                        done = true;
                        success = true;
                    }
                    zis.closeEntry();
                }
            }

        } finally {
            // we must always close the zip file.
            if (zis != null) {
                zis.close();
            }
            if (fis != null) {
                fis.close();
            }
        }

        return success;
    }

    public static void copy(File in, File out) throws IOException {
        FileInputStream fis = null;
        FileOutputStream fos = null;

        try {
            // Removes any existing target first. The result of delete is ignored, and the
            // FileOutputStream then creates or truncates the file anyway.
            out.delete();
            fis = new FileInputStream(in);
            fos = new FileOutputStream(out);

            FileChannel src = fis.getChannel();
            FileChannel dest = fos.getChannel();

            src.transferTo(0, src.size(), dest);
        } finally {
            if (fis != null) {
                fis.close();
            }

            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * Creates an empty ".nomedia" file only when the folder already exists. The Android media
     * scanner skips folders that hold this file. IOException is swallowed, so failure is silent.
     */
    public static void createNoMediaFile(String folderPath) {
        File folder = new File(folderPath);
        if (folder.exists()) {
            File nomedia = new File(folder + "/.nomedia");
            if (!nomedia.exists()) {
                try {
                    FileOutputStream fos = new FileOutputStream(nomedia);
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static String read(String path) throws IOException
    {
        return read(new File(path));
    }

    public static String read(File file) throws IOException
    {
        return read(new FileInputStream(file));
    }

    public static String read(InputStream stream) throws IOException
    {
        Scanner scanner = new Scanner(stream, "UTF-8");
        // The delimiter "\A" matches only at the start of input, so next() returns the whole
        // stream as one token. Empty input gives null, not "". Closing the scanner also closes the
        // stream.
        scanner.useDelimiter("\\A");
        String contents = scanner.hasNext() ? scanner.next() : null;
        scanner.close();
        return contents;
    }

    public static void write(String contents, File file) throws IOException {
        BufferedOutputStream bos = null;

        try {
            bos = new BufferedOutputStream(new FileOutputStream(file), 2048);

            // getBytes() with no argument uses the platform default charset.
            byte[] byteContent = contents.getBytes();
            bos.write(byteContent, 0, byteContent.length);
        } finally {
            if (bos != null) {
                bos.close();
            }
        }
    }
}
