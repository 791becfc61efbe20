/*
 * Collects image and video entries and writes them as an XML manifest to a fixed file in the media
 * storage directory. Callers first call addImage or addVideo, which append ConfigItem records to
 * the public items list. They then call writeConfig, which overwrites the file with one item
 * element per entry, in insertion order. The list is never cleared here, so a second writeConfig
 * writes the earlier entries again unless the caller empties items.
 */
package com.quararex.youni.wine.modules.publish.data;

import android.text.TextUtils;
import android.util.Xml;

import com.quararex.youni.wine.storage.StoragePaths;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

public final class ConfigWriter {
    /**
     * One manifest entry; for images thumbName stays null and thumbSize stays 0, which is what
     * makes writeConfig skip the thumb attributes.
     */
    static final class ConfigItem {
        String type;
        long size;
        String name;

        String thumbName;
        long thumbSize;
    }
    
    public ArrayList<ConfigItem> items = new ArrayList<ConfigItem>();
    
    public void addImage(File file) {
        ConfigItem configItem = new ConfigItem();
        // File.length gives 0 when the file does not exist, so a bad path still produces an entry
        // with size 0.
        configItem.size = file.length();
        configItem.name = file.getName();
        
        String suffix = null;
        // The suffix is taken after the last dot: "photo.png" gives "image/png", "a.tar.gz" gives
        // "image/gz", and a name with no dot or a trailing dot falls back to "image/jpeg".
        int dotIndex = configItem.name.lastIndexOf(".");
        if (dotIndex != -1) {
            suffix = configItem.name.substring(dotIndex + 1);
        }
        
        configItem.type = "image/" + (TextUtils.isEmpty(suffix) ? "jpeg" : suffix);
        items.add(configItem);
    }
    
    public void addVideo(File videoFile, File thumbFile) {
        ConfigItem configItem = new ConfigItem();
        // The type is fixed to video/mp4 whatever the file's extension.
        configItem.type = "video/mp4";
        configItem.size = videoFile.length();
        configItem.name = videoFile.getName();
        
        // An empty or missing thumbnail file gives thumbSize 0, so its attributes are left out of
        // the XML.
        configItem.thumbSize = thumbFile.length();
        configItem.thumbName = thumbFile.getName();
        
        items.add(configItem);
    }
    
    /**
     * Computed once at class load by plain concatenation onto StoragePaths.mediaZDir, with no
     * separator added.
     */
    private static final String configPath = StoragePaths.mediaZDir + "config.xml";
    
    public File writeConfig() {
        File file = new File(configPath);
        // If the file cannot be created, the method returns null before any stream is opened.
        if (!file.exists()) {
            try {
                file.createNewFile();
            }
            catch (IOException ex) {
                ex.printStackTrace();
                return null;
            }
        }
        
        FileOutputStream output = null;
        try {
            // Opening without append truncates the file, so each call replaces the previous
            // manifest entirely.
            output = new FileOutputStream(file);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(output, "utf-8");
            serializer.startDocument(null, true);
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startTag(null, "items");
            for (ConfigItem configItem : items) {
                serializer.startTag(null, "item");
                serializer.attribute(null, "type", configItem.type);
                serializer.attribute(null, "size", String.valueOf(configItem.size));
                // For example, a video gives <item type="video/mp4" size="1024" thumb="t.jpg"
                // thumbsize="200">v.mp4</item>, and an image has only type and size.
                if (configItem.thumbSize > 0L) {
                    serializer.attribute(null, "thumb", configItem.thumbName);
                    serializer.attribute(null, "thumbsize", String.valueOf(configItem.thumbSize));
                }
                
                // The file name is written as the element's text, not as an attribute.
                serializer.text(configItem.name);
                serializer.endTag(null, "item");
            }
            serializer.endTag(null, "items");
            serializer.endDocument();
            // Flushing pushes buffered serializer output into the stream before the finally block
            // closes it.
            serializer.flush();
            
            return file;
        }
        catch (FileNotFoundException ex) {
            ex.printStackTrace();
            return null;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
