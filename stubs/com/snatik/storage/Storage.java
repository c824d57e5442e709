// Stand-in for the third-party storage library (com.snatik.storage): a working replacement over
// java.io with only the members FileDataManager calls; not the library's code.
package com.snatik.storage;

import android.content.Context;
import android.os.Environment;

import com.snatik.storage.helpers.SizeUnit;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Storage {

    /**
     * The context is ignored here, unlike the library, which keeps it for app-internal paths.
     */
    public Storage(Context context) {
    }

    public String getExternalStorageDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** The entries of the directory, or null when it cannot be listed. */
    public List<File> getFiles(String dir) {
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return null;
        }
        return new ArrayList<File>(Arrays.asList(files));
    }

    /** Size of a file, or of everything under a directory, in the given unit. */
    public double getSize(File file, SizeUnit unit) {
        return (double) bytesOf(file) / unit.inBytes();
    }

    private long bytesOf(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long sum = 0;
        for (File child : children) {
            sum += bytesOf(child);
        }
        return sum;
    }

    public boolean rename(String fromPath, String toPath) {
        return new File(fromPath).renameTo(new File(toPath));
    }

    public boolean isDirectoryExists(String path) {
        return new File(path).isDirectory();
    }

    /** Deletes the directory and everything under it. */
    public boolean deleteDirectory(String path) {
        return deleteAll(new File(path));
    }

    private boolean deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        return file.delete();
    }

    public boolean isFileExist(String path) {
        return new File(path).isFile();
    }

    public boolean deleteFile(String path) {
        return new File(path).delete();
    }

    public boolean createDirectory(String path) {
        return new File(path).mkdirs();
    }
}
