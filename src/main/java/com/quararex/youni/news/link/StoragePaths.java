/*
 * Lays out the on-device cache for news channels and derives file names from URLs. getRootDir
 * resolves and creates the youni/.riches folder on external storage, getPapersDir places each
 * channel under papers/<sourceType> there, and the home, diary, pages.xml, date, page, image and
 * icon paths are built inside that channel folder. deleteDir and deleteContents clear a folder
 * tree recursively.
 */
package com.quararex.youni.news.link;

import android.os.Environment;

import com.quararex.youni.news.paper.cache.ChannelInfo;
import com.quararex.youni.news.paper.cache.NewsPage;
import com.quararex.youni.news.paper.cache.Page;

import java.io.File;
import java.util.Calendar;

/**
 * File path helper class.
 */
public final class StoragePaths {

    /**
     * Returns null when external storage is not mounted or the folder cannot be created; otherwise
     * the folder exists on return.
     */
    public static final String getRootDir() {
        String storageState = Environment.getExternalStorageState();
        if (!storageState.equals(Environment.MEDIA_MOUNTED)) {
            return null;
        }
        
        String ret = "" + Environment.getExternalStorageDirectory();
        ret = ret + File.separatorChar + "youni" + File.separatorChar + ".riches";

        File dir = new File(ret);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return null;
            }
        }
        return ret;
    }
    
    public static final String getPapersDir(String rootDir, ChannelInfo channel) {
        if (rootDir == null) {
            return null;
        }
        StringBuilder b = new StringBuilder();
        b.append(rootDir).append(File.separatorChar);
        b.append("papers").append(File.separatorChar);
        // The channel's source type, which ChannelListResponse fills from the server's channelId,
        // names the folder.
        b.append(channel.getSourceType());
        return b.toString();
    }
    
    public static final String getHomePath(String papersDir) {
        return papersDir + File.separatorChar + "home.html";
    }
    
    public static final String getDiaryPath(String papersDir) {
        return papersDir + File.separatorChar + "diary.gz";
    }

    public static final String getPagesXmlPath(String papersDir) {
        return papersDir + File.separatorChar + "pages.xml";
    }
    
    public static final String getDateDirForPage(String papersDir, Page page) {
        if (papersDir == null || page == null) {
            return null;
        }
        return getDateDir(papersDir, page.getDataId());
    }
    
    public static final String getDateDir(String papersDir, long page) {
        if (papersDir == null) {
            return null;
        }
        StringBuilder b = new StringBuilder();
        b.append(papersDir).append(File.separatorChar);
        // Uses the device's default time zone, so the year and month folders depend on it.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(page);
        b.append(cal.get(Calendar.YEAR)).append(File.separator);
        // Calendar.MONTH is zero-based, so a raw value of 2 (March) becomes 3 and is written as
        // 03, giving papersDir/YYYY/03/<millis>.
        int month = cal.get(Calendar.MONTH) + 1;
        if (month < 10) {
            b.append('0');
        }
        b.append(month).append(File.separatorChar);
        b.append(page);
        return b.toString();
    }
    
    /**
     * Delete the directory and files under the specified directory.
     */
    public static void deleteDir(String dirPath) {

        String temp = "";

        // Contents go first because File.delete cannot remove a non-empty directory; any exception
        // is printed and swallowed, so callers get no sign of failure.
        try {
            deleteContents(dirPath);
            temp = dirPath + File.separatorChar;
            File deleteFile = new File(temp);
            deleteFile.delete();

        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    private static boolean deleteContents(String dirPath) {

        File dir = new File(dirPath);

        boolean result = false;

        // A missing path or a plain file is left untouched and yields false.
        if (dir.exists() && dir.isDirectory()) {

            String[] tmp = dir.list();

            for (int i = 0; i < tmp.length; i++) {

                File temp = null;

                if (dirPath.endsWith(File.separator)) {

                    temp = new File(dirPath + tmp[i]);

                } else {

                    temp = new File(dirPath + File.separator + tmp[i]);

                }

                if (temp.isFile()) {

                    temp.delete();

                }

                // Subfolders are cleared here and again inside deleteDir before removal; result
                // turns true only when some subfolder was found, and file deletions alone leave it
                // false.
                if (temp.isDirectory()) {

                    deleteContents(dirPath + "/" + tmp[i]);// Delete the folder's contents.

                    deleteDir(dirPath + "/" + tmp[i]);// Delete the folder itself.

                    result = true;
                }

            }

        }

        return result;

    }

    public static String getFileExtension(String url) {

        if (url == null) {
            return null;
        }

        int len = url.length();
        // A '?' at index 0, or no '?' at all, means the whole string is searched.
        int s1 = url.lastIndexOf('?');
        if (s1 <= 0) {
            s1 = len;
        }

        int s2 = url.lastIndexOf('.', s1 - 1);

        // No dot, or a dot only at index 0, gives null; otherwise the dot is kept, e.g.
        // a/b.jpg?x=1 gives s1 7, s2 3 and returns .jpg.
        if (s2 <= 0) {
            return null;
        }
        // Only dots before the '?' are considered, so s2 is always less than s1.
        return url.substring(s2, s1);
    }

    public static String getPagePath(Page page, String papersDir, NewsPage newspage) {
        // Cached pages sit directly in the channel folder, others in its pages subfolder; the name
        // comes from the NewsPage url name.
        if (page.isCached()) {
            return papersDir + File.separatorChar + newspage.getUrlName();
        } else {
            return papersDir + File.separatorChar + "pages" + File.separatorChar + newspage.getUrlName();
        }
    }

    public static String getFileName(String url) {
        if (url == null) {
            return null;
        }

        int len = url.length();
        int s1 = url.lastIndexOf('?');
        if (s1 <= 0) {
            s1 = len;
        }

        // With no slash s2 is -1, so the name starts at index 0; e.g. x/img.png?v=2 gives img.png.
        int s2 = url.lastIndexOf('/', s1 - 1);

        return url.substring(s2 + 1, s1);
    }

    public static String getImagePath(Page page, String papersDir, NewsPage newspage) {
        if (papersDir == null) {
            return null;
        }
        // Same split as getPagePath, using the image name.
        if (page.isCached()) {
            return papersDir + File.separatorChar + newspage.getImgName();
        } else {
            return papersDir + File.separatorChar + "pages" + File.separatorChar + newspage.getImgName();
        }
    }
    public static String getIconPath(String rootPath, ChannelInfo channel)
    {
    	String papersdir = getPapersDir(rootPath, channel);
    	String iconPath = papersdir + File.separator + "icon_image.jpg";
    	File file = new File(iconPath);
    	// Returns the icon path only when the file is already on disk.
    	if(!file.exists())
    	{
    		return null;
    	}
    	return iconPath;
    }
}
