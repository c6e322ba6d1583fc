/*
 * Extracts a zip archive into a target directory in two passes over its entries. The first pass
 * collects the distinct first path segments to choose the root name dirName, and the second pass
 * creates directories and copies files. With ignoreFirstLevel, each entry's first segment is
 * dropped so the contents land directly under the target. Otherwise a root directory named dirName
 * is created first and must not already exist. Every output path is checked to resolve inside the
 * target, and ".sh" files are made executable.
 */
package com.velrerix.tcruntime.instance.internal.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Unzip {
    private static final String SCRIPT_EXTENSION = ".sh";
    /**
     * unzip will only work if the zip file has one root directory
     * or none and uses the zip file name as the root directory name
     */
    ZipFile zipFile;
    Enumeration<? extends ZipEntry> entries;
    String dirName;
    
    /**
     * The archive is opened here and closed when unzip finishes or fails, so each instance
     * supports one unzip call.
     */
    public Unzip( String path ) throws IOException {
        zipFile = new ZipFile( path );
    }
    
    public void unzip( File targetDir ) throws Exception {
        unzip( targetDir, true );
    }

    public void unzip( File targetDir, boolean ignoreFirstLevel ) 
    throws Exception {
        if( zipFile == null ) 
            throw new NullPointerException( "Invalid zipFile" );
        
        List<String> dirNames = new ArrayList<String>();
        int dirCount = 0;
        entries = zipFile.entries();
        while ( entries.hasMoreElements() ) {
            ZipEntry entry = entries.nextElement();
            String entryName = entry.getName( );
            if( ignoreFirstLevel ) {
                // For example, "tpl/conf/x.xml" becomes "/conf/x.xml". Its slash is then at index
                // 0, so the segment recorded below is "" for every nested entry.
                entryName = belowFirstLevel( entryName );
            }
            int pos = entryName.indexOf( '/' );
            // Entries with no slash are top-level files and contribute no directory name.
            if( pos == -1 )
                continue;
            entryName = entryName.substring( 0, pos );
            if( !dirNames.contains( entryName ) ) {
                dirNames.add( entryName );
                dirCount += 1;
            }
        }

        // Without ignoreFirstLevel, an archive whose entries all start with "tpl/" gives dirName
        // "tpl". Two or more distinct first segments fall back to the ZipFile's name, which is the
        // path given to the constructor.
        if( dirCount == 1 ) {
            dirName = dirNames.get( 0 );
        } else {
            dirName = zipFile.getName();
        }
        
        try {
            // An Enumeration can be walked only once, so a fresh one is needed for the second
            // pass.
            entries = zipFile.entries();
            if( !ignoreFirstLevel ) {
                // Need to create the template directory as it will not be 
                // in the list of zip entries
                File templateDir = new File( targetDir.getAbsolutePath() + 
                        File.separator + dirName );
                if( templateDir.exists() ) {
                    throw new Exception( "Directory " + templateDir.getCanonicalPath() 
                                + " already exists" );
                } else {
                    if( ! templateDir.mkdir() ) {
                        throw new Exception( "Unable to create directory " + 
                            templateDir );
                    }
                }
            }
   
            while ( entries.hasMoreElements() ) {
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName( );
                if( ignoreFirstLevel ) {
                    entryName = belowFirstLevel( entryName );
                }
                // Directory entries end with "/", so "tpl/" is never a prefix of dirName "tpl".
                // That root either already exists or resolves to the target itself, so it is
                // skipped as existing.
                if ( entry.isDirectory() && ! dirName.startsWith( entryName ) ) {
                    // Assume directories are stored parents first then children.
                    File dir = new File( targetDir.getCanonicalPath() + 
                        File.separator + entryName );
                    // This runs before anything is created, so an entry such as "tpl/../../x/" is
                    // rejected before its directory is made.
                    checkInsideTarget( targetDir, dir );
                    if ( !dir.exists( ) ) {
                         if( ! dir.mkdir() ) {
                             throw new Exception( "Unable to create directory: " + 
                                 dir.getCanonicalPath() );
                         } 
                    } else {
                        continue;
                    }
                } else {
                    String target = null;
                    if( ignoreFirstLevel ) {
                        // With dirName "", trimKey leaves the name unchanged, so "/conf/x.xml" is
                        // written to target/conf/x.xml; the doubled separator resolves away.
                        target = targetDir.getCanonicalPath() + File.separator + 
                            trimKey( entryName, dirName );
                    } else {
                        target = targetDir.getCanonicalPath() + File.separator + 
                        entryName;
                    }
                    checkInsideTarget( targetDir, new File( target ) );
                    copyInputStream( 
                        zipFile.getInputStream( entry ), 
                        new BufferedOutputStream( 
                            new FileOutputStream( target ) ) );
                    // The file is already closed at this point, because copyInputStream closes
                    // both streams.
                    fixFileMode( target );
                }
            }
        } catch ( IOException ioe ) {
            // The failure is printed here and then rethrown, so callers still see the IOException.
            System.err.println( "Unhandled exception:" );
            ioe.printStackTrace();
            throw ioe;
        } finally {
            zipFile.close( );
        }
    }

    /**
     * The entry's path from its first slash on; an entry with no slash lies at the top level and
     * keeps its name.
     */
    private static String belowFirstLevel( String entryName ) {
        int pos = entryName.indexOf( '/' );
        return pos == -1 ? entryName : entryName.substring( pos );
    }

    /**
     * Both paths are canonicalized first, so ".." segments and symbolic links are resolved before
     * the comparison.
     */
    private static void checkInsideTarget( File targetDir, File file ) throws Exception {
        String basePath = targetDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The separator is appended so that a base of /a/target does not accept /a/target2/x as
        // being inside it.
        String prefix = basePath.endsWith( File.separator ) ? basePath : basePath + File.separator;
        if ( !filePath.equals( basePath ) && !filePath.startsWith( prefix ) ) {
            throw new Exception( "Zip entry is outside of the target directory: " + filePath );
        }
    }

    /**
     * Drops the first root.length() characters of key without checking that key really starts with
     * root.
     */
    protected String trimKey( String key, String root ) {
        return key.substring( root.length() );
    }

    /**
     * Copies until read returns -1 (end of stream), then closes both streams, including the
     * caller's, also when the copy fails.
     */
    public final static void copyInputStream( InputStream in, OutputStream out )
                                           throws IOException {
        // Each read returns between 0 and 1024 bytes; only the bytes read are written.
        byte[] buffer = new byte[1024];
        int len;
        try {
            while( ( len = in.read( buffer ) ) >= 0 ) {
                out.write( buffer, 0, len );
            }
        } finally {
            in.close( );
            out.close( );
        }
    }

    /**
     * setExecutable(true, false) grants execute permission to all users, not only the owner, and
     * only for names ending in ".sh".
     */
    protected void fixFileMode( String target ) {
        if ( target.endsWith( SCRIPT_EXTENSION) ) {
            File file = new File( target  );
        
            file.setExecutable( true, false );
        }
    }
}
