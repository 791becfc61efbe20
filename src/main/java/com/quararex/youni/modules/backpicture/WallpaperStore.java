/*
 * Persists wallpaper state in two text files inside an app-private directory that is created when
 * the class loads. UsageData holds key/value pairs, one per line, separated by four tabs. Each
 * writer loads the whole map, deletes the file, applies its change and rewrites every entry; the
 * "default_wallpaper" key gets special handling in keepDefaultOnly, removeUsage and hasUsage.
 * PictureListData holds one JSON BackPictureInfo per line; savePictureList merges incoming records
 * into it by serverId and replaces it through a temporary file. saveUsage and clearWallpaperState
 * keep the wallpaper_been_set preference in step with the usage file.
 */
package com.quararex.youni.modules.backpicture;

import com.quararex.youni.AppContext;
import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.modules.topbackground.TopBackgroundStorage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class WallpaperStore {

    /** Keep all wallpaper data here */
    private static final String wallpaperDir = AppContext.getInstance().
            getFilesDir().getAbsolutePath()
            + File.separator
            + "youni"
            + File.separator + "wallpaper";


    static {
        // Runs once on class load, so every later file access can assume the directory exists.
        new File(wallpaperDir).mkdirs();
    }


    /**
     * Clear all previous data about wallpaper usage except the
     * default wallpaper entry.
     */
    public static void keepDefaultOnly() {
        File usageFile = new File(wallpaperDir, "UsageData");

        // The map must be read before the file is deleted, since loadUsage reads from that same
        // file.
        Map<String, String> usageMap = loadUsage();

        if (usageFile.exists()) {
            usageFile.delete();
        }

        if (usageMap.containsKey("default_wallpaper")) {
            String value = usageMap.get("default_wallpaper");

            try {
                FileWriter writer = new FileWriter(usageFile);
                writer.write("default_wallpaper" + "\t\t\t\t" + value + "\n");
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null id returns at once. For an unknown id, existing usage state is wiped only if a
     * default entry exists, which also resets the preference; otherwise nothing changes. A known
     * id has its line dropped and the remaining entries rewritten.
     */
    public static void removeUsage(String wallpaperId) {
        if (wallpaperId == null) {
            return;
        }

        File usageFile = new File(wallpaperDir, "UsageData");

        Map<String, String> usageMap = loadUsage();

        if (!usageMap.containsKey(wallpaperId)) {
            if (usageMap.containsKey("default_wallpaper")) {
                clearWallpaperState();
            }
            return;
        }

        usageMap.remove(wallpaperId);

        if (usageFile.exists()) {
            usageFile.delete();
        }

        try {
            FileWriter writer = new FileWriter(usageFile);
            // Entries come back in HashMap order, so line order in the file is not preserved
            // across rewrites.
            Iterator<String> iter = usageMap.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                String value = usageMap.get(key);
                writer.write(key + "\t\t\t\t" + value + "\n");
            }
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Arrays of different lengths return before anything is written, including the preference.
     * Otherwise each pair overrides or adds to the stored map; for example, keys {"a","b"} with
     * values {"1","2"} replace any earlier "a" and "b" and keep all other keys. The preference is
     * set before the file write, even if that write later fails.
     */
    public static void saveUsage(String[] keys, String[] values) {
        int len = keys.length;
        if (len != values.length) {
            return;
        }

        // save into shared preferences
        PreferencesHelper.getPreferences(AppContext.getInstance()).edit()
                .putBoolean("wallpaper_been_set", true).commit();

        File usageFile = new File(wallpaperDir, "UsageData");

        Map<String, String> usageMap = loadUsage();

        if (usageFile.exists()) {
            usageFile.delete();
        }

        // replace previous settings
        for (int i = 0; i < len; i++) {
            usageMap.put(keys[i], values[i]);
        }

        // save to files
        try {
            FileWriter writer = new FileWriter(usageFile);
            Iterator<String> iter = usageMap.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                String value = usageMap.get(key);
                writer.write(key + "\t\t\t\t" + value + "\n");
            }
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when either the given id or the default entry is stored. loadUsage always returns a
     * map, never null.
     */
    public static boolean hasUsage(String wallpaperId) {
        Map<String, String> usageMap = loadUsage();
        if (usageMap != null &&
                (usageMap.containsKey(wallpaperId) ||
                        usageMap.containsKey("default_wallpaper"))) {
            return true;
        }
        return false;
    }

    /**
     * A missing or unreadable file yields an empty map. A line "default_wallpaper\t\t\t\t/x.jpg"
     * gives key default_wallpaper with value /x.jpg; fields after the second are ignored, and a
     * repeated key keeps its last value. A read error keeps whatever was parsed up to that point.
     */
    public static Map<String, String> loadUsage() {
        Map<String, String> map = new HashMap<String, String>();
        File file = new File(wallpaperDir, "UsageData");
        if (!file.exists() || !file.canRead()) {
            return map;
        }

        try {
            FileReader fin = new FileReader(file);
            BufferedReader reader = new BufferedReader(fin);
            String line;
            while ((line = reader.readLine()) != null) {
                // A line without the four-tab separator is skipped, and reading goes on.
                String[] sa = line.split("\t\t\t\t");
                if (sa.length < 2) {
                    continue;
                }
                map.put(sa[0], sa[1]);
            }
            reader.close();
            fin.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return map;
    }


    /**
     * Matching is by serverId alone, including -1 ids. An incoming status of -1 removes the stored
     * record; any other status overwrites the stored fields and rebuilds its paths under
     * TopBackgroundStorage.topBackgroundDir. Unmatched records are appended unless their status is
     * -1, and the stored order is kept without sorting.
     */
    public static void savePictureList(BackPictureInfo[] infos) {
        if (infos == null) {
            return;
        }

        ArrayList<BackPictureInfo> list = loadPictureList();

        try {
            for (BackPictureInfo t : infos) {
                boolean existed = false;
                Iterator<BackPictureInfo> iterator = list.iterator();
                while (iterator.hasNext()) {
                    BackPictureInfo c = iterator.next();
                    if (t.serverId == c.serverId) {
                        // new item is an invalid item
                        existed = true;
                        if (t.serverStatus == -1) {
                            iterator.remove();
                            break;
                        }
                        // new item is a valid item
                        else {
                            // The stored status is reset to 0 rather than copied from the incoming
                            // record.
                            c.serverStatus = 0;
                            c.source = t.source;
                            c.serverOriginalUrl = t.serverOriginalUrl;
                            c.serverOrder = t.serverOrder;
                            c.serverThumbUrl = t.serverThumbUrl;
                            c.screenWidth = t.screenWidth;
                            c.screenHeight = t.screenHeight;
                            c.serverTimestamp = t.serverTimestamp;
                            c.localThumbPath = TopBackgroundStorage.topBackgroundDir
                                    + File.separator
                                    + t.serverId
                                    + "_"
                                    + t.serverTimestamp + "_thumb.jpg";
                            c.localOriginalPath = TopBackgroundStorage.topBackgroundDir
                                    + File.separator
                                    + t.serverId
                                    + "_"
                                    + t.serverTimestamp + "_original.jpg";
                            break;
                        }
                    }
                }

                if (!existed && t.serverStatus != -1 &&
                        t.serverStatus != -1) {
                    list.add(t);
                }
            }

            // save
            File file = new File(wallpaperDir, "PictureListData");
            // The list is written to a temporary file first, so a write error leaves the old
            // PictureListData in place; the old file is deleted only once the new one is complete.
            File tmp = new File(wallpaperDir, "PictureListData_tmp");

            if (tmp.exists()) {
                tmp.delete();
            }

            FileWriter writer = new FileWriter(tmp);
            for (BackPictureInfo t : list) {
                writer.write(t.toJson() + "\n");
            }
            writer.close();

            if (file.exists()) {
                file.delete();
            }

            tmp.renameTo(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null, not an empty array, when the file is missing, unreadable or holds no lines. A
     * read error keeps the records parsed so far.
     */
    public static BackPictureInfo[] readPictureList() {
        BackPictureInfo[] infos = null;
        ArrayList<BackPictureInfo> list = new ArrayList<BackPictureInfo>();
        // load
        File file = new File(wallpaperDir, "PictureListData");
        if (file.exists() && file.canRead()) {
            try {
                FileReader fin = new FileReader(file);
                BufferedReader reader = new BufferedReader(fin);
                String line;
                while ((line = reader.readLine()) != null) {
                    list.add(parseInfo(line));
                }
                reader.close();
                fin.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (list.size() > 0) {
            infos = list.toArray(new BackPictureInfo[list.size()]);
        }

        return infos;
    }


    /**
     * Same parse as readPictureList, but returns an empty list instead of null, so savePictureList
     * always has a list to merge into.
     */
    private static ArrayList<BackPictureInfo> loadPictureList() {
        ArrayList<BackPictureInfo> list = new ArrayList<BackPictureInfo>();
        // load
        File file = new File(wallpaperDir, "PictureListData");
        if (file.exists() && file.canRead()) {
            try {
                FileReader fin = new FileReader(file);
                BufferedReader reader = new BufferedReader(fin);

                String line;
                while ((line = reader.readLine()) != null) {
                    list.add(parseInfo(line));
                }

                reader.close();
                fin.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return list;
    }


    /**
     * Reads and parses PictureListData the same way as readPictureList, with the same null result
     * when nothing is stored.
     */
    public static BackPictureInfo[] readPictureListAgain() {
        BackPictureInfo[] infos = null;
        ArrayList<BackPictureInfo> list = new ArrayList<BackPictureInfo>();
        // load
        File file = new File(wallpaperDir, "PictureListData");
        if (file.exists() && file.canRead()) {
            try {
                FileReader fin = new FileReader(file);
                BufferedReader reader = new BufferedReader(fin);
                String line;
                while ((line = reader.readLine()) != null) {
                    list.add(parseInfo(line));
                }
                reader.close();
                fin.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (list.size() > 0) {
            infos = list.toArray(new BackPictureInfo[list.size()]);
        }

        return infos;
    }

    /**
     * Trimming strips surrounding whitespace, such as a stray carriage return, before the JSON is
     * parsed.
     */
    private static BackPictureInfo parseInfo(String s) {
        BackPictureInfo info = new BackPictureInfo();
        info.fromJson(s.trim());
        return info;
    }

    /**
     * Counterpart of saveUsage: it deletes the usage file and sets wallpaper_been_set back to
     * false.
     */
    public static void clearWallpaperState() {
        File usageFile = new File(wallpaperDir, "UsageData");

        if (usageFile.exists()) {
            usageFile.delete();
        }

        PreferencesHelper.getPreferences(AppContext.getInstance()).edit()
                .putBoolean("wallpaper_been_set", false).commit();
    }

}
