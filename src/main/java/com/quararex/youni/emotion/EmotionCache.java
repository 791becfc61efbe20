/*
 * Keeps emotion packages on external storage in an installed directory and a download directory,
 * plus a temp area that holds cached package icons, covers, the server's package list and a
 * per-package status file. In-memory state is kept in three static fields: the item lists of
 * installed packages (capped at 10 and guarded by their own monitor), a map from package id to
 * item file names, and a volatile flag. initEmotionListAsync fills both collections on a
 * background thread and sets the flag last, so checkEmotionAccess only rejects names once that
 * scan has run. listEmotions, parseEmotion and checkForUpdate merge installed, downloaded and
 * server-listed packages by lastUpdateTime. A newer archive replaces an installed one by deleting
 * it and then installing again.
 */
package com.quararex.youni.emotion;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.TextUtils;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.utils.SdCardUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class EmotionCache {

    /**
     * Root of every other path in this class, resolved once when the class loads from the external
     * storage directory.
     */
    private static final String emotionDir =
            Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator + "youni" + File.separator + "emotion";

    /** 安装目录
     * 
     * <pre>
     * 
     * emotion/.downloaded
     * 
     * </pre>
     */
    private static final String installedDir = emotionDir
            + File.separator + ".downloaded";

    /** 缓存目录 主要是包的图标和emotion列表配置文件
     * 
     * <pre>
     * 
     * emotion/.temp/emotionList.cfg
     * 
     * emotion/.temp/pkgId1
     * emotion/.temp/pkgId2
     * ...
     * 
     * emotion/.temp/pkgId1_t
     * emotion/.temp/pkgId2_t
     * ...
     * 
     * </pre>
     */
    public static final String tempDir = emotionDir + File.separator + ".temp";

    /** 下载目录 
     * 
     * <pre>
     *  emotion/download
     * </pre>
     */
    public static final String downloadDir = emotionDir + File.separator + "download";

    /** 全部列表配置文件
     * <pre>
     * tempDir/emotionList.cfg 
     * </pre>
     */
    public static final String emotionListFile = tempDir + File.separator + "emotionList.cfg";

    /**
     * 本地缓存的表情包状态文件
     * <pre>
     * tempDir/tempEmotionStatus.cfg
     * </pre>
     */
    public static final String tempStatusFile = tempDir + File.separator + "tempEmotionStatus.cfg";

    /**
     * 表情栏封面缓存目录
     * <pre>
     * tempDir/cover  
     * </pre>
     */
    public static final String coverDir = tempDir + File.separator + "cover";

    /**
     * 缓存 表情栏列表
     */
    private static ArrayList<ArrayList<EmotionPackageInfo>> installedLists = new ArrayList<ArrayList<EmotionPackageInfo>>();

    /**
     * Package id to the item file names it contains. initEmotionListAsync and registerPkgFiles
     * fill it, and checkEmotionAccess reads it. Every access holds this map's own monitor, which
     * is separate from the installedLists lock.
     */
    private static HashMap<String, ArrayList<String>> pkgFileNames = new HashMap<String, ArrayList<String>>();

    /**
     * initEmotionListAsync 中缓存的文件修改时间
     */
    private static HashMap<String, Long> fileModTimes = new HashMap<String, Long>();

    /**
     * Volatile so that checkEmotionAccess on other threads sees the value written at the end of
     * the background scan; while it is false, access checks let every name through.
     */
    private static volatile boolean initialized = false;

    /**
     * mkdirs also creates missing parents and has no effect on directories that already exist. Its
     * result is not checked, so a failure here only shows up later as a missing directory.
     */
    public static void createDirs() {
        File file = null;

        file = new File(emotionDir);
        file.mkdirs();
        file = new File(installedDir);
        file.mkdirs();
        file = new File(tempDir);
        file.mkdirs();
        file = new File(downloadDir);
        file.mkdirs();
    }

    /**
     * Splits each installed package's item list into pages of up to eight items, giving one list
     * of pages per package in installedLists order. For example, a package with 19 items yields
     * pages of 8, 8 and 3, and a package with 8 items yields one full page and no empty trailing
     * page.
     */
    public static ArrayList<ArrayList<ArrayList<EmotionPackageInfo>>> paginate(int numPerPage) {

        ArrayList<ArrayList<ArrayList<EmotionPackageInfo>>> result = new ArrayList<ArrayList<ArrayList<EmotionPackageInfo>>>();
        // Holding the lock keeps installEmotion, deleteEmotion and the background scan from
        // changing installedLists while it is copied.
        synchronized (installedLists) {
            int emotionNum = installedLists.size();

            for (int i = 0; i < emotionNum; i++) {
                ArrayList<ArrayList<EmotionPackageInfo>> emotionList = new ArrayList<ArrayList<EmotionPackageInfo>>();
                ArrayList<EmotionPackageInfo> list = installedLists.get(i);

                ArrayList<EmotionPackageInfo> pageList = null;
                int num = list.size();
                pageList = new ArrayList<EmotionPackageInfo>();
                for (int j = 0; j < num; j++) {
                    pageList.add(list.get(j));

                    // 每页固定 8 个，参数未使用
                    if (pageList.size() >= 8) {
                        emotionList.add(pageList);
                        pageList = new ArrayList<EmotionPackageInfo>();
                    }
                }
                // Adds the last partial page. When the item count is an exact multiple of eight,
                // the check is false and no empty page is added.
                if (pageList.size() > 0) {
                    emotionList.add(pageList);
                }
                result.add(emotionList);
            }
        }
        return result;
    }

    /**
     * Finds the archive whose info id equals pkgId and writes the item named name to path. It
     * returns that item's type on success, -2 if the item was opened but could not be written, and
     * -1 if no package yielded a stream for the item.
     */
    public static int extractEmotion(String pkgId, String name, String path) {
        boolean found = false;
        ResourceScanner scanner = new ResourceScanner();
        File dir = new File(installedDir);

        // The installed directory is searched first; the download directory is only reached when
        // no installed package returned a stream.
        if (dir.isDirectory()) {

            File[] files = dir.listFiles();
            if (files != null) {

                for (int i = 0; i < files.length; i++) {

                    // Entries for which readInfo returns null are not treated as packages and are
                    // skipped.
                    EmotionPackage pkgInfo = ResourceScanner.readInfo(files[i]);

                    if (pkgInfo != null && pkgInfo.id.equals(pkgId)) {

                        try {

                            EmotionPackageInfo info = new EmotionPackageInfo();
                            info.emotionName = name;
                            // info carries the item name into openItem, and its type field is what
                            // gets returned after the stream has been written.
                            InputStream inStream = scanner.openItem(files[i], info);

                            if (inStream != null) {

                                found = writeStream(inStream, path);
                                if (found) {

                                    inStream.close();
                                    return info.type;
                                } else {

                                    inStream.close();
                                    return -2;
                                }
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        }

        // Second pass, with the same rules, over archives in the download directory.
        dir = new File(downloadDir);

        if (dir.isDirectory()) {

            File[] files = dir.listFiles();
            if (files != null) {

                for (int i = 0; i < files.length; i++) {
                    EmotionPackage pkgInfo = ResourceScanner.readInfo(files[i]);

                    if (pkgInfo != null && pkgInfo.id.equals(pkgId)) {

                        try {

                            EmotionPackageInfo info = new EmotionPackageInfo();
                            info.emotionName = name;
                            InputStream inStream = scanner.openItem(files[i], info);

                            if (inStream != null) {

                                found = writeStream(inStream, path);
                                if (found) {

                                    inStream.close();
                                    return info.type;
                                } else {

                                    inStream.close();
                                    return -2;
                                }
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        }

        // No file in either directory matched pkgId and produced a stream for the item.
        return -1;
    }

    /**
     * Copies inStream to the file at path in 1 KB chunks and returns true only if the whole stream
     * was copied. The caller still owns inStream and must close it.
     */
    private static boolean writeStream(InputStream inStream, String path) {
        boolean ok = false;
        FileOutputStream outStream = null;

        try {

            try {

                // FileOutputStream creates the file or truncates an existing one, so a failed copy
                // can leave a partial file at path.
                outStream = new FileOutputStream(path);

                byte[] b = new byte[1024];
                int n;
                while ((n = inStream.read(b)) != -1) {
                    outStream.write(b, 0, n);
                    // Flushes after every chunk, so each chunk is handed on before the next read.
                    outStream.flush();
                }
                ok = true;
            } catch (IOException e) {

                // The I/O failure goes to SdCardUtil.isNoSpaceError before it is logged, and the
                // method then returns false.
                SdCardUtil.isNoSpaceError(e);

                e.printStackTrace();
            }
        } finally {

            // Closes the output in finally so the file handle is released on both success and
            // failure.
            if (outStream != null) {

                try {

                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ok;
    }

    /**
     * Starts a background thread that rebuilds the installed item lists the first time it runs,
     * and on every run refreshes the package-id to file-name map. A call returns at once; the
     * broadcast marks the end of the first list build.
     */
    public static void initEmotionListAsync() {
        Thread mThread = new Thread("initEmotionList") {

            @Override
            public final void run() {

                // Background priority keeps the directory and archive scans from competing with UI
                // work.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                createDirs();

                // The installed lists are rebuilt only until the first scan has completed. Later
                // calls skip straight to the file-name refresh below.
                if (!initialized) {

                    // The list is cleared and refilled under the lock, so paginate and
                    // installEmotion never see it half-built.
                    synchronized (installedLists) {
                        installedLists.clear();
                        File dir = new File(installedDir);
                        ResourceScanner scanner = new ResourceScanner();

                        if (dir.isDirectory()) {

                            File[] files = dir.listFiles();
                            if (files != null) {

                                for (int i = 0; i < files.length; i++) {

                                    ArrayList<EmotionPackageInfo> items = scanner
                                            .listItems(files[i]);
                                    // Only non-empty lists are added, which keeps the rule that
                                    // isInstalled and deleteEmotion rely on when they read get(0).
                                    if (items.size() > 0) {

                                        installedLists.add(items);
                                    }

                                    // Stops at 10 packages, the same limit that installEmotion and
                                    // hasCapacity enforce. Any further archives are left out of
                                    // the lists.
                                    if (installedLists.size() >= 10) {

                                        break;
                                    }
                                }

                            }
                        }
                    }

                    // The broadcast is sent after the lock is released and only on the first-run
                    // path.
                    AppContext.getInstance().sendBroadcast(
                            new Intent("com.quararex.youni.INSTALLED_EMOTION_FINISHED"));
                }


                ResourceScanner scanner = new ResourceScanner();

                File dir = new File(installedDir);

                if (dir.isDirectory()) {

                    File[] files = dir.listFiles();
                    if (files != null) {

                        for (int i = 0; i < files.length; i++) {

                            // 如果文件没有变化，跳过
                            String fileName = files[i].getName();
                            // A file is re-read only when its name is new or its last-modified
                            // time differs from the time cached for that name; the cache is keyed
                            // by file name alone, not by directory.
                            if (!fileModTimes.containsKey(fileName)
                                    || fileModTimes.get(fileName) != files[i].lastModified()) {
                                fileModTimes.put(fileName, files[i].lastModified());

                                EmotionPackage pkgInfo = ResourceScanner.readInfo(files[i]);
                                if (pkgInfo != null) {
                                    try {
                                        ArrayList<String> fileNames = scanner
                                                .listItemNames(files[i]);
                                        synchronized (pkgFileNames) {
                                            // put replaces any earlier list for the same id.
                                            // Because the download directory is scanned after the
                                            // installed one, a download with the same id ends up
                                            // as the registered list.
                                            pkgFileNames.put(pkgInfo.id, fileNames);
                                        }
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }

                // Same refresh for archives in the download directory.
                dir = new File(downloadDir);

                if (dir.isDirectory()) {

                    File[] files = dir.listFiles();
                    if (files != null) {

                        for (int i = 0; i < files.length; i++) {
                            // 如果文件没有变化，跳过
                            String fileName = files[i].getName();
                            if (!fileModTimes.containsKey(fileName)
                                    || fileModTimes.get(fileName) != files[i].lastModified()) {
                                fileModTimes.put(fileName, files[i].lastModified());

                                EmotionPackage pkgInfo = ResourceScanner.readInfo(files[i]);
                                if (pkgInfo != null) {
                                    try {
                                        ArrayList<String> fileNames = scanner
                                                .listItemNames(files[i]);
                                        synchronized (pkgFileNames) {
                                            pkgFileNames.put(pkgInfo.id, fileNames);
                                        }
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
                // Set only after both name scans, so checkEmotionAccess starts checking once
                // pkgFileNames has been filled.
                initialized = true;
            }
        }; // end Thread

        mThread.start();
    }

    /**
     * 列出已安装、已下载以及配置文件中的表情包；表情包图标缓存在 tempDir/[pkgId]。
     */
    public static ArrayList<EmotionPackage> listEmotions() {

        // Builds the list in three passes, each one able to change entries from earlier passes:
        // installed packages, then downloaded archives, then server entries. Matching by contains
        // and indexOf goes through EmotionPackage.equals.
        ArrayList<EmotionPackage> emotionList = new ArrayList<EmotionPackage>();
        ResourceScanner scanner = new ResourceScanner();

        // 所有安装好的表情包
        File dir = new File(installedDir);
        if (dir.isDirectory()) {

            File[] files = dir.listFiles();
            if (files != null) {

                for (int i = 0; i < files.length; i++) {

                    EmotionPackage pkgInfo = ResourceScanner.readInfo(files[i]);
                    if (pkgInfo != null) {
                        pkgInfo.downloaded = true;
                        pkgInfo.inInstallDir = true;
                        // The icon is extracted only when tempDir/<id> is missing. isInDir rejects
                        // ids that would resolve outside tempDir; for example, an id of ../x
                        // resolves to the emotion directory itself.
                        File file = new File(tempDir + File.separator + pkgInfo.id);
                        if (isInDir(tempDir, file) && !file.exists()) {
                            InputStream inStream = scanner.openIcon(files[i]);
                            if (inStream != null) {
                                writeStream(inStream, tempDir + File.separator + pkgInfo.id);
                                try {
                                    inStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        emotionList.add(pkgInfo);
                    }
                }
            }
        }

        // 下载目录中的表情包
        File dwnDir = new File(downloadDir);
        if (dwnDir.isDirectory()) {
            File[] files = dwnDir.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    EmotionPackage pkgInfo = ResourceScanner.readInfo(files[i]);
                    if (pkgInfo != null) {
                        // A downloaded archive that matches an installed package replaces it only
                        // when its lastUpdateTime is strictly greater.
                        if (emotionList.contains(pkgInfo)) {
                            int index = emotionList.indexOf(pkgInfo);
                            EmotionPackage emotion = emotionList.get(index);
                            if (pkgInfo.lastUpdateTime > emotion.lastUpdateTime) { // 已经存在该表情且当前版本新于旧版本
                                // 替换囤积区的包
                                replaceEmotion(emotion, pkgInfo);
                                // Assigned after replaceEmotion, so the entry ends up with the
                                // byte length of the downloaded archive.
                                pkgInfo.size = files[i].length();
                                emotionList.set(index, pkgInfo);
                                // The icon is rewritten even if one is cached, because the cached
                                // file belongs to the older version.
                                InputStream inStream = isInDir(tempDir, new File(tempDir + File.separator + pkgInfo.id))
                                        ? scanner.openIcon(files[i]) : null;
                                // 覆盖图标
                                if (inStream != null) {
                                    writeStream(inStream, tempDir + File.separator + pkgInfo.id);
                                    try {
                                        inStream.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                // When the download is not newer, the installed entry stays and
                                // only takes the archive's length as its size.
                                emotion.size = files[i].length();
                            }
                        } else {
                            // A download with no installed match is listed as downloaded but not
                            // installed, and its icon is cached only if it is missing.
                            pkgInfo.downloaded = true;
                            pkgInfo.inInstallDir = false;
                            File file = new File(tempDir + File.separator + pkgInfo.id);
                            if (isInDir(tempDir, file) && !file.exists()) {
                                InputStream inStream = scanner.openIcon(files[i]);
                                // 缓存图标
                                if (inStream != null) {
                                    writeStream(inStream, tempDir + File.separator + pkgInfo.id);
                                    try {
                                        inStream.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            emotionList.add(pkgInfo);
                        }
                    }
                }
            }
        }

        // 读取配置服务器的最新数据
        JSONObject cfg = readEmotionListConfig();
        // readEmotionListConfig returns an empty object rather than null when the file is missing
        // or unreadable, so this passes only for a non-empty config.
        if (cfg != null && cfg.length() > 0) {

            Iterator<String> keys = cfg.keys();
            while (keys.hasNext()) {

                String key = keys.next();

                try {
                    JSONObject item = cfg.getJSONObject(key);
                    EmotionPackage info = new EmotionPackage(null);
                    // getString, getInt and getLong throw JSONException when a field is missing or
                    // of the wrong type, and the catch below then drops that entry.
                    info.name = item.getString("name");
                    info.count = item.getInt("item");
                    info.size = item.getInt("size");
                    info.icon  = item.getString("icon");
                    info.id = item.getString("pkgId");
                    info.lastUpdateTime =item.getLong("lastUpdateTime");
                    
                    // 本地已有且服务器版本更新时，标记为可更新；否则加入列表
                    if (emotionList.contains(info)) {
                        EmotionPackage emotion = emotionList.get(emotionList.indexOf(info));
                        // A local copy older than the server entry is flagged hasUpdate and takes
                        // the server's size, count and icon. Its cached icon and cover are deleted
                        // so that loadIcon falls back to the default and cacheCover can write a
                        // fresh cover.
                        if (emotion.lastUpdateTime < info.lastUpdateTime) {
                            emotion.hasUpdate = true;
                            emotion.size = info.size;
                            emotion.count = info.count;
                            emotion.icon = info.icon;
                            File file = new File(tempDir + File.separator + info.id);
                            if (isInDir(tempDir, file) && file.exists()) {
                                file.delete();
                            }
                            // 同时删除封面缓存
                            File file2 = new File(tempDir + File.separator + key + "_t");
                            if (isInDir(tempDir, file2) && file2.exists()) {
                                file2.delete();
                            }
                        }
                    } else {
                        // Server entries with no local match are added with only the fields parsed
                        // above; downloaded and inInstallDir are not set here.
                        emotionList.add(info);
                    }
                } catch (JSONException e) {
                    // 跳过无法解析的条目
                }
            }
            
        }
        return emotionList;
    }

    /**
     * Returns the cached icon from tempDir/<pkgId> if that file exists, and the bundled default
     * package icon otherwise, so it never returns null.
     */
    public static Drawable loadIcon(String pkgId) {

        Drawable d = null;

        File file = new File(tempDir + File.separator + pkgId);
        if (file.exists()) {
            // setTargetDensity scales the bitmap for the current screen's display metrics.
            d = new BitmapDrawable(AppContext.getInstance().getResources(), file.getPath());
            ((BitmapDrawable) d).setTargetDensity(AppContext.getInstance().getResources()
                    .getDisplayMetrics());
        } else {
            d = AppContext.getInstance().getResources()
                    .getDrawable(R.drawable.default_emotion_package_icon);
        }

        return d;
    }

    /**
     * Unlike loadIcon there is no fallback: this returns null when no cover has been cached at
     * tempDir/<pkgId>_t.
     */
    public static Drawable loadCover(String pkgId) {

        Drawable d = null;


        File file = new File(tempDir + File.separator + pkgId + "_t");
        if (file.exists()) {
            d = new BitmapDrawable(AppContext.getInstance().getResources(), file.getPath());
            ((BitmapDrawable) d).setTargetDensity(AppContext.getInstance().getResources()
                    .getDisplayMetrics());
        }


        return d;
    }

    /**
     * 缓存表情包封面
     * 
     * @param info
     */
    public static void cacheCover(EmotionPackage info) {
        // Does nothing without an archive path. A cover that already exists is kept, so after an
        // update the deletion in listEmotions is what lets a new cover be written.
        if (info.path != null) {
            ResourceScanner scanner = new ResourceScanner();
            File file = new File(tempDir + File.separator + info.id + "_t");
            File f = new File(info.path);
            if (isInDir(tempDir, file) && !file.exists()) {
                InputStream inStream = scanner.openThumbnail(f);
                if (inStream != null) {
                    writeStream(inStream, file.getAbsolutePath());
                    try {
                        inStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public static boolean installEmotion(EmotionPackage info) {

        boolean installSuccess = false;
        synchronized (installedLists) {

            // Installs only with a non-null package and path and fewer than 10 installed packages;
            // otherwise the lock is released and false is returned.
            if (info != null && installedLists.size() < 10 && info.path != null) {

                // When the list is not empty, a null pkgId or a pkgId equal to any installed
                // package is refused.
                if (installedLists.size() <= 0 || (info.id != null && !isInstalled(info.id))) {
                    try {

                        File dest = new File(installedDir + File.separator + info.id);
                        // Keeps the target inside installedDir. For example, an id of ../x
                        // resolves to the emotion directory, which lacks the installedDir prefix,
                        // so the method returns false. Returning here still releases the
                        // synchronized lock.
                        if (!isInDir(installedDir, dest)) {
                            return false;
                        }
                        dest.mkdirs();

                        // The archive at info.path is unpacked into installedDir/<id> before it is
                        // scanned as an installed package.
                        ZipUtils.extractAll(info.path, dest.getPath());
                        ResourceScanner scanner = new ResourceScanner();

                        ArrayList<EmotionPackageInfo> items = scanner.listItems(dest);
                        // An archive that yields no items is not added to installedLists, which
                        // keeps every stored list non-empty.
                        if (items.size() > 0) {

                            installedLists.add(items);

                            EmotionPackage installedInfo = ResourceScanner.readInfo(dest);
                            installedInfo.downloaded = true;
                            installedInfo.inInstallDir = true;

                            // Copies the installed state, including downloaded and inInstallDir,
                            // back into the caller's object.
                            info.copyFrom(installedInfo);
                        }
                        // Set once extraction and scanning finish without an exception, whether or
                        // not any items were found; any exception leaves the result false.
                        installSuccess = true;
                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }

            }

        }//end synchronized

        return installSuccess;
    }

    /**
     * Caller holds the installedLists lock.
     */
    private static boolean isInstalled(String pkgId) {
        // Compares against the first item's emotionId of each list. get(0) is safe only because
        // every list added to installedLists has at least one item.
        for (ArrayList<EmotionPackageInfo> list : installedLists) {
            if (pkgId.equals(list.get(0).emotionId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires info.path; with a null info or path nothing is deleted and the in-memory list is
     * left as it is.
     */
    public static void deleteEmotion(EmotionPackage info) {

        if (info != null && info.path != null) {

            File file = new File(info.path);
            // The files are deleted before the lock is taken, so other threads can briefly see an
            // in-memory entry whose files are gone.
            deleteRecursive(file);

            synchronized (installedLists) {

                int num = installedLists.size();
                for (int i = 0; i < num; i++) {

                    // Matches on the first item's emotionId; emotionId.equals(null) is false, so a
                    // null info.id removes nothing.
                    if (installedLists.get(i).get(0).emotionId.equals(info.id)) {

                        installedLists.remove(i);
                        // Only the first matching list is removed, and breaking out at once also
                        // avoids reading past the shrunken list.
                        break;
                    }
                }
            }

        }
    }

    /**
     * Deletes children before their parent, because File.delete does not remove a directory that
     * still has entries.
     */
    private static void deleteRecursive(File item) {

        if (item.isDirectory()) {

            File[] files = item.listFiles();
            if (files != null) {

                for (int i = 0; i < files.length; i++) {
                    deleteRecursive(files[i]);
                }
            }
        }
        item.delete();
    }

    /**
     * True only when file's canonical path starts with dir's canonical path plus a separator. With
     * dir /a/.temp, the file /a/.temp/p1 passes, while /a/.temp itself, /a/.tempX and a path that
     * resolves through .. to /a fail. Failing to resolve a path also counts as outside.
     */
    private static boolean isInDir(String dir, File file) {
        try {
            String base = new File(dir).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads the whole server list file as UTF-8 and parses it as one JSON object keyed by entry.
     */
    private static JSONObject readEmotionListConfig() {

        JSONObject json = null;

        File file = new File(emotionListFile);
        if (file.exists()) {

            BufferedInputStream inStream = null;
            ByteArrayOutputStream outStream = null;

            try {

                inStream = new BufferedInputStream(new FileInputStream(file));
                outStream = new ByteArrayOutputStream();

                byte[] buf = new byte[1024];
                int len = 0;

                while ((len = inStream.read(buf)) > 0) {

                    outStream.write(buf, 0, len);
                }

                byte[] bytes = outStream.toByteArray();

                String jsonStr = new String(bytes, "utf-8");
                json = new JSONObject(jsonStr);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                if (inStream != null) {
                    try {
                        inStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // A missing file or a read or parse failure ends here as an empty object, so callers never
        // get null.
        if (json == null) {
            json = new JSONObject();
        }

        return json;
    }

    /**
     * Deleting first removes the old id from installedLists and frees a slot. Otherwise
     * installEmotion would refuse the new archive because its id is already installed, or because
     * 10 packages are already installed.
     */
    private static void replaceEmotion(EmotionPackage previous, EmotionPackage pkgInfo) {

        deleteEmotion(previous);
        installEmotion(pkgInfo);
    }

    /**
     * Reads the package info of file. If it matches an installed package, the installed copy is
     * replaced by this archive and the returned info is marked as installed. Returns null when
     * file is not a readable package.
     */
    public static EmotionPackage parseEmotion(File file) {
        ArrayList<EmotionPackage> emotionList = new ArrayList<EmotionPackage>();
        ResourceScanner scanner = new ResourceScanner();
        File dir = new File(installedDir);
        if (dir.isDirectory()) {

            File[] files = dir.listFiles();
            if (files != null) {

                for (int i = 0; i < files.length; i++) {

                    EmotionPackage pkgInfo = ResourceScanner.readInfo(files[i]);
                    if (pkgInfo != null) {
                        pkgInfo.downloaded = true;
                        pkgInfo.inInstallDir = true;
                        emotionList.add(pkgInfo);
                    }
                }
            }
        }

        EmotionPackage pkgInfo = ResourceScanner.readInfo(file);
        if (pkgInfo != null) {
            pkgInfo.downloaded = true;
            pkgInfo.inInstallDir = false;
            // Matching uses EmotionPackage.equals, and only the first match is replaced;
            // lastUpdateTime is not compared here.
            for (EmotionPackage emotion : emotionList) {
                if (emotion.equals(pkgInfo)) {
                    replaceEmotion(emotion, pkgInfo);
                    pkgInfo.downloaded = true;
                    pkgInfo.inInstallDir = true;
                    break;
                }
            }

            // Unlike listEmotions, this rewrites tempDir/<id> even when an icon is already cached.
            InputStream inStream = isInDir(tempDir, new File(tempDir + File.separator + pkgInfo.id))
                    ? scanner.openIcon(file) : null;
            if (inStream != null) {
                writeStream(inStream, tempDir + File.separator + pkgInfo.id);
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The in-place flag is true only when an installed package was matched and replaced.
        return pkgInfo;
    }

    /**
     * Gathers local packages (installed, with a newer download taking the place of an installed
     * copy) and records status 3 for the first server entry that has a newer lastUpdateTime than
     * its local match. Server entries with no local match are ignored.
     */
    public static void checkForUpdate() {

        ArrayList<EmotionPackage> emotionList = new ArrayList<EmotionPackage>();
        ResourceScanner scanner = new ResourceScanner();
        File dir = new File(installedDir);
        if (dir.isDirectory()) {

            File[] files = dir.listFiles();
            if (files != null) {

                for (int i = 0; i < files.length; i++) {

                    EmotionPackage info = ResourceScanner.readInfo(files[i]);
                    if (info != null) {
                        emotionList.add(info);
                    }
                }
            }
        }

        // 囤积表情包
        File dwnDir = new File(downloadDir);
        if (dwnDir.isDirectory()) {
            File[] files = dwnDir.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    EmotionPackage pkgInfo = ResourceScanner.readInfo(files[i]);
                    if (pkgInfo != null) {
                        if (emotionList.contains(pkgInfo)) {
                            int index = emotionList.indexOf(pkgInfo);
                            EmotionPackage emotion = emotionList.get(index);
                            // Only a strictly newer download replaces the entry, and it is not
                            // installed here.
                            if (pkgInfo.lastUpdateTime > emotion.lastUpdateTime) { // 已经存在该表情且当前版本新于旧版本
                                // 替换囤积区的包
                                emotionList.set(index, pkgInfo);
                            }
                        } else {
                            emotionList.add(pkgInfo);
                        }
                    }
                }
            }
        }

        // The local list is only compared against the server list here; nothing is installed or
        // deleted.
        JSONObject cfg = readEmotionListConfig();
        if (cfg != null && cfg.length() > 0) {

            Iterator<String> keys = cfg.keys();
            while (keys.hasNext()) {

                String key = keys.next();

                try {
                    JSONObject item = cfg.getJSONObject(key);
                    EmotionPackage info = new EmotionPackage(null);
                    info.id = item.getString("pkgId");
                    info.lastUpdateTime =item.getLong("lastUpdateTime");
                    // 更新
                    if (emotionList.contains(info)
                            && emotionList.get(emotionList.indexOf(info)).lastUpdateTime < info.lastUpdateTime) {
                        // Returns after the first match, so one call records at most one package,
                        // in whatever order cfg.keys() yields.
                        saveEmotionStatus(info.id, 3);
                        return;
                    }
                } catch (JSONException e) {
                    // 跳过无法解析的条目
                }
            }
        }
    }

    /**
     * 缓存或更新本地表情包状态文件
     */
    public static void saveEmotionStatus(String pkgId, int status) {

        // 读取缓存文件
        JSONObject jsonStatus = null;
        // Read-modify-write of a JSON object that maps package id to an integer status. There is
        // no locking, so two callers writing at once can lose one update.
        File f = new File(tempStatusFile);
        if (f.exists()) {
            BufferedInputStream inStream = null;
            ByteArrayOutputStream outStream = null;
            try {

                inStream = new BufferedInputStream(new FileInputStream(f));
                outStream = new ByteArrayOutputStream();

                byte[] buf = new byte[1024];
                int len;
                while ((len = inStream.read(buf)) > 0) {
                    outStream.write(buf, 0, len);
                }

                byte[] bytes = outStream.toByteArray();
                String jsonStr = new String(bytes, "utf-8");
                jsonStatus = new JSONObject(jsonStr);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                if (inStream != null) {
                    try {
                        inStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // An unreadable or unparseable file starts a fresh object, which drops every status saved
        // before.
        if (jsonStatus == null) {
            jsonStatus = new JSONObject();
        }

        FileOutputStream outStream = null;

        try {
            // put replaces any earlier status for pkgId, so each id has exactly one entry.
            jsonStatus.put(pkgId, status);
            f.createNewFile();
            // FileOutputStream truncates the file, so the whole map is rewritten on every call.
            outStream = new FileOutputStream(f);
            outStream.write(jsonStatus.toString().getBytes("utf-8"));
            outStream.flush();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Counts the status-file entries whose value is 1 when isGood is true, or 2 when it is false.
     * For example, {"a":1,"b":2,"c":1} gives 2 for true and 1 for false; a missing file gives 0.
     */
    public static int countStatus(boolean isGood) {

        // 读取缓存文件
        JSONObject jsonStatus = null;
        File f = new File(tempStatusFile);

        if (f.exists()) {

            BufferedInputStream inStream = null;
            ByteArrayOutputStream outStream = null;
            try {
                inStream = new BufferedInputStream(new FileInputStream(f));
                outStream = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int len;
                while ((len = inStream.read(buf)) > 0) {
                    outStream.write(buf, 0, len);
                }
                byte[] bytes = outStream.toByteArray();
                String jsonStr = new String(bytes, "utf-8");
                jsonStatus = new JSONObject(jsonStr);



            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {

                if (inStream != null) {
                    try {
                        inStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (jsonStatus == null) {
            jsonStatus = new JSONObject();
        }

        int targetStatus = 1;
        if (!isGood) {
            targetStatus = 2;
        }

        int c = 0;
        Iterator<String> it = jsonStatus.keys();
        while (it.hasNext()) {
            String key = it.next();
            try {
                // Values that are not integers make getInt throw; they are logged and not counted.
                if (jsonStatus.getInt(key) == targetStatus) {
                    c++;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return c;
    }

    /**
     * True when any entry in the status file holds 0 or 3. Status 3 is the value checkForUpdate
     * writes.
     */
    public static boolean hasPendingStatus() {

        // 读取缓存文件
        JSONObject jsonStatus = null;
        File f = new File(tempStatusFile);

        if (f.exists()) {

            BufferedInputStream inStream = null;
            ByteArrayOutputStream outStream = null;
            try {
                inStream = new BufferedInputStream(new FileInputStream(f));
                outStream = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int len;

                while ((len = inStream.read(buf)) > 0) {
                    outStream.write(buf, 0, len);
                }

                byte[] bytes = outStream.toByteArray();
                String jsonStr = new String(bytes, "utf-8");

                jsonStatus = new JSONObject(jsonStr);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                if (inStream != null) {
                    try {
                        inStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // A missing or unreadable file leaves jsonStatus null, and the method then reports nothing
        // pending.
        if (jsonStatus != null) {
            Iterator<String> it = jsonStatus.keys();
            while (it.hasNext()) {
                String key = it.next();
                try {
                    int status = jsonStatus.getInt(key);
                    if (status == 0
                            || status == 3) {
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Copies the status file into a new map of package id to status; the map is empty when the
     * file is missing or unreadable.
     */
    public static HashMap<String, Integer> loadStatusMap() {
        HashMap<String, Integer> map = new HashMap<String, Integer>();

        // 读取缓存文件
        JSONObject jsonStatus = null;
        File f = new File(tempStatusFile);



        if (f.exists()) {
            BufferedInputStream inStream = null;
            ByteArrayOutputStream outStream = null;
            try {
                inStream = new BufferedInputStream(new FileInputStream(f));
                outStream = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int len;
                while ((len = inStream.read(buf)) > 0) {
                    outStream.write(buf, 0, len);
                }

                byte[] bytes = outStream.toByteArray();
                String jsonStr = new String(bytes, "utf-8");

                jsonStatus = new JSONObject(jsonStr);



            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                if (inStream != null) {
                    try {
                        inStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (jsonStatus == null) {
            jsonStatus = new JSONObject();
        }
        Iterator<String> it = jsonStatus.keys();
        while (it.hasNext()) {
            String key = it.next();
            try {
                // Entries whose value is not an integer are logged and left out of the map.
                map.put(key, jsonStatus.getInt(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return map;
    }

    /**
     * Removing the file clears every saved status at once; later reads treat it as an empty map.
     */
    public static void deleteStatusFile() {

        File f = new File(tempStatusFile);
        f.delete();
    }

    /**
     * Uses the same limit of 10 that installEmotion checks, but reads the size without taking the
     * installedLists lock.
     */
    public static boolean hasCapacity() {
        return installedLists.size() < 10;
    }

    /**
     * Returns 0 for an empty pkgId, before the first background scan has finished, when the name
     * is in the package's list, or when the stored list is null. Returns 1 when pkgId is not
     * registered and 2 when fileName is missing from its list. For example, with a:[x.gif]
     * registered, (a, y.gif) gives 2 and (b, x.gif) gives 1.
     */
    public static int checkEmotionAccess(String pkgId, String fileName) {
        if (TextUtils.isEmpty(pkgId)) {
            return 0;
        }

        if (initialized) {
            ArrayList<String> itemNames;
            synchronized (pkgFileNames) {
                if (!pkgFileNames.containsKey(pkgId)) { // 未知的表情包Id
                    return 1;
                }

                itemNames = pkgFileNames.get(pkgId);
            }
            // itemNames is read under the lock but checked after it is released; the list object
            // itself is not copied.
            if (itemNames != null) {
                if (!itemNames.contains(fileName)) {
                    return 2;
                }
            }
        }
        return 0;
    }

    /**
     * 安装后的表情包要注册
     * 
     * @param file
     */
    public static void registerPkgFiles(File file) {
        // Registers an archive's item names straight away, so checkEmotionAccess accepts them
        // without waiting for another background scan. fileModTimes is not updated, so the next
        // scan re-reads this file.
        ResourceScanner scanner = new ResourceScanner();

        EmotionPackage pkgInfo = ResourceScanner.readInfo(file);
        if (pkgInfo != null) {
            try {
                ArrayList<String> fileNames = scanner.listItemNames(file);
                synchronized (pkgFileNames) {
                    pkgFileNames.put(pkgInfo.id, fileNames);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The text code of a basic smile, found at the same index in emotion_texts_1 as its icon in
     * emotion_icons_1; null for an icon that is not a basic smile.
     */
    public static String getSmileEmotionId(Integer resId) {
        android.content.res.TypedArray icons = AppContext.getInstance().getResources()
                .obtainTypedArray(R.array.emotion_icons_1);
        try {
            // A linear search of the icon array; the first index whose resource id equals resId is
            // the index looked up in the text table.
            for (int i = 0; i < icons.length(); i++) {
                if (icons.getResourceId(i, 0) == resId.intValue()) {
                    return com.quararex.youni.utils.EmotionManager.getEmotionText(i);
                }
            }
        } finally {
            // recycle runs in finally, so the TypedArray is released both on an early return and
            // when the loop finds nothing.
            icons.recycle();
        }
        return null;
    }

    /**
     * The logged value is position, a colon and the smile's text code; string concatenation turns
     * a null code into the text "null" for icons that are not basic smiles.
     */
    public static void logDefaultEmotionClicked(Integer resId, String from, String position) {
        com.quararex.youni.stats.EventLogger.logEvent(AppContext.getInstance(), "emotion_clicked", from,
                position + ": " + getSmileEmotionId(resId));
    }
}
