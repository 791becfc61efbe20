/*
 * Produces an update APK whose MD5 matches the UpdateInfo, or null. When a patch URL and md5 are
 * present, prepareUpdateApk downloads the patch and applies it to the installed APK path stored in
 * the UI preferences. It writes the result to the ".temp" path and returns it only if the MD5
 * matches; the patch file is then deleted. Otherwise it downloads the full APK to that same
 * ".temp" path and verifies it. downloadApk wraps Downloader, forwarding progress to the optional
 * listener and cancelling once UpdateManager2 refuses to continue.
 */
package com.quararex.youni.update;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.http.Downloader;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.FileUtils;
import com.quararex.youni.utils.Md5Util;
import com.quararex.youni.utils.PatchUtil;

import java.io.File;

/**
 * Downloads an update APK, preferring a patch applied to the installed APK
 * and falling back to the full download.
 */
public final class ApkUpdater {
    /**
     * May stay null, in which case progress updates are simply dropped.
     */
    private ProgressListener listener;

    public final File prepareUpdateApk(final Context context, final UpdateInfo updateInfo) {
        File file;
        // The patched and full APKs share this path, so a full download replaces any rejected
        // patch output.
        final String tempPath = FileUtils.getApkPath(updateInfo.versionName) + ".temp";
        String patchPath = FileUtils.getApkPath(updateInfo.versionName) + ".patch";
        if (!TextUtils.isEmpty(updateInfo.patchUrl) && !TextUtils.isEmpty(updateInfo.md5)) {
            File patchFile = downloadApk(updateInfo.patchUrl, patchPath, updateInfo.md5, updateInfo.sizePatch, updateInfo);
            try {
                // An empty string here, when the patch download failed, skips patching and leads
                // to the full download.
                String string = patchFile == null ? "" : PreferencesHelper.getUiPreferences(context).getString("apk_file_path", "");
                if (!TextUtils.isEmpty(string)) {
                    File installedApk = new File(string);
                    if (installedApk.exists() && installedApk.canRead()) {
                        // Any nonzero result counts as a failure; it is logged and control falls
                        // through to the full download.
                        if (PatchUtil.applyPatch(string, tempPath, patchPath) != 0) {
                            EventLogger.logEvent(context, "update_p_a_f", null);
                        } else {
                            File patchedApk = new File(tempPath);
                            if (patchedApk.exists()) {
                                String patchedMd5 = Md5Util.md5File(patchedApk);
                                // A patched APK with the wrong MD5 is not returned, and the full
                                // download follows.
                                if (!TextUtils.isEmpty(updateInfo.md5) && patchedMd5.equals(updateInfo.md5)) {
                                    return patchedApk;
                                }
                            }
                        }
                    }
                }
            } finally {
                // Also runs on the successful return above, so a downloaded patch file is never
                // left behind by this call.
                if (patchFile != null && patchFile.exists()) {
                    patchFile.delete();
                }
            }
        }
        // Patching was not possible or failed: download the full APK
        file = downloadApk(updateInfo.downloadUrl, tempPath, updateInfo.md5, updateInfo.sizeOriginal, updateInfo);
        // With no expected md5 the file is returned unverified, and a failed download returns null
        // as is.
        if (file == null || !file.canRead() || TextUtils.isEmpty(updateInfo.md5)) {
            return file;
        }
        String md5File = Md5Util.md5File(file);
        if (TextUtils.isEmpty(updateInfo.md5) || md5File.equals(updateInfo.md5)) {
            return file;
        }
        // On an MD5 mismatch, the stored update version code is cleared and the temp APK deleted,
        // so the caller gets null.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("update_versioncode").commit();
        // The variable is reused to rebuild the same base path that tempPath came from.
        md5File = FileUtils.getApkPath(updateInfo.versionName);
        File tempFile = new File(md5File + ".temp");
        try {
            if (tempFile.exists()) {
                tempFile.delete();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        EventLogger.logEvent(context, "update_apk_md5_f", null);
        return null;
    }

    private File downloadApk(String url, String filePath, String md5, long fileSize, final UpdateInfo updateInfo) {
        if (new Downloader().download(url, filePath, md5, fileSize,
                new Downloader.Callback() {
                    @Override
                    public final void onProgress(int i) {
                        if (listener != null) {
                            listener.onProgress(i);
                        }
                    }
                    @Override
                    public final boolean isCancelled() {
                        // Returning true tells Downloader to stop once UpdateManager2 no longer
                        // allows this update.
                        return !UpdateManager2.getInstance().canContinue(updateInfo);
                    }
                })) {
            // A File is returned only when Downloader reports success; otherwise the result is
            // null.
            return new File(filePath);
        }
        return null;
    }

    public final void setProgressListener(ProgressListener progressListener) {
        this.listener = progressListener;
    }

    public static interface ProgressListener {
        void onProgress(int i);
    }
}
