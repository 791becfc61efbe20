/*
 * Computes MD5 digests of a string's UTF-8 bytes or of a file's contents and returns them as
 * lowercase hex, 32 characters for the 16-byte digest. Both paths end in toHex; md5 returns "" if
 * the MD5 algorithm cannot be obtained, and md5File returns null on any read or algorithm error.
 */
package com.quararex.youni.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Util {

    public static String md5(String str) {
        // 获得MD5摘要算法的 MessageDigest 对象
        MessageDigest mdInst;
        byte[] md;
        try {
            mdInst = MessageDigest.getInstance("MD5");
            md = null;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        // 计算指定字节的摘要
        try {
            md = mdInst.digest(str.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // 把摘要转换成十六进制的字符串形式
        return toHex(md);
    }

    /**
     * Calculates and returns the MD5 checksum of the data in file. Returns null
     * if there was an error.
     */
    public static String md5File(File file) {
        String md5 = null;
        FileInputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            // Hashes 4096-byte chunks, updating only with the bytes actually read, so a short
            // final chunk adds no leftover data from the previous read.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            md5 = toHex(digest.digest());
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return md5;
    }

    private static String toHex(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            // Masks to 0 to 255 because Java bytes are signed, e.g. byte -1 becomes 255 and prints
            // "ff"; values below 16 get a leading "0", e.g. 10 becomes "0a", so each byte is two
            // characters.
            int value = (int) b[i] & 0xFF;
            if (value < 16) {
                sb.append("0");
            }
            sb.append(Integer.toHexString(value));
        }
        return sb.toString();
    }

}
