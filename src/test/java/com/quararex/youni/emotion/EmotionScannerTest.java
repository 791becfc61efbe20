package com.quararex.youni.emotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** An emotion package folder as the emotion panel reads it: its config and its emotions. */
@RunWith(RobolectricTestRunner.class)
public class EmotionScannerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File pack() throws IOException {
        File dir = tmp.newFolder("pkg");
        FileWriter w = new FileWriter(new File(dir, "config.ini"));
        w.write("name=Cats\nuid=p42\ncount=3\nupdateTime=1000\nsmallThumbnailDir=small\nicon=icon.png\n");
        w.close();
        File small = new File(dir, "small");
        small.mkdir();
        for (String n : new String[] { "10.png", "2.gif", "1.jpg", "notes.txt" }) {
            new File(small, n).createNewFile();
        }
        return dir;
    }

    @Test
    public void packageConfigIsRead() throws IOException {
        EmotionPackage info = ResourceScanner.readInfo(pack());
        assertEquals("p42", info.id);
        assertEquals("Cats", info.name);
        assertEquals(3, info.count);
        assertEquals(1000L, info.lastUpdateTime);
        EmotionPackage probe = new EmotionPackage(null);
        probe.id = "p42";
        assertEquals(probe, info);
        assertNull(ResourceScanner.readInfo(tmp.newFolder("empty")));
    }

    @Test
    public void itemsComeInNumberOrderUnderThePackageKey() throws IOException {
        ArrayList<EmotionPackageInfo> items = new ResourceScanner().listItems(pack());
        assertEquals(3, items.size());
        assertEquals("1", items.get(0).emotionName);
        assertEquals("2", items.get(1).emotionName);
        assertEquals("10", items.get(2).emotionName);
        for (EmotionPackageInfo item : items) {
            assertEquals("p42", item.emotionId);
            assertEquals("Cats", item.packageName);
            assertEquals(1, item.type);
            assertTrue(item.coverPath.endsWith(item.emotionName + item.coverPath.substring(item.coverPath.lastIndexOf('.'))));
        }
    }

    /** A downloaded package archive whose config has a blank line is read whole, and its emotion 1 is 1.png, not 10.png. */
    @Test
    public void archivedPackageWithABlankConfigLineGivesTheEmotionAskedFor() throws IOException {
        File sep = new File(tmp.getRoot(), "cats.sep");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(sep));
        zip.putNextEntry(new ZipEntry("config.ini"));
        zip.write("name=Cats\nuid=p42\n\ncount=2\nupdateTime=1000\nsmallDir=small\n".getBytes("utf-8"));
        zip.putNextEntry(new ZipEntry("small/10.png"));
        zip.write(10);
        zip.putNextEntry(new ZipEntry("small/1.png"));
        zip.write(1);
        zip.close();
        assertEquals(2, ResourceScanner.readInfo(sep).count);
        EmotionPackageInfo item = new EmotionPackageInfo();
        item.emotionName = "1";
        InputStream in = new ResourceScanner().openItem(sep, item);
        assertEquals(1, in.read());
        in.close();
    }
}
