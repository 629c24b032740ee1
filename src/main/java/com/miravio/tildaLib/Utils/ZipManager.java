package com.miravio.tildaLib.Utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipManager {

    private static int BUFFER = 10240;
    /**
     * zip function
     * @param Path path that contain all the files to zip
     * @param filter which files to include
     * @param zipFileName full path name of the zipped file
     * @return true on success else false
     */
    public static boolean zip(String Path, final FilenameFilter filter, String zipFileName)
    {
        File f = new File(Path);
        // listFiles is not recursive and returns null when Path is not a readable directory. That
        // case and no matches both return false.
        File[] fl = f.listFiles(filter);
        if (fl == null || fl.length == 0)
            return false; // failed
        String[] _files = new String[fl.length];
        for (int i = 0; i < _files.length; i++) {
            _files[i] = fl[i].getAbsolutePath();
        }
        return zip(_files, zipFileName);
    }

    /**
     * zip function
     * @param _files array that contain all the files to zip
     * @param zipFileName full path name of the zipped file
     * @return true on success else false
     */
    public static boolean zip(String[] _files, String zipFileName) {

        BufferedInputStream origin = null;
        FileOutputStream dest = null;
        ZipOutputStream out = null;
        try
        {
            dest = new FileOutputStream(zipFileName);
            out = new ZipOutputStream(new BufferedOutputStream(dest));
            byte data[] = new byte[BUFFER];

            for (int i = 0; i < _files.length; i++)
            {
                Log.v("Compress", "Adding: " + _files[i]);
                FileInputStream fi = new FileInputStream(_files[i]);
                origin = new BufferedInputStream(fi, BUFFER);

                // The entry name is the part after the last '/', so folders are flattened. Two
                // files with the same name make putNextEntry throw, and zip returns false.
                ZipEntry entry = new ZipEntry(_files[i].substring(_files[i].lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, BUFFER)) != -1)
                {
                    out.write(data, 0, count);
                }
                close(origin);
                origin = null;
                close(fi);
            }
            // out closes before dest so buffered bytes and the zip's closing directory reach the
            // file; a failure there returns false. The finally calls then see null or already
            // closed streams.
            out.close();
            out = null;
            close(dest);
            dest = null;
        }
        catch (Throwable e)
        {
            // Any failure, including a missing or unreadable source file, returns false.
            return false; // failed to zip
        }
        finally
        {
            close(origin);
            close(dest);
            close(out);
        }
        return true;
    }

    private static void close(Closeable stream)
    {
        if(stream != null)
        {
            try
            {
                stream.close();
            }
            catch (Throwable e)
            {
            }
        }
    }
}
