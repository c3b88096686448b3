/*
 * Path, file and zip helpers that treat any path starting with "/android_asset/" as an entry in
 * the app's bundled assets and any other path as a plain file. Reading goes through
 * getInputStream, which opens assets through the AssetManager and files directly; writing goes
 * through getOutputStream, which first creates missing parent directories. copy and unzip build on
 * these two, and unzip of an asset first copies the archive into the storage cache so it can be
 * read as a normal file. Assets are only read: a move never deletes an asset source.
 */
package com.jalrafen.audiobible.util;

import android.content.Context;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.storage.StorageManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils {

    /**
     * Created on first use and then reused.
     */
    private static Logger _logger = null;
    private static Logger getLogger() {
        if (_logger == null) {
            _logger = LoggerFactory.getLogger( FileUtils.class );
        }
        return _logger;
    }

    private FileUtils() {}

    /**
     * Returns null when the path has no parent component: "a.txt" gives null, "/x/y/a.txt" gives
     * "/x/y".
     */
    public static String getParentDir( String path ) {
        File file = new File( path );
        return file.getParent();
    }

    public static String getFilename( String path ) {
        File file = new File( path );
        return file.getName();
    }

    /**
     * A relative path1 is resolved against the working directory; "/data" and "b/c" give
     * "/data/b/c".
     */
    public static String combine( String path1, String path2 ) {
        File file = new File( path1, path2 );
        return file.getAbsolutePath();
    }

    /**
     * Never throws: a null path, or any exception while checking, yields false.
     */
    public static boolean exists( String path ) {
        boolean result = false;

        try {

            if (path != null) {

                // Assets can't really be checked, so check that the path exists and that listing contents doesn't throw an exception
                if ( path.startsWith( "/android_asset/" ) ) {

                    try {

                        // An asset path counts as existing when the asset listing returns
                        // non-null; an IOException leaves the result false.
                        String[] filenames = FileUtils.list( path );
                        if ( filenames != null ) {
                            result = true;
                        }

                    } catch( IOException e ) {}

                } else {

                    File file = new File(path);
                    result = file.exists();

                }

            }

        } catch ( Exception e ) {
            getLogger().error( "Error checking if path exists: " + path, e );
        }

        return result;
    }

    /**
     * Returns an empty array, not null, when the directory is missing or unreadable, since
     * listFiles then returns null.
     */
    public static String[] listWithPath( String dirPath ) {
        File dir = new File( dirPath );

        String files[] = new String[0];

        File[] fileArray = dir.listFiles();
        if (fileArray != null) {
            List list = new ArrayList<>();

            for( File file : fileArray ) {
                list.add( file.getAbsolutePath() );
            }

            files = (String[]) list.toArray(new String[0]);
        }

        return files;
    }

    /**
     * Returns bare names without the directory prefix; for a plain path the result is null when
     * dirPath is not a readable directory.
     */
    public static String[] list( String dirPath ) throws IOException {
        String[] filenames = new String[0];

        //Asset
        if ( dirPath.startsWith("/android_asset/") ) {
            Context context = BibleApplication.getContext();
            // Stripping the prefix turns "/android_asset/books" into the asset-relative "books".
            filenames = context.getAssets().list( dirPath.replace( "/android_asset/", "" ) );

        //Normal File
        } else {
            File dir = new File( dirPath );
            filenames = dir.list();
        }

        return filenames;
    }

    /**
     * Creates only the last path component; parents are not created here.
     */
    public static void mkdir( String path ) {
        File dir = new File( path );
        dir.mkdir();
    }

    /**
     * An asset path is a directory only when listing it yields at least one entry, so an empty
     * asset folder and an asset file both report false.
     */
    public static boolean isDirectory( String path ) throws IOException {
        boolean result = false;

        //Asset
        if ( path.startsWith("/android_asset/") ) {
            String[] subDirs = list( path);

            if (subDirs.length != 0) {
                result = true;
            }

        //Normal File
        } else {

            File file = new File(path);
            result = file.isDirectory();

        }

        return result;
    }

    /**
     * Copies without deleting the source.
     */
    public static void copy( String src, String dst ) throws IOException {
        copy( src, dst, false );
    }

    public static void copy( String src, String dst, boolean deleteSrc ) throws IOException {

        /* Kind of a hack for single file.  But handles case where one is file.
         * and other is directory and in this case, it needs to be recursive.
         */
        File f = new File( src );
        File dest = new File( dst );
        // For a move, a rename is tried first; otherwise, or if it fails, the content is copied,
        // recursively for directories.
        if ( !deleteSrc || !f.renameTo( dest ) ) {

            // Directories are copied entry by entry, recursing with deleteSrc false so that only
            // the top-level source is removed afterwards, by the recursive delete below.
            if ( FileUtils.isDirectory(src) ) {
                mkdir( dst );
                String[] files = list( src );
                for( String fileName : files ) {
                    copy( FileUtils.combine( src, fileName), FileUtils.combine( dst, fileName), false );
                }

            } else {
                // Both streams are closed by try-with-resources even when copying throws, and
                // opening dst creates its missing parent directories.
                try (
                        InputStream in = getInputStream( src );
                        OutputStream out = getOutputStream( dst);
                ) {
                    copy(in, out);
                }
            }

        }//end if rename fails

        // This also runs after a successful rename; the source path is then gone, so delete just
        // returns false.
        if ( deleteSrc && !src.startsWith( "/android_asset/" ) ) {
            delete( src );
        }

    }

    /**
     * Moves all bytes in 8192-byte chunks but closes neither stream, so the caller keeps
     * ownership; this is what lets unzip reuse one ZipInputStream across entries.
     */
    private static void copy( InputStream in, OutputStream out ) throws IOException {

        BufferedInputStream origin = new BufferedInputStream( in );
        BufferedOutputStream outputStream = new BufferedOutputStream( out );
        
        int BUFFER_SIZE = 8192;
        int count;          //Number of bytes read into the buffer
        byte data[] = new byte[BUFFER_SIZE];
        while ( ( count = origin.read( data, 0, BUFFER_SIZE) ) != -1) {
            outputStream.write( data, 0, count );
        }

        // The buffered wrapper is never closed, so without this flush the last partial chunk would
        // stay in memory.
        outputStream.flush();

        // For real files, syncing the descriptor forces the written bytes to the storage device
        // before returning.
        if ( out instanceof FileOutputStream ) {
            FileOutputStream fout = (FileOutputStream) out;
            FileDescriptor fd = fout.getFD();
            fd.sync();
        }

    }
    
    /**
     * With no filenames, every entry is extracted under destDirPath with its relative path;
     * otherwise only entries with exactly those names are extracted, and names not in the archive
     * are skipped.
     */
    public static void unzip( String zipFilePath, String destDirPath, String... filenames ) throws IOException {

        String assetZip = "/android_asset/";

        //Asset
        if ( zipFilePath.startsWith( assetZip ) ) {

            // The archive is copied to the cache under its last path segment, replacing any
            // earlier copy, and unzipped from there: "/android_asset/books/nt.zip" becomes
            // "nt.zip" in the cache directory.
            String assetName = zipFilePath.substring( zipFilePath.lastIndexOf("/" ) + 1 );

            String cacheDir = Managers.get( StorageManager.class ).getCachePath();
            String cacheFile = combine( cacheDir, assetName );
            delete( cacheFile );
            copy( zipFilePath, cacheFile );
            unzip( cacheFile, destDirPath, filenames );

        //Normal File
        } else {

            InputStream is = null;
            OutputStream os = null;

                try {

                    if ( filenames == null || filenames.length == 0 ) {
                        is = new ZipInputStream(getInputStream(zipFilePath));

                        ZipEntry entry;
                        while ((entry = ((ZipInputStream) is).getNextEntry()) != null) {
                            // Each entry's target is checked against the destination directory
                            // before anything is written.
                            String filePath = resolveEntryPath(destDirPath, entry.getName());

                            // Directory entries write nothing; their folders appear when
                            // getOutputStream creates the parents of a file inside them.
                            if (!entry.isDirectory()) {
                                // if the entry is a file, extracts it
                                try {
                                    os = getOutputStream(filePath);
                                } catch (Exception e) {
                                    os = getOutputStream(filePath);
                                }

                                copy(is, os);

                                os.close();

                            }//end if not directory

                            ((ZipInputStream) is).closeEntry();

                        }//end while there are more entries
                    } else {
                        ZipFile zipFile = new ZipFile(zipFilePath);

                        for ( String filename : filenames) {
                            ZipEntry entry;

                            entry = zipFile.getEntry( filename );
                            if ( entry != null) {
                                is = zipFile.getInputStream(entry);

                                try {
                                    String filePath = combine(destDirPath, filename);
                                    os = getOutputStream(filePath);

                                } catch (Exception e) {
                                    os = getOutputStream(filename);
                                }

                                copy(is, os);
                                is.close();
                                os.close();

                            }//end if other
                        }
                    }//end if

                } finally {
                    // Closes the current input and the most recent output even when extraction
                    // throws.
                    if ( is != null ) {
                        is.close();
                    }

                    if ( os != null ) {
                        os.close();
                    }
                }//end try catch

        }//end if asset

    }

    /**
     * Rejects entry names that leave destDirPath once canonicalised: with destDirPath "/d",
     * "a/b.txt" gives "/d/a/b.txt", while "../x" resolves to "/x" and throws. The returned path is
     * the combined, uncanonicalised one.
     */
    private static String resolveEntryPath( String destDirPath, String entryName ) throws IOException {
        String filePath = combine( destDirPath, entryName );
        String basePath = new File( combine( destDirPath, "." ) ).getCanonicalPath();
        // The trailing separator keeps a sibling such as "/dx" from matching the prefix "/d".
        if ( !basePath.endsWith( File.separator ) ) {
            basePath += File.separator;
        }
        String targetPath = new File( filePath ).getCanonicalPath();
        if ( !targetPath.startsWith( basePath ) ) {
            throw new IOException( "Zip entry is outside of the destination directory: " + entryName );
        }
        return filePath;
    }

    /**
     * Every file is stored flat under its name after the last '/', so two inputs sharing a file
     * name make putNextEntry throw a ZipException.
     */
    public static void zip( String[] files, String zipFilePath) throws IOException {
        FileOutputStream fos = null;
        ZipOutputStream zos = null;

        try {

            fos = new FileOutputStream(zipFilePath);
            zos = new ZipOutputStream(new BufferedOutputStream( fos ) );

            byte[] buffer = new byte[2048];
            for ( String filePath : files) {
                FileInputStream is = new FileInputStream( filePath );
                BufferedInputStream origin = new BufferedInputStream(is, buffer.length);

                int dotIndex = filePath.lastIndexOf( "/" );
                ZipEntry entry = new ZipEntry( filePath.substring( dotIndex + 1 ) );
                zos.putNextEntry( entry );

                int count;
                while ( ( count = origin.read( buffer, 0, buffer.length ) ) != -1) {
                    zos.write( buffer, 0, count );
                }

                origin.close();
            }

        } finally {
            // Closing zos finishes the archive and also closes fos through the buffered stream.
            if ( zos != null) {
                zos.close();
            }

            if ( fos != null ) {
                fos.close();
            }
        }

    }

    /**
     * The index counts only file entries: for entries "dir/", "a.txt", "dir/b.txt", index 1
     * selects "dir/b.txt". Returns false, and creates no output, when the archive holds fewer than
     * nZipItemIndex + 1 files.
     */
    public static boolean extractFile( int nZipItemIndex, String filepathZip, String filepathExtractOut )
            throws IOException
    {

        try (FileInputStream fis = new FileInputStream( filepathZip );
             ZipInputStream zis = new ZipInputStream(fis))
        {

            boolean bDone = false;
            boolean bFound = false;
            int nZipItemCount = 0;

            while (!bDone) {
                ZipEntry entry = zis.getNextEntry();

                if (entry != null) {

                    if (!entry.isDirectory()) {

                        if (nZipItemCount == nZipItemIndex) {

                            bFound = true;
                            bDone = true;

                            // Write file
                            int count;
                            byte buffer[] = new byte[2048];
                            BufferedInputStream bis = new BufferedInputStream(zis);
                            // An existing output file is overwritten.
                            FileOutputStream fos = new FileOutputStream(filepathExtractOut);
                            while ((count = bis.read(buffer, 0, 2048)) != -1)
                                fos.write(buffer, 0, count);
                            fos.close();

                        }

                        zis.closeEntry();

                        nZipItemCount++;

                    }//end if not directory

                } else {
                    bDone = true;
                }//end if

            }//end while

            return bFound;

        }//end try (...)

    }

    public static String read( String filePath ) throws IOException {
        return read( getInputStream( filePath ) );
    }

    public static String read( File file ) throws IOException {
        return read( new FileInputStream( file ) );
    }

    /**
     * Reads the whole stream as UTF-8; the "\\A" delimiter makes the first token the entire input.
     * Returns null for an empty stream, and closing the scanner closes the stream.
     */
    public static String read( InputStream is ) {
        Scanner scanner =new Scanner( is, "UTF-8");
        String result = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : null;
        scanner.close();
        return result;
    }
    /**
     * Unlike read, returns "" for an empty stream and leaves the stream open.
     */
    public static String readText(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int r;
        while ((r = in.read(buf)) != -1) bos.write(buf, 0, r);
        return bos.toString(java.nio.charset.StandardCharsets.UTF_8.name());
    }


    public static void write( String content, String filePath ) throws IOException {

        // Encodes with the platform default charset, UTF-8 on Android; an existing file is
        // replaced.
        try (BufferedOutputStream out = new BufferedOutputStream(getOutputStream(filePath), 1024 * 2)) {
            byte buffer[] = content.getBytes();
            out.write(buffer, 0, buffer.length);
        }
    }

    public static boolean delete( String path ) {
        return delete( new File( path ) );
    }

    /**
     * Children are deleted first because a directory must be empty to be removed; the result
     * reflects only the top-level file.
     */
    public static boolean delete( File file ) {

        if ( file.isDirectory() ) {
            String[] files = file.list();

            if ( files != null ) {

                for ( String fileName : files ) {
                    delete( new File( file, fileName ) );

                }
            }
        }

        return _delete( file );
    }

    /**
     * Deletion happens only through the rename: when renaming fails, for example because the file
     * is missing, nothing is deleted and false is returned. The temporary name appends the current
     * time in milliseconds to the full path.
     */
    private static boolean _delete( File file ) {

        boolean result = false;

        //rename to a unique temporary name first, then delete that
        File tmpFile = new File( file.getAbsolutePath() + System.currentTimeMillis() );

        //we rename
        if( !file.renameTo( tmpFile ) ) result = false;
        else result = tmpFile.delete();

        return result;
    }

    //Input Stream
    private static InputStream getInputStream( String path ) throws IOException {
        InputStream is = null;

        // Asset paths open through the AssetManager with the prefix removed; all other paths open
        // as a FileInputStream.
        if ( path.startsWith( "/android_asset/" ) ) {
            String assetPath = path.replace( "/android_asset/", "" );
            is = BibleApplication.getContext().getAssets().open( assetPath );

        } else {

            is = getInputStream( new File(path) );

        }

        return is;
    }

    private static InputStream getInputStream( File file ) throws IOException {
        return new FileInputStream( file );
    }

    private static OutputStream getOutputStream( String path) throws IOException {
        return getOutputStream( new File(path) );
    }

    private static OutputStream getOutputStream( File file ) throws IOException {

        // mkdirs returns false when the parents already exist, the usual case, so only a fresh
        // creation is logged; opening the stream then truncates any existing file.
        if ( file.getParentFile().mkdirs() )
            getLogger().debug( "dirs made for "+ file.getAbsolutePath() );

        return new FileOutputStream( file );
    }

}
