/*
 * Keeps string key-value pairs in one text file, UsageData, under files/youni/doublesim, and
 * creates that directory when the class loads. save reads the current entries through load, merges
 * the new pairs over them and rewrites the whole file. Earlier keys therefore survive, and a
 * repeated key takes the new value. Each line holds a key and a value separated by four tabs.
 */
package com.quararex.youni.dualsim;

import com.quararex.youni.AppContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 用于保存手机的双卡双待使用情况。
 *
 */
public final class UsageDataStore {
    private static final String DATA_DIR = AppContext.getInstance().getFilesDir().getAbsolutePath()
            + File.separator + "youni" + File.separator + "doublesim";

    static {
        new File(DATA_DIR).mkdirs();
    }

    public static void clear() {
        File dataFile = new File(DATA_DIR, "UsageData");
        if (dataFile.exists()) {
            dataFile.delete();
        }
    }

    public static void save(String[] keys, String[] values) {
        // Arrays of unequal length make save return without writing anything.
        if (keys.length != values.length) {
            return;
        }
        File dataFile = new File(DATA_DIR, "UsageData");

        Map<String, String> data = UsageDataStore.load();
        if (dataFile.exists()) {
            dataFile.delete();
        }

        for (int i = 0; i < keys.length; i++) {
            data.put(keys[i], values[i]);
        }

        try {
            FileWriter out = new FileWriter(dataFile);

            for (String k : data.keySet()) {
                String v = data.get(k);
                // A null value is written as the text "null" and loads back as that string;
                // HashMap order makes the line order arbitrary.
                out.write(k + "\t\t\t" + "\t" + v + "\n");
            }
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static Map<String, String> load() {
        Map<String, String> datas = new HashMap<String, String>();

        File dataFile = new File(DATA_DIR, "UsageData");
        if (dataFile.exists() && dataFile.canRead()) {
            try {
                FileReader in = new FileReader(dataFile);
                BufferedReader br = new BufferedReader(in);

                String line;
                try {
                    while ((line = br.readLine()) != null) {
                        // The limit of -1 keeps an empty trailing value, so "k" followed by four
                        // tabs loads as k mapped to an empty string. Extra separators leave only
                        // the second field as the value, and lines without a separator are
                        // skipped.
                        String[] arr = line.split("\t\t\t" + "\t", -1);
                        if (arr.length < 2) {
                            continue;
                        }
                        datas.put(arr[0], arr[1]);
                    }
                } finally {
                    br.close();
                }
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return datas;
    }

}
