/*
 * Extracts every entry of a zip file under a target folder. Entry names and order come from a
 * ZipInputStream over the file, while each entry's bytes are read through a ZipFile opened on the
 * same file. Both, plus any stream left open by a failure mid-entry, are closed in the finally
 * block.
 */
package com.quararex.youni.news.link;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public final class ZipExtractor {
	
    public static void unzip(File f, String rootDir) throws IOException {
        ZipFile zipFile = new ZipFile(f);
        OutputStream outStream = null;
        InputStream in = null;
        ZipInputStream zin = null;
        try {
            zin = new ZipInputStream(new FileInputStream(f));
            File baseDir = new File(rootDir + File.separatorChar);
            ZipEntry ze;
            while ((ze = zin.getNextEntry()) != null) {
                String filename = ze.getName();
                // Directory entries are created as directories; for file entries only their parent
                // directory is created.
                File targetFile = new File(rootDir + File.separatorChar + filename);
                // An entry whose resolved path lands outside rootDir, such as ../x, stops the
                // whole extraction with an IOException; files already written stay.
                if (!isInside(baseDir, targetFile)) {
                    throw new IOException("Zip entry outside target directory: " + filename);
                }
                if (ze.isDirectory()) {
                    targetFile.mkdirs();
                    continue;
                }
                if (!targetFile.getParentFile().exists()) {
                    targetFile.getParentFile().mkdirs();
                }
                outStream = new FileOutputStream(targetFile);
                in = zipFile.getInputStream(ze);
                for (int c = in.read(); c != -1; c = in.read()) {
                    outStream.write(c);
                }
                // Streams are nulled after closing so the finally block does not close them again.
                if (outStream != null) {
                    outStream.close();
                    outStream = null;
                }
                if (in != null) {
                    in.close();
                    in = null;
                }
            }
            zin.close();
        } finally {
            zipFile.close();
            if (outStream != null) {
                outStream.close();
            }
            if (in != null) {
                in.close();
            }
            if (zin != null) {
                zin.close();
            }
        }
    }

    private static boolean isInside(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // The trailing separator keeps a sibling such as out2 from passing as inside out;
        // canonical paths resolve .. and links before comparing.
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return targetPath.startsWith(basePath);
    }
}
