/*
 * Turns the subject string of a message attachment into display state by setting type, status
 * text, abnormalStatus, fileSize, playDuration, and sometimes a thumbnail loader or a text
 * preview. refreshStatus first matches the download codes, then tries the AttachmentHelper
 * predicates in a fixed order: file id, jpeg, audio, text, emoticon, video, resource id. Each
 * predicate branch checks for the file in its own AttachmentPaths directory. Missing size and
 * duration are filled from AttachmentRecord rows found by thumbnail URL or by file name. The
 * object is changed in place and subject itself may be rewritten, so subject, shortUrl, messageId
 * and boxType must be set before the call, and a later call sees the rewritten value.
 */
package com.quararex.youni.attachment;

import android.content.Context;
import android.text.TextUtils;

import com.quararex.youni.R;
import com.quararex.youni.attachment.builder.AttachmentDownloadManager;
import com.quararex.youni.attachment.builder.AttachmentHelper;
import com.quararex.youni.attachment.db.AttachmentDao;
import com.quararex.youni.attachment.db.AttachmentRecord;
import com.quararex.youni.attachment.upload.DownloadManager2;
import com.quararex.youni.modules.selectfile.FileUtils;
import com.quararex.youni.utils.EmotionUtils;
import com.quararex.youni.utils.FileUtil;
import com.quararex.youni.utils.FileUtils2;
import com.quararex.youni.wine.storage.StoragePaths;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息中的附件信息
 */
public final class AttachmentInfo {

    /**
     * 文字
     */
    public String text;

    /**
     * Remote address of the attachment; when non-null it turns an empty or unrecognized subject
     * into a download code, keys the AttachmentRecord lookups, and allows abnormalStatus to be
     * reset to 0.
     */
    public String shortUrl;

    /**
     * 媒体类型
     */
    public int type;

    /**
     * 媒体的MIME类型
     */
    public String mimeType;

    /**
     * 附件状态
     */
    public String status;

    /**
     * 状态
     */
    public int abnormalStatus;

    /**
     * 播放时长
     */
    public int playDuration;

    /**
     * 文件大小
     */
    public long fileSize;

    /**
     * 表情种类
     */
    public int emotionType;

    /**
     * 文件名
     */
    public String subject;

    /**
     * 图片加载模型
     */
    public AttachmentThumbnailLoader imageModel;

    /**
     * Passed to DownloadManager2.containsTask to tell a "-downloading" file or video that still
     * has a live task from one that does not.
     */
    public long messageId;

    /**
     * Only compared with 1, which picks abnormalStatus 6 instead of 7 when a local file is
     * missing.
     */
    public int boxType;

    /**
     * Filled from the "type" key when subject is resource JSON; a value of 1 skips the local file
     * check.
     */
    public int wineResourceType;
    /**
     * Filled from the "resource_id" key; it must be non-empty for the local resource file to count
     * as present.
     */
    public String wineResourceId;

    /**
     * 初始化附件信息，解析附件信息供显示
     * 
     * @param context Context
     */
    public final void refreshStatus(Context context) {

        // subject 中的状态码："111111" 下载中，"121212" 等待下载，"222222" 下载失败，"888888" 文件不存在
        if (TextUtils.isEmpty(subject)) {
            // With no subject, shortUrl alone decides: a remote attachment gets a download code,
            // otherwise the attachment is marked with type -1.
            if (shortUrl != null) {
                // The auto-download setting picks between the downloading code (abnormalStatus 3)
                // and the waiting code (abnormalStatus 21).
                if (AttachmentDownloadManager.getInstance().isAutoDownload()) {
                    subject = "111111";
                    status = context.getString(R.string.attachment_status_downloading);
                    abnormalStatus = 3;
                } else {
                    subject = "121212";
                    status = context.getString(R.string.attachment_status_download_wait);
                    abnormalStatus = 21;
                }
            } else {
                shortUrl = null;
                type = -1;
            }
        } else if ("121212".equals(subject)) {
            status = context.getString(R.string.attachment_status_download_wait);
            abnormalStatus = 21;
            // While the download is pending there is no local file, so duration and size come from
            // the record keyed by shortUrl; only types 12, 14 and 15 do this lookup.
            if (type == 12 || type == 14 || type == 15) {
                if (null != shortUrl) {
                    final AttachmentRecord attachmentRecord = AttachmentDao.findByThumbnailUrl(context, shortUrl);
                    if (null != attachmentRecord) {
                        playDuration = attachmentRecord.getPlayTimeDuration();
                        fileSize = attachmentRecord.getFileSize();
                    }
                }
            }
        } else if ("111111".equals(subject)) {
            status = context.getString(R.string.attachment_status_downloading);
            abnormalStatus = 3;
            if (type == 12 || type == 14 || type == 15) {
                if (null != shortUrl) {
                    final AttachmentRecord attachmentRecord = AttachmentDao.findByThumbnailUrl(context, shortUrl);
                    if (null != attachmentRecord) {
                        playDuration = attachmentRecord.getPlayTimeDuration();
                        fileSize = attachmentRecord.getFileSize();
                    }
                }
            }
        } else if ("222222".equals(subject)) {
            status = context.getString(R.string.attachment_status_download_failed);
            abnormalStatus = 4;
            // For failed downloads the record lookup covers only types 12 and 14, not 15.
            if (type == 12 || type == 14) {
                if (null != shortUrl) {
                    final AttachmentRecord attachmentRecord = AttachmentDao.findByThumbnailUrl(context, shortUrl);
                    if (null != attachmentRecord) {
                        playDuration = attachmentRecord.getPlayTimeDuration();
                        fileSize = attachmentRecord.getFileSize();
                    }
                }
            }
        } else {
            // Branch order matters: a subject accepted by more than one AttachmentHelper predicate
            // is handled by the first one, starting with the file-id check.
            if (AttachmentHelper.isFileIdMessage(subject)) {
                type = 15;
                // The first 15 characters are dropped and the rest is used as a complete path,
                // which is why isFileExist gets an empty directory.
                final String filePath = subject.substring(15);
                if (FileUtils2.isFileExist(filePath, "")) {
                    // A thumbnail loader is built only when FileUtils.getFileCategory returns 2,
                    // but the size is read for any existing file.
                    if (FileUtils.getFileCategory(new File(filePath)) == 2) {
                        imageModel = new AttachmentThumbnailLoader(context, filePath, type);
                    }
                    fileSize = FileUtils2.getFileSize(filePath);
                    abnormalStatus = 15;
                } else {
                    // 去掉状态后缀后的文件名，subject 本身保持不变
                    String fileName = subject;
                    // Each suffix is cut by its exact length (6 for -ready, 12 for -downloading, 6
                    // for -pause, 5 for -fail), so "report.pdf-pause" is looked up as
                    // "report.pdf"; the cut starts from the whole subject, not from the path taken
                    // above.
                    if (fileName.endsWith("-ready")) {
                        abnormalStatus = 0;
                        fileName = fileName.substring(0, fileName.length() - 6);
                    } else if (fileName.endsWith("-downloading")) {
                        // A -downloading suffix counts as in progress only while DownloadManager2
                        // holds a task for messageId; otherwise it gets code 13, the same as
                        // -fail.
                        if (DownloadManager2.getInstance().containsTask(messageId)) {
                            status = context.getString(R.string.attachment_status_file_downloading);
                            abnormalStatus = 12;
                        } else {
                            status = context.getString(R.string.attachment_status_file_download_fail);
                            abnormalStatus = 13;
                        }
                        fileName = fileName.substring(0, fileName.length() - 12);
                    } else if (fileName.endsWith("-pause")) {
                        status = context.getString(R.string.attachment_status_file_download_pause);
                        abnormalStatus = 14;
                        fileName = fileName.substring(0, fileName.length() - 6);
                    } else if (fileName.endsWith("-fail")) {
                        status = context.getString(R.string.attachment_status_file_download_fail);
                        abnormalStatus = 13;
                        fileName = fileName.substring(0, fileName.length() - 5);
                    } else {
                        // With no known suffix the status text is left as it was.
                        abnormalStatus = 5;
                    }
                    // When no record matches the stripped name, playDuration and fileSize keep
                    // their earlier values.
                    final AttachmentRecord attachmentRecord = AttachmentDao.findByFilename(context, fileName);
                    if (null != attachmentRecord) {
                        playDuration = attachmentRecord.getPlayTimeDuration();
                        fileSize = attachmentRecord.getFileSize();
                    }
                }
            } else if (AttachmentHelper.isJpegFile(subject)) {
                type = 11;
                // Existence is tested in attachmentImageDir, but the size comes from the copy in
                // shareImageDir when there is one.
                if (FileUtils2.isFileExist(subject, AttachmentPaths.attachmentImageDir)) {
                    imageModel = new AttachmentThumbnailLoader(context, subject, type);
                    // abnormalStatus is reset to 0 only when shortUrl is set; otherwise it keeps
                    // the value it had before the call.
                    if (null != shortUrl) {
                        abnormalStatus = 0;
                    }
                    if (FileUtils2.isFileExist(subject, AttachmentPaths.shareImageDir)) {
                        fileSize = FileUtils2.getFileSize(subject, AttachmentPaths.shareImageDir);
                    } else {
                        fileSize = FileUtils2.getFileSize(subject, AttachmentPaths.attachmentImageDir);
                    }
                } else {
                    // The missing-file code replaces subject, so the file name is lost on this
                    // object; boxType 1 selects 6, any other box 7. The audio, text, emoticon,
                    // video and resource branches below repeat this pattern.
                    subject = "888888";
                    if (boxType != 1) {
                        abnormalStatus = 7;
                    } else {
                        abnormalStatus = 6;
                    }
                }
            } else if (AttachmentHelper.isAudioFile(subject)) {
                type = 12;
                // The duration is the text between the last underscore and the final five
                // characters; for "a_30s.amr" (length 9, underscore at 1) it is substring(2, 4) =
                // "30".
                final int lastIndex = subject.lastIndexOf('_');
                final int fileNamelength = subject.length();
                // The bound check requires at least one character to parse, and a non-numeric
                // value leaves playDuration unchanged.
                if (lastIndex != -1 && lastIndex + 1 < fileNamelength - 5) {
                    try {
                        playDuration = Integer.parseInt(subject.substring(lastIndex + 1, fileNamelength - 5));
                    } catch (final NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                // Unlike the image and text branches, audio sets abnormalStatus to 0 whether or
                // not shortUrl is set.
                if (FileUtils2.isFileExist(subject, AttachmentPaths.audioDir)) {
                    abnormalStatus = 0;
                    fileSize = FileUtils2.getFileSize(subject, AttachmentPaths.audioDir);
                } else {
                    subject = "888888";
                    if (boxType != 1) {
                        abnormalStatus = 7;
                    } else {
                        abnormalStatus = 6;
                    }
                }
            } else if (AttachmentHelper.isTextFile(subject)) {
                type = 13;
                if (FileUtils2.isFileExist(subject, AttachmentPaths.textDir)) {
                    // Only a limited read, with 500 passed as the limit to FileUtil.readFile, is
                    // kept in text as a preview.
                    text = null != subject
                            ? FileUtil.readFile(AttachmentPaths.textDir, subject, 500)
                            : null;
                    if (null != shortUrl) {
                        abnormalStatus = 0;
                    }
                } else {
                    subject = "888888";
                    if (boxType != 1) {
                        abnormalStatus = 7;
                    } else {
                        abnormalStatus = 6;
                    }
                }
            } else if (AttachmentHelper.isEmoticonFile(subject)) {
                type = 16;
                if (FileUtils2.isFileExist(subject, AttachmentPaths.emotionDir)) {
                    imageModel = new AttachmentThumbnailLoader(context, subject, type);
                    abnormalStatus = 0;
                    fileSize = FileUtils2.getFileSize(subject, AttachmentPaths.emotionDir);
                    // The third part of the split name becomes emotionType only when isDigitsOnly
                    // accepts it.
                    final String[] fileNameItems = EmotionUtils.splitEmoFileName(subject);
                    if (TextUtils.isDigitsOnly(fileNameItems[2])) {
                        emotionType = Integer.parseInt(fileNameItems[2]);
                    }
                } else {
                    subject = "888888";
                    if (boxType != 1) {
                        abnormalStatus = 7;
                    } else {
                        abnormalStatus = 6;
                    }
                }
            } else if (AttachmentHelper.isVideoFile(subject)) {
                type = 14;
                // The duration lies between the last underscore and the character before the
                // extension; for "v_15s.mp4" the underscore is at 1 and ".mp4" at 5, giving
                // substring(2, 4) = "15".
                final int lastIndex = subject.lastIndexOf('_');
                String fileType = "3gp";
                // ".3gp" is searched first, so fileType becomes mp4 only when no ".3gp" occurs;
                // fileType then names the video file checked below.
                int lastDotIndex = subject.lastIndexOf(".3gp");
                if (lastDotIndex == -1) {
                    lastDotIndex = subject.lastIndexOf(".mp4");
                    if (lastDotIndex != -1) {
                        fileType = "mp4";
                    }
                }
                if (lastIndex != -1 && lastIndex + 1 < lastDotIndex - 1) {
                    try {
                        playDuration = Integer.parseInt(subject.substring(lastIndex + 1,
                                lastDotIndex - 1));
                    } catch (final NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                // A .jpg with the same base name in videoDir decides whether the attachment counts
                // as present; without it the video is marked missing even if the video file
                // exists.
                if (FileUtils2.isFileExist(subject.substring(0, lastDotIndex) + ".jpg",
                        AttachmentPaths.videoDir)) {
                    imageModel = new AttachmentThumbnailLoader(context,
                            subject.substring(0, lastDotIndex) + ".jpg", type);
                    if (null != shortUrl) {
                        abnormalStatus = 0;
                    }
                    // When both the thumbnail and the video file are present, the size is read for
                    // subject itself and abnormalStatus becomes 11, overriding the 0 above.
                    if (FileUtils2.isFileExist(
                            subject.substring(0, lastDotIndex) + "." + fileType,
                            AttachmentPaths.videoDir)) {
                        fileSize = FileUtils2.getFileSize(subject, AttachmentPaths.videoDir);
                        abnormalStatus = 11;
                    } else {
                        // Only the thumbnail is local here, so the state comes from the suffix of
                        // subject, using the same DownloadManager2 task check as the file branch;
                        // a subject without any of these suffixes keeps its previous status.
                        if (subject.endsWith("-downloading")) {
                            if (DownloadManager2.getInstance().containsTask(messageId)) {
                                status = context.getString(R.string.attachment_status_video_downloading);
                                abnormalStatus = 8;
                            } else {
                                status = context.getString(R.string.attachment_status_video_download_fail);
                                abnormalStatus = 9;
                            }
                        } else if (subject.endsWith("-pause")) {
                            status = context.getString(R.string.attachment_status_video_download_pause);
                            abnormalStatus = 10;
                        } else if (subject.endsWith("-fail")) {
                            status = context.getString(R.string.attachment_status_video_download_fail);
                            abnormalStatus = 9;
                        }
                        // Unlike the file branch, this record is found by shortUrl, not by file
                        // name.
                        final AttachmentRecord attachmentRecord = AttachmentDao.findByThumbnailUrl(context, shortUrl);
                        if (null != attachmentRecord) {
                            playDuration = attachmentRecord.getPlayTimeDuration();
                            fileSize = attachmentRecord.getFileSize();
                        }
                    }
                } else {
                    subject = "888888";
                    if (boxType != 1) {
                        abnormalStatus = 7;
                    } else {
                        abnormalStatus = 6;
                    }
                }
            } else if (AttachmentHelper.hasResourceId(subject)) {
                type = 17;
                String localFileName = subject;
                // subject is parsed as a JSON object here; a parse failure is ignored, which
                // leaves wineResourceType and wineResourceId unchanged and localFileName equal to
                // subject.
                try {
                    final JSONObject object = new JSONObject(subject);
                    wineResourceType = object.getInt("type");
                    wineResourceId = object.getString("resource_id");
                    // A missing "filename" key yields an empty string, which makes the local check
                    // below fail and marks the resource missing.
                    localFileName = object.optString("filename", "");
                } catch (JSONException e) {
                }
                boolean needProgress = false;
                // Resource type 1 skips the local file check, so this branch never marks it
                // missing.
                if (wineResourceType == 1) {
                    needProgress = true;
                }
                if (needProgress) {
                    if (null != shortUrl) {
                        abnormalStatus = 0;
                    }
                } else {
                    boolean isExist = false;
                    if (!TextUtils.isEmpty(localFileName)) {
                        // The file is resolved under StoragePaths.imageDir, and its length becomes
                        // fileSize.
                        File file = new File(StoragePaths.imageDir, localFileName);
                        if (file.exists() && (!TextUtils.isEmpty(wineResourceId))) {
                            isExist = true;
                            imageModel = new AttachmentThumbnailLoader(context, localFileName, type);
                            if (null != shortUrl) {
                                abnormalStatus = 0;
                            }
                            fileSize = file.length();
                        }
                    }
                    if (!isExist) {
                        subject = "888888";
                        if (boxType != 1) {
                            abnormalStatus = 7;
                        } else {
                            abnormalStatus = 6;
                        }
                    }
                }
            } else {
                // A subject that no predicate accepts is treated like an empty one and, when
                // shortUrl is set, is overwritten with a download code.
                if (null != shortUrl) {
                    if (AttachmentDownloadManager.getInstance().isAutoDownload()) {
                        subject = "111111";
                        status = context.getString(R.string.attachment_status_downloading);
                        abnormalStatus = 3;
                    } else {
                        subject = "121212";
                        status = context.getString(R.string.attachment_status_download_wait);
                        abnormalStatus = 21;
                    }
                } else {
                    shortUrl = null;
                    type = -1;
                }
            }
        }
    }

    @Override
    public final String toString() {
        // Lists every field for logging; imageModel contributes its own toString.
        return "AttachmentInfo [text=" + text + ", shortUrl=" + shortUrl
                + ", type=" + type + ", mimeType=" + mimeType + ", status="
                + status + ", abnormalStatus=" + abnormalStatus + ", playDuration=" + playDuration
                + ", fileSize=" + fileSize + ", emotionType=" + emotionType + ", subject=" + subject
                + ", imageModel=" + imageModel + ", messageId=" + messageId + ", boxType=" + boxType
                + ", wineResourceType=" + wineResourceType + ", wineResourceId=" + wineResourceId
                + "]";
    }

}
