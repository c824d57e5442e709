/*
 * Builds and manages the app's storage layout on external storage: a root folder named by
 * CARE_PATH_ROOT, with per-account folders and a default "User" folder, all as path strings ending
 * in the file separator. Folder and file work goes through the Storage helper created in the
 * constructor, which also supplies the root. The listing methods keep only .jpg, .jpeg, .png and
 * .mp4 files and return them newest first through sortNewestFirst. The two showDeleteDialog
 * methods ask for confirmation, delete through deleteSingleFile, then report the choice to an
 * ActionListeners callback.
 */
package com.norretro.ralvator.util;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.opcom.carev2.R;
import com.snatik.storage.Storage;
import com.snatik.storage.helpers.SizeUnit;
import com.norretro.ralvator.views.PublicDialog;
import com.norretro.ralvator.views.RecycleViewAdapter;
import com.norretro.ralvator.views.RecycleViewPresenter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * a library of FileManager;
 */
public class FileDataManager {
    private final String TAG = "FileDataManager";
    private final String CARE_PATH_ROOT = "OPCOMCare";
    private Context mContext;
    private Storage mStHandler;//the handler of local filefolder;
    private String mStorageRoot;//the root path of storage;

    private String mCarePathRoot;//the root path of care app storage;

    private String mUserDefaultPath;//the default path of user before have's login yet;

    public FileDataManager(Context context) {
        this.mContext = context;
        mStHandler = new Storage(context);
        // Both roots end in File.separator, so later paths are built by plain concatenation; an
        // external directory D gives mStorageRoot "D/" and mCarePathRoot "D/OPCOMCare/".
        mStorageRoot = String.format("%s%s", mStHandler.getExternalStorageDirectory(), File.separator);
        mCarePathRoot = String.format("%s%s%s", mStorageRoot, CARE_PATH_ROOT, File.separator);
    }


    /**
     * @param account :the path of all files created by user
     * @return
     */
    public String getPathByUser(String account) {
        // The account is trimmed before use, so " acct1 " gives the root plus "acct1/"; a null
        // account throws NullPointerException here.
        return (String.format("%s%s%s", getRootPath(), account.trim(), File.separator));
    }

    /**
     * @return :when the user data is default by have not login yet;
     */
    public String getDefaultUserPath() {
        return (String.format("%s%s%s", getRootPath(), "User", File.separator));
    }


    /**
     * @return :the root path of application ;
     */
    public String getRootPath() {
        return (mCarePathRoot);
    }

    /**
     * @param fileList : all files to be filter;
     * @return: filter resource files like *.png.jpg.mp4;
     */
    private List<File> FilterFiles(List<File> fileList) {
        // Matching entries are copied into a new list, so the caller's list is not reordered; a
        // null input yields an empty list, and null entries or empty paths are skipped.
        List<File> mediaFiles = new ArrayList<File>();
        if (fileList == null) {
            return mediaFiles;
        }

        for (File f : fileList) {
            if (f == null) {
                continue;
            }
            if (TextUtils.isEmpty(f.getPath())) {
                continue;
            }
            String path = f.getPath();
            // The suffix test is case-sensitive: "a.JPG" is dropped while "a.jpg" is kept, and a
            // directory whose name ends in one of these suffixes is kept too.
            if (path.endsWith(".jpg") || path.endsWith(".jpeg")
                    || path.endsWith(".png") || path.endsWith(".mp4")) {
                mediaFiles.add(f);
            }
        }

        // The new list is sorted in place by sortNewestFirst before it is returned.
        return sortNewestFirst(mediaFiles);
    }


    public enum FileType {
        Video, Image, NONE
    }

    /**
     * Uses the same case-sensitive suffixes as FilterFiles, so every file that passes that filter
     * maps to Image or Video; "clip.mp4" gives Video and "notes.txt" gives NONE, while a null path
     * throws.
     */
    public FileType getFileType(String path) {
        if (path.endsWith(".jpg") || path.endsWith(".jpeg")|| path.endsWith(".png")) {
            return FileType.Image;
        } else if (path.endsWith(".mp4")) {
            return FileType.Video;
        } else {
            return FileType.NONE;
        }
    }

    /**
     * @return all root files data absolutely;
     */
    public List<File> getCareRootFolderSet() {
        // Returns what the Storage helper lists for the root path, with no filtering or sorting
        // applied here.
        return mStHandler.getFiles(getRootPath());
    }


    /**
     * @return the image and video files in the account's Photo folder;
     */
    public List<File> getCareUserFolderSet(String account) {
        // This path is built under the app's own external files directory, obtained through
        // Apps.context, not under getRootPath; account "acct1" gives that directory plus
        // "/OPCOMCare/acct1/Photo".
        File file = new File(Apps.context.getExternalFilesDir("")
                .getAbsolutePath() + "/" + CARE_PATH_ROOT + "/" + account
                + "/" + "Photo");
        Log.e(TAG, "path" + file);
        // listFiles returns null when the folder is missing or unreadable, so that case falls
        // through to an empty list.
        File[] files = file.listFiles();

        List<File> fdata=new ArrayList<File>();
        if(files!=null&&files.length>0)
        {
            fdata=Arrays.asList(files);
        }//end if;

        // FilterFiles copies the fixed-size list from Arrays.asList before sorting, so the
        // returned list can be modified.
        return FilterFiles(fdata);
    }


    /**
     * get recent video;
     */
    private static void getVideoListNew1(File path) {
        List<File> fileList = new ArrayList<File>();
        File[] tempFile = path.listFiles();

        if (tempFile != null && tempFile.length > 0) {
            sortNewestFirst(Arrays.asList(tempFile));
        }
    }

    /**
     * sorting the list, newest first;
     *
     * @param list
     */
    public static List<File> sortNewestFirst(List<File> list) {
        // Sorts the given list in place by descending lastModified and returns that same list;
        // Collections.sort is stable, so files with equal times keep their input order, and files
        // whose time reads as 0, such as missing ones, go last.
        Collections.sort(list, new Comparator<File>() {
            @Override
            public int compare(File file1, File file2) {
                long time1 = file1.lastModified();
                long time2 = file2.lastModified();
                // Reversed ordering: an older file1 returns 1 and sorts after file2, so times 100
                // and 200 end up ordered 200, 100.
                if (time1 < time2) {
                    return 1;
                } else if (time1 == time2) {
                    return 0;
                }
                return -1;
            }
        });
        return list;
    }


    /*****---------File Detail info--------***/
    public double getFileSize(File f) {
        // Null or unreadable files report 0.0 instead of failing; otherwise the size comes from
        // the Storage helper in megabytes.
        if (f == null || !f.canRead()) {
            return 0.0;
        }
        return mStHandler.getSize(f, SizeUnit.MB);//Mb
    }

    public String getFileLastModifyTime(File f) {
        if (f == null || !f.canRead()) {
            return "";
        }
        return MyDateUtils.longToDateString(f.lastModified());
    }

    /**
     * get File Type;
     *
     * @param file of care app;
     * @return
     */
    public String getFileExtName(File file) {
        // The extension is taken from the path string without its dot, so ".../clip.mp4" gives
        // "mp4"; null or unreadable files give an empty string.
        if (file == null || !file.canRead()) {
            return "";
        }
        return MimeTypeMap.getFileExtensionFromUrl(file.toString());
    }

    public String getFileName(File file) {
        // The same readability guard as the other getters, so an existing but unreadable file
        // gives "" instead of its name.
        if (file == null || !file.canRead()) {
            return "";
        }
        return file.getName();
    }


    /**
     * modify the fileName message;
     *
     * @param pathFolder
     * @param oldFName
     * @param newFName
     * @return
     */
    public boolean renameFile(String pathFolder, String oldFName, String newFName) {
        // pathFolder must end with a separator because names are joined directly, as in
        // "D/OPCOMCare/acct1/" plus "a.jpg"; the result is whatever Storage.rename reports.
        String oldPath = String.format("%s%s", pathFolder, oldFName);
        String newPath = String.format("%s%s", pathFolder, newFName);
        return mStHandler.rename(oldPath, newPath);
    }

    /******************************OPERATE------FOLDER**********************************/
    /**
     * @param folderPath path of folder;
     */
    private void deleteFolder(String folderPath) {
        if (mStHandler.isDirectoryExists(folderPath)) {
            mStHandler.deleteDirectory(folderPath);
        }
    }

    /**
     * @param filePath: the path fo file;
     */
    public void deleteSingleFile(String filePath) {
        if (mStHandler.isFileExist(filePath)) {
            mStHandler.deleteFile(filePath);
        }
    }


    /**
     * delete all date;
     */
    public void deleteCareRootFolder() {
        String rootPath = getRootPath();

        // Removes the whole root tree, every account folder and the default User folder included,
        // with no existence check first.
        mStHandler.deleteDirectory(rootPath);

    }

    public void deleteCareAccountFolder(String account) {
        // Empty or null accounts are ignored, which keeps the call from resolving to the root path
        // itself and removing everything under it.
        if (TextUtils.isEmpty(account)) {
            return;
        }
        // The account is used untrimmed and without a trailing separator, unlike in getPathByUser.
        deleteFolder(String.format("%s%s", getRootPath(), account));
    }

    private void createFolder(String folder) {
        if (!mStHandler.isDirectoryExists(folder)) {
            mStHandler.createDirectory(folder);
        }
    }

    public void createFolderByAccount(String account) {
        if (TextUtils.isEmpty(account)) {
            // The same empty guard as the delete path; creation is skipped when the folder already
            // exists.
            return;
        }
        createFolder(String.format("%s%s", getRootPath(), account));//user
    }

    /**
     * when account is default ;
     */
    public void createDefaultUserFolder() {
        createFolder(getDefaultUserPath());
    }

    /**
     * interface of delete all files
     */
    public interface ActionListeners {
        /**
         * afterConfirm runs once the confirm handler has deleted the files; afterCancel runs from
         * the cancel handler.
         */
        void afterConfirm();

        void afterCancel();
    }

    /**
     * show the dialog of before delete;
     *
     * @param context
     */
    public void showDeleteDialog(Context context, RecycleViewPresenter presenter, final ActionListeners mListener) {
        // Without a presenter no dialog is shown and neither listener method is called.
        if (presenter == null)
            return;

        // The checked items are captured when the dialog opens, so selection changes while it is
        // visible do not change what gets deleted.
        final ArrayList<RecycleViewAdapter.Helper> Files = presenter.getItemDataChecked();

        PublicDialog.showDeleteDialog(context, context.getResources().getString(R.string.delete_msg), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                //operate file to delete;
                for (RecycleViewAdapter.Helper h : Files) {
                    // Each item's URL is used as a file path; entries whose file no longer exists
                    // are skipped by deleteSingleFile.
                    deleteSingleFile(h.getUrl());
                }

                if (mListener != null) {
                    mListener.afterConfirm();
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (mListener != null) {
                    mListener.afterCancel();
                }
            }
        });

    }


    /**
     * show the dialog of before delete;
     *
     * @param context
     */
    public void showDeleteDialog(Context context, String filePath, final ActionListeners mListener) {

        // Same flow as the presenter overload, for one path captured when the dialog is shown.
        PublicDialog.showDeleteDialog(context, context.getResources().getString(R.string.delete_msg), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                //operate file to delete;
                deleteSingleFile(filePath);
                if (mListener != null) {
                    mListener.afterConfirm();
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (mListener != null) {
                    mListener.afterCancel();
                }
            }
        });

    }

    public void getFileDate(String path) {
        File f = new File(path);
        Date date = new Date(f.lastModified());

    }
}
