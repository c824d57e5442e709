/*
 * Builds storage paths for photos and videos under the first or second external storage root,
 * chosen by the static sdcardItem that every path, save and size method reads, and creates missing
 * folders on the way. The timestamp methods return a .jpg, .mp4 or .avi name under a fixed parent
 * folder without creating the file, while the save methods write bytes or JPEG-compressed bitmaps
 * themselves. It also lists images in one folder, walks a folder tree into the shared videoList,
 * reports space in MB and deletes folder trees. Caught exceptions are printed and become null or a
 * silent return.
 */
package com.norretro.ralvator.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * 维护图片和视频的保存路径
 */
public class PathConfig {
	private static final String PHOTOS = "Photos";
	private static final String VIDEOS = "Videos";
	/**
	 * Fixed subfolder that the timestamp path methods put under the storage root. Its leading
	 * slash follows root + "/", and File folds the repeated separator into one when it normalizes
	 * the name.
	 */
	private static final String PARENTFOLDER = "/OPCOMCare/OPCOM Care User";
	public static final String VIDEOS_PATH = "/OPCOMCare/OPCOM Care User";
	/**
	 * Returns a relative path built from the stored user name, with no storage root in front;
	 * nothing is created on disk.
	 */
	public static String getPhotosPath() {
		return "/OPCOMCare/" + SPreferences.getUserName(Apps.context) + "/Photo/";
	}
	/**
	 * Shared by every path, save and size method below; the default selects the first external
	 * root.
	 */
	public static SdcardSelector sdcardItem = SdcardSelector.BUILT_IN;
	public static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 1; // 写SD卡权限申请
	public static enum SdcardSelector {
		BUILT_IN, EXTERNAL
	}

	/**
	 * An instance call that changes the static choice, so it affects every caller of the static
	 * methods.
	 */
	public void setSdcardItem(SdcardSelector sdcardItem) {
		PathConfig.sdcardItem = sdcardItem;
	}

	/**
	 * 获取图片保存路径，内置SD卡-----sdcard1//OPCOMCare/OPCOM Care User 外置SD卡-----sdcard2//OPCOMCare/OPCOM Care User
	 * 
	 * @return
	 */
	public static String getPhotoPath() {
		String path = null;
		try {
			if (sdcardItem == SdcardSelector.BUILT_IN) {
				String firstPath = SdCardUtils.getFirstExternPath();
				path = firstPath + "/";
			} else {
				String secondPath = SdCardUtils.getSecondExternPath();
				// For the external choice, a missing second card ends the call with null before
				// any folder is made.
				if (secondPath == null) {
					return null;
				}
				path = secondPath + "/";
			}
			String fileFolderPath = path + PARENTFOLDER + "/";
			File fileFolder = new File(fileFolderPath);
			if (!fileFolder.exists()) { // 如果目标目录不存在，则创建
				fileFolder.mkdirs();
			}
			// 照片的命名，目标文件夹下，以当前时间数字串为名称，即可确保每张照片名称不相同。
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
			long temp = System.currentTimeMillis();
			// java.sql.Date extends java.util.Date and keeps the full millisecond time, so the
			// pattern still prints hours, minutes and seconds: 14 digits, then the extension.
			Date date = new Date(temp);
			String str = format.format(date);

			path = fileFolderPath + str + ".jpg";
			// Only the name is produced; the caller must create and write the file.
			path = new File(path).getAbsolutePath();
		} catch (Exception e) {
			// Any exception thrown on the way turns the result into null.
			path = null;
			e.printStackTrace();
		}
		return path;
	}

	/**
	 * 获得视频保存路径，内置SD卡-----sdcard1/Mochi/视频目录/ 外置SD卡-----sdcard2/Mochi/视频目录/
	 * 
	 * @param folderName
	 *            Mochi/视频目录
	 * @param fileName
	 *            2016.mp4
	 * @return
	 */
	public String getVideoPath(String folderName, String fileName) {
		// Unlike the timestamp methods, folderName goes straight under the root, without the fixed
		// parent folder.
		String path = null;
		try {
			if (sdcardItem == SdcardSelector.BUILT_IN) {
				String firstPath = SdCardUtils.getFirstExternPath();
				path = firstPath + "/" + folderName + "/";
			} else {
				String secondPath = SdCardUtils.getSecondExternPath();

				if (secondPath == null) {
					return null;
				}
				path = secondPath + "/" + folderName + "/";
			}
			
			File fileFolder = new File(path);
			if (!fileFolder.exists()) { // 如果目标目录不存在，则创建
				fileFolder.mkdirs();
			}
			path = path + fileName;// 2016.mp4
			File f = new File(path);
			// An empty file is created here, so the returned path already exists on disk.
			if (!f.exists()) {
				f.createNewFile();
			}
			path = f.getAbsolutePath();
		} catch (Exception e) {
			path = null;
			e.printStackTrace();
		}
		return path;
	}

	/**
	 * 获取视频保存路径，内置SD卡-----sdcard1//OPCOMCare/OPCOM Care User 外置SD卡-----sdcard2//OPCOMCare/OPCOM Care User
	 * 
	 * @return
	 */
	public static String getVideoPath() {
		// Same steps as getPhotoPath, ending in .mp4 instead of .jpg.
		String path = null;
		try {
			if (sdcardItem == SdcardSelector.BUILT_IN) {
				String firstPath = SdCardUtils.getFirstExternPath();
				path = firstPath + "/";
			} else {
				String secondPath = SdCardUtils.getSecondExternPath();
				if (secondPath == null) {
					return null;
				}
				path = secondPath + "/";
			}

			String fileFolderPath = path + PARENTFOLDER + "/";
			File fileFolder = new File(fileFolderPath);
			if (!fileFolder.exists()) { // 如果目标目录不存在，则创建
				fileFolder.mkdirs();
			}

			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
			long temp = System.currentTimeMillis();
			Date date = new Date(temp);
			String str = format.format(date);

			path = fileFolderPath + str + ".mp4";
			path = new File(path).getAbsolutePath();
		} catch (Exception e) {
			path = null;
			e.printStackTrace();
		}
		return path;
	}

	/**
	 * Same steps again with the .avi extension. getVideoList lists such a file only when a .jpg
	 * with the same base name sits beside it.
	 */
	public static String getAVIPath() {
		String path = null;
		try {
			if (sdcardItem == SdcardSelector.BUILT_IN) {
				String firstPath = SdCardUtils.getFirstExternPath();
				path = firstPath + "/";
			} else {
				String secondPath = SdCardUtils.getSecondExternPath();
				if (secondPath == null) {
					return null;
				}
				path = secondPath + "/";
			}
			
			String fileFolderPath = path + PARENTFOLDER + "/";
			File fileFolder = new File(fileFolderPath);
			if (!fileFolder.exists()) { // 如果目标目录不存在，则创建
				fileFolder.mkdirs();
			}

			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
			long temp = System.currentTimeMillis();
			Date date = new Date(temp);
			String str = format.format(date);

			path = fileFolderPath + str + ".avi";
			path = new File(path).getAbsolutePath();
		} catch (Exception e) {
			path = null;
			e.printStackTrace();
		}
		return path;
	}
	/**
	 * 获得根目录路径
	 * 
	 * @return
	 */
	public static String getRootPath() {
		// Bare storage root with nothing appended or created. savePhotoBmp uses it only to test
		// that the chosen card is present.
		String path = null;
		if (sdcardItem == SdcardSelector.BUILT_IN) {
			path = SdCardUtils.getFirstExternPath();
		} else {
			path = SdCardUtils.getSecondExternPath();
			if (path == null) {
				return null;
			}
		}
		return path;
	}
    /**
     * Save image data to the specified path.
     *
     * 保存图片数据到指定路径
     *
     */
	public static void savePhoto(Context context, String folderName, String fileName, byte[] data) {
		// A missing root makes the save a no-op, and I/O errors below are only printed, so the
		// caller cannot tell whether data was written.
		String path = getRootPath();
		if (path == null) {
			return;
		}
		try {
			String fileFolderPath = path + "/" + folderName + "/";
			File fileFolder = new File(fileFolderPath);
			if (!fileFolder.exists()) { // 如果目标目录不存在，则创建
				fileFolder.mkdirs();
			}
			// folderName is relative to the root and fileName to that folder. An existing file
			// with that name is opened for writing and its old content is truncated.
			File f = new File(fileFolderPath, fileName);
			if (!f.exists()) {
				f.createNewFile();
			}
			path = f.getAbsolutePath();
			Log.e("path", path);
			// try-with-resources closes the stream even when write throws.
			try (FileOutputStream fos = new FileOutputStream(path)) {
				fos.write(data, 0, data.length);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * fileFolderPath is used as given, not joined to the root; the root lookup only stops the save
	 * when the chosen card is missing. The bitmap is stored as JPEG at quality 90, whatever
	 * fileName's extension says.
	 */
	public static void savePhotoBmp(Context context, String fileFolderPath, String fileName, Bitmap bitmap) {
		String path = getRootPath();
		if (path == null) {
			return;
		}
		try {
			File fileFolder = new File(fileFolderPath);
			if (!fileFolder.exists()) { // 如果目标目录不存在，则创建
				fileFolder.mkdirs();
			}
			File f = new File(fileFolderPath, fileName);
			if (!f.exists()) {
				f.createNewFile();
			}
			path = f.getAbsolutePath();
			Log.e("path", path);
			try (FileOutputStream fos = new FileOutputStream(path)) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    /**
     * Save an Image bitmap to the specified path.
     *
     * 保存bitmap类型的图片到指定路径
     *
     * @param bitmap
     */
    public static String savePhoto(Context context, Bitmap bitmap) {
        String path = getRootPath();
        if (path == null) {
            return null;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss",
                    Locale.getDefault());
            long temp = System.currentTimeMillis();
            Date date = new Date(temp);
            String str = format.format(date);
            // The same parent folder that the timestamp methods use.
            String fileFolderPath = path + "//OPCOMCare/OPCOM Care User/";
			Log.d("PathConfig", "save file:"+fileFolderPath);
			File fileFolder = new File(fileFolderPath);
            if (!fileFolder.exists()) { // 如果目标目录不存在，则创建
                fileFolder.mkdirs();
                Log.d("PathConfig:", "create folder " + fileFolderPath);
            }
            String name = str + ".jpg";
			File f = new File(fileFolderPath, name);

			if (!f.exists()) {
				f.createNewFile();
			}
			path = f.getAbsolutePath();
			Log.e("path", path);
			try (FileOutputStream fos = new FileOutputStream(path)) {
				// JPEG at quality 80, lower than the 90 used by savePhotoBmp.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			}
			// Runs after the try-with-resources block has closed the stream, so the file is
			// complete when it is handed to the media store.
			AlbumNotifyHelper.insertImageToMediaStore(context, path, 0L);
			return path;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 获取目录下的图片列表
	 * 
	 * @param mediaFolder
	 * @return
	 */
	public static List<String> getImagesList(File mediaFolder) {
		List<String> imagelist = new ArrayList<String>();
		// 获取目录下后缀为.bmp/.jpg/.png的图片列表
		File[] imgfiles = mediaFolder.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				// Only regular files whose lowercased path ends in .bmp, .jpg or .png count, so
				// "IMG.JPG" is listed too; subfolders are not searched.
				if (file.isFile()
						&& (file.getAbsolutePath().toLowerCase().endsWith(".bmp")
								|| file.getAbsolutePath().toLowerCase().endsWith(".jpg") ||
								file.getAbsolutePath().toLowerCase().endsWith(".png"))) {
					return true;
				}
				return false;
			}
		});

		// 把文件列表添加到List里面
		if (imgfiles != null && imgfiles.length > 0) {
			for (File f : imgfiles) {
				if (imagelist.indexOf(f.getAbsolutePath()) == -1) {
					imagelist.add(f.getAbsolutePath());
				}
			}
		}
		// Names are times, so name order is time order: the last entry is the newest.
		Collections.sort(imagelist);

		return imagelist;
	}

	/**
	 * Shared result buffer. Both walkers append to it, so they must only run inside getVideosList
	 * after a fresh list has been set.
	 */
	private static List<String> videoList = new ArrayList<String>();

	/**
	 * 递归获取目录下面的视频文件列表
	 * 
	 * @param mediaFolder
	 * @return
	 */
	public static List<String> getVideosList(File mediaFolder) {

		videoList = new ArrayList<String>(); // a list handed out earlier is left as it was
		// Avi clips are added first, then the 3gp, mp4 and mkv files, each group in walk order;
		// the combined list is not sorted.
		getVideoList(mediaFolder);// 带同名jpg的avi视频
		getVideoListNew(mediaFolder);// 3gp/mp4/mkv视频
		return videoList;

	}

	/**
	 * Recurses depth first. The local list is new in each call, so its duplicate check covers one
	 * folder only.
	 */
	private static void getVideoListNew(File mediaFolder) {
		List<String> list = new ArrayList<String>();
		File contents[] = mediaFolder.listFiles();
		// 把文件列表添加到List里面
		if (contents != null && contents.length > 0) {

			for (int i = 0; i < contents.length; i++) {
				if (contents[i].isFile()) {
					// 三种视频格式  3gp   mp4   mkv
					if (contents[i].getAbsolutePath().toLowerCase().endsWith(".3gp")
							||contents[i].getAbsolutePath().toLowerCase().endsWith(".mp4")
							||contents[i].getAbsolutePath().toLowerCase().endsWith(".mkv")) {

						String videoPath = contents[i].getAbsolutePath();
						File f = new File(videoPath);
						if (f.exists()) {
							if (list.indexOf(f.getAbsolutePath()) == -1) {
								list.add(f.getAbsolutePath());
								videoList.add(f.toString());
							}
						}
					}
				} else if (contents[i].isDirectory()) {
					String d_path = contents[i].getPath();
					// The test reads the whole path, so if mediaFolder itself lies under a
					// dot-folder, no subfolder of it is entered, though its own files are still
					// listed.
					if (d_path.indexOf("/.") == -1) {
						// 递归遍历子目录，跳过隐藏目录
						getVideoListNew(contents[i]);
					}
				}
			}
		}

	}

	// 带同名jpg的avi视频列表
	private static void getVideoList(File mediaFolder) {
		List<String> list = new ArrayList<String>();
		File contents[] = mediaFolder.listFiles();
		// 把文件列表添加到List里面
		if (contents != null && contents.length > 0) {

			for (int i = 0; i < contents.length; i++) {
				if (contents[i].isFile()) {
					if (contents[i].getAbsolutePath().toLowerCase().endsWith(".avi")) {
						String lowerAviPath = contents[i].getAbsolutePath().toLowerCase();
						String avi_path = contents[i].getAbsolutePath();
						String jpg_path = null;

						if (lowerAviPath.contains(".avi")) {
							// Swaps the last four characters for ".jpg": "clip.AVI" becomes
							// "clip.jpg", so where names are case-sensitive the companion must
							// carry that lowercase extension.
							jpg_path = avi_path.substring(0, avi_path.length() - 4) + ".jpg";
						}
						File f = new File(jpg_path);// 获取该视频对应的jpg
						if (f.exists()) {
							if (list.indexOf(f.getAbsolutePath()) == -1) {
								list.add(f.getAbsolutePath());
								// The jpg path is what gets deduplicated, but only the avi path
								// goes into the result.
								videoList.add(avi_path);// 只添加视频，不添加jpg
							}
						}
					}
				} else if (contents[i].isDirectory()) {
					String d_path = contents[i].getPath();
					if (d_path.indexOf("/.") == -1) {
						// 递归遍历子目录，跳过隐藏目录
						getVideoList(contents[i]);
					}
				}
			}
		}

	}

	/**
	 * 获取SD卡可用的存储空间（MB）
	 * 
	 * @return
	 */
	public static int getSdcardAvailableSize() {
		String path = getRootPath();
		if (path == null) { // the chosen card is not there
			return 0;
		}
		// 读取存储信息
		StatFs sf = new StatFs(new File(path).getPath());
		long blockSize = sf.getBlockSize();
		long availCount = sf.getAvailableBlocks();
		// The product is taken in long before it is scaled to MB. For example, 4096-byte blocks
		// times 1,000,000 free blocks is 4,096,000,000 bytes, and dividing by 1024 twice gives
		// 3906 after truncation.
		return (int) (blockSize * availCount / 1024 / 1024);
	}

	/**
	 * 获取SD卡总储存空间（MB）
	 * 
	 * @return
	 */
	public int getSdcardTotalSize() {
		String path = getRootPath();
		if (path == null) {
			return 0;
		}
		StatFs sf = new StatFs(new File(path).getPath());
		long blockSize = sf.getBlockSize();
		long sdcardTotal = sf.getBlockCount();
		// Same arithmetic over the card's total block count.
		return (int) (blockSize * sdcardTotal / 1024 / 1024);
	}

	/**
	 * 列表排序
	 * 
	 * @param videoLists
	 */
	public List<File> sortVideoList(List<File> videoLists) {
		Collections.sort(videoLists, new Comparator<File>() {
			@Override
			public int compare(File oldFile, File newFile) {
				// Long.compare orders oldest first without the overflow a subtraction cast to int
				// could cause. The list is sorted in place and the same list is returned.
				return Long.compare(oldFile.lastModified(), newFile.lastModified());
			}
		});
		return videoLists;
	}

	/**
	 * 删除一个文件夹内所有文件夹和文件
	 * 
	 * @param dir
	 */
	public static void deleteFiles(File dir) {
		if (dir.exists()) {
			if (dir.isFile()) {
				dir.delete();
			} else if (dir.isDirectory()) {
				// Children are removed first because File.delete does not remove a non-empty
				// directory. Failed deletes are ignored, and a missing path does nothing.
				File files[] = dir.listFiles();
				for (int i = 0; files != null && i < files.length; i++) {
					deleteFiles(files[i]);
				}
			}
			dir.delete();
		}
	}
}
