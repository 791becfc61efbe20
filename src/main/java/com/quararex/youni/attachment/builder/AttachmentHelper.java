/*
 * Builds and stores attachment records, and reads and writes the short tags that mark attachments
 * inside message bodies. The create methods pick a file name (random hex, or time plus duration
 * for video), copy or write the content into a directory from AttachmentPaths, and fill an
 * AttachmentRecord with mime type, paths and size. They then insert it through AttachmentDao.
 * updateAttachmentMessage prepends a tag such as "[url]" whose wrapper characters encode the mime
 * type, and parseAttachmentTag reads such a tag back into an AttachmentInfo, using isWrapperPair
 * to accept it. The two sides share the mime strings and the wrapper characters, so a new kind
 * needs matching changes in updateAttachmentMessage, parseAttachmentTag and isWrapperPair.
 */
package com.quararex.youni.attachment.builder;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.quararex.youni.AppContext;
import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.R;
import com.quararex.youni.attachment.AttachmentException;
import com.quararex.youni.attachment.AttachmentInfo;
import com.quararex.youni.attachment.AttachmentPaths;
import com.quararex.youni.attachment.db.AttachmentDao;
import com.quararex.youni.attachment.db.AttachmentRecord;
import com.quararex.youni.stats.CrashReporter;
import com.quararex.youni.emotion.EmotionCache;
import com.quararex.youni.message.parser.WineMessageParser;
import com.quararex.youni.modules.contact3.MessageObject;
import com.quararex.youni.security.SecurityManager;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.BitmapUtils2;
import com.quararex.youni.utils.EmotionManager;
import com.quararex.youni.utils.EmotionUtils;
import com.quararex.youni.utils.FileUtil;
import com.quararex.youni.utils.FileUtils2;
import com.quararex.youni.wine.model.WineMedia;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.modules.timeline.utils.MediaFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields; the state these methods share lives in AttachmentPaths,
 * AttachmentDao, the UI preferences and the download manager singleton.
 */
public final class AttachmentHelper
{
  /**
   * Sends a non-fatal report through CrashReporter: the caller's event, label and state strings
   * are joined with the phone number, account number and app version into one message, which
   * becomes the message of a new Throwable whose cause is paramThrowable.
   */
  public static void reportTransferError(Context paramContext, String paramString1, String paramString2, String paramString3, Throwable paramThrowable)
  {
    CrashReporter localCrashReporter = new CrashReporter(paramContext.getApplicationContext());
    localCrashReporter.setExitOnCrash(false);
    // The message is a comma-joined list of "key:value" pairs, starting
    // "MobileNumber:<number>,NumAccount:<account>,version:<name>" and ending with the three
    // transfer fields in argument order.
    String str1 = "MobileNumber:" + AccountUtils.getSelfPhoneNumber();
    String str2 = str1 + ",NumAccount:" + AccountUtils.getNumAccount();
    String str3 = str2 + ",version:" + getVersionName(paramContext);
    String str4 = str3 + ",AttachmentTransferEventName:" + paramString1;
    String str5 = str4 + ",AttachmentTransferLabelName:" + paramString2;
    String str6 = str5 + ",AttachmentTransferState:" + paramString3;
    // Keeping the original throwable as the cause lets its stack trace travel with the assembled
    // context message.
    Throwable localThrowable = new Throwable(str6, paramThrowable);
    localCrashReporter.uncaughtException(Thread.currentThread(), localThrowable);
  }

  /**
   * Reads versionName of this app's own package; the fallback text is used only when the package
   * manager cannot find that package.
   */
  private static String getVersionName(Context paramContext)
  {
    try
    {
      PackageInfo localPackageInfo = paramContext.getPackageManager().getPackageInfo(paramContext.getPackageName(), 0);
      return localPackageInfo.versionName;
    }
    catch (PackageManager.NameNotFoundException localNameNotFoundException)
    {
      localNameNotFoundException.printStackTrace();
    }
    return "unknown";
  }

  /**
   * Maps the standard EXIF orientation tag to clockwise degrees: 3 gives 180, 6 gives 90, 8 gives
   * 270. Any other value, a missing tag (-1) or an unreadable file gives 0.
   */
  public static int getExifRotation(String paramString)
  {
    // Starting at -1 means an IOException leaves the value unchanged, so the switch falls to the
    // default case and reports 0.
    int i = -1;
    try
    {
      ExifInterface localExifInterface = new ExifInterface(paramString);
      i = localExifInterface.getAttributeInt("Orientation", -1);
    }
    catch (IOException localIOException)
    {
      // unreadable file: treated as not rotated
    }
    switch (i)
    {
    case 3:
      return 180;
    case 6:
      return 90;
    case 8:
      return 270;
    default:
      return 0;
    }
  }

  /**
   * Passes EXIF orientation "1", the normal orientation, so both files written by
   * saveBitmapAttachment carry that tag.
   */
  public static AttachmentRecord createImageAttachment(Context paramContext, Bitmap paramBitmap)
    throws AttachmentException
  {
    String str = String.valueOf(1);
    return saveBitmapAttachment(paramContext, paramBitmap, str);
  }

  /**
   * A null bitmap returns null and inserts nothing. Otherwise the full image and a center-cropped
   * thumbnail are saved under one random ".jpg" name, the orientation string is written into both
   * files, and the record is inserted. An insert that leaves the id at zero or below raises
   * AttachmentException.
   */
  private static AttachmentRecord saveBitmapAttachment(Context paramContext, Bitmap paramBitmap, String paramString)
    throws AttachmentException
  {
    AttachmentRecord localAttachmentRecord;
    if (paramBitmap == null)
    {
      localAttachmentRecord = null;
    }
    else
    {
      // The name is the raw 64 bits of a random double in hexadecimal; no check is made for an
      // existing file with the same name.
      String str1 = Long.toHexString(Double.doubleToLongBits(Math.random()));
      String str2 = new StringBuilder(String.valueOf(str1)).append(".jpg").toString();
      BitmapUtils2.saveBitmapAsJpeg(paramBitmap, str2, AttachmentPaths.attachmentImageDir);
      Bitmap localBitmap = BitmapUtils2.cropCenter(paramBitmap);
      // The source bitmap is recycled only when the thumbnail is a separate object. If
      // cropCenter returns the same bitmap, it is still needed to save the thumbnail.
      if ((paramBitmap != null) && (localBitmap != paramBitmap))
        paramBitmap.recycle();
      // The thumbnail goes to thumbnailDir under the same name as the full image, so one filename
      // locates both files.
      BitmapUtils2.saveBitmapAsJpeg(localBitmap, str2, AttachmentPaths.thumbnailDir);
      if (localBitmap != null)
        localBitmap.recycle();
      // An empty or null orientation skips the EXIF step. An IOException here is only printed, and
      // the record is still built and inserted.
      if (!TextUtils.isEmpty(paramString))
      {
        try
        {
          ExifInterface localExifInterface1 = new ExifInterface(AttachmentPaths.attachmentImageDir + File.separator + str2);
          localExifInterface1.setAttribute("Orientation", paramString);
          localExifInterface1.saveAttributes();
          ExifInterface localExifInterface2 = new ExifInterface(AttachmentPaths.thumbnailDir + File.separator + str2);
          localExifInterface2.setAttribute("Orientation", paramString);
          localExifInterface2.saveAttributes();
        }
        catch (IOException localIOException)
        {
          localIOException.printStackTrace();
        }
      }
      localAttachmentRecord = new AttachmentRecord();
      localAttachmentRecord.setMimeType("image/jpeg");
      localAttachmentRecord.setFilename(str2);
      localAttachmentRecord.setLocalPath(AttachmentPaths.attachmentImageDir + File.separator + str2);
      localAttachmentRecord.setThumbnailLocalPath(AttachmentPaths.thumbnailDir + File.separator + str2);
      // Every record built in this class starts with status, box type and transfer channel all set
      // to 0.
      localAttachmentRecord.setStatus(0);
      localAttachmentRecord.setBoxType(0);
      localAttachmentRecord.setTransferChannel(0);
      int i = FileUtils2.getFileSize(str2, AttachmentPaths.attachmentImageDir);
      localAttachmentRecord.setFileSize(i);
      localAttachmentRecord.setImageWidth(paramBitmap.getWidth());
      localAttachmentRecord.setImageHeight(paramBitmap.getHeight());
      AttachmentDao.insert(paramContext, localAttachmentRecord);
      // The check relies on AttachmentDao.insert assigning the new row id to the record it was
      // given.
      if (localAttachmentRecord.getId() <= 0L)
        throw new AttachmentException("insert attachment failed");
    }
    return localAttachmentRecord;
  }

  /**
   * Chooses the record shape from the name: ".jpg" gets image and thumbnail paths with width and
   * height 0, ".amr" gets an audio path and a duration read from the name, and a JSON string with
   * "resource_id" is handed to createWineAttachment. Any other name is inserted with no mime type
   * or path.
   */
  public static AttachmentRecord createAttachmentFromPath(Context paramContext, String paramString, long paramLong)
  {
    AttachmentRecord localAttachmentRecord = new AttachmentRecord();
    if (paramString.endsWith(".jpg"))
    {
      localAttachmentRecord.setMimeType("image/jpeg");
      String str2 = AttachmentPaths.attachmentImageDir + File.separator + paramString;
      localAttachmentRecord.setLocalPath(str2);
      String str3 = AttachmentPaths.thumbnailDir + File.separator + paramString;
      localAttachmentRecord.setThumbnailLocalPath(str3);
      int i = FileUtils2.getFileSize(paramString, AttachmentPaths.attachmentImageDir);
      localAttachmentRecord.setFileSize(i);
      localAttachmentRecord.setImageWidth(0);
      localAttachmentRecord.setImageHeight(0);
    }
    else if (paramString.endsWith(".amr"))
    {
      localAttachmentRecord.setMimeType("audio/amr");
      String str1 = AttachmentPaths.audioDir + File.separator + paramString;
      localAttachmentRecord.setLocalPath(str1);
      int j = FileUtils2.getFileSize(paramString, AttachmentPaths.audioDir);
      localAttachmentRecord.setFileSize(j);
      // the duration is part of the name: "<name>_<seconds>s.amr"
      int k = paramString.lastIndexOf('_');
      int m = paramString.length();
      int n;
      // Worked case: for "ab12_7s.amr" the length is 11 and '_' is at 4, so the digits run from 5
      // up to 6 (length minus the 5 chars of "s.amr"), giving 7 seconds; a name with no '_' or no
      // digits there gets 0.
      if ((k != -1) && (k + 1 < m - 5))
      {
        try
        {
          n = Integer.parseInt(paramString.substring(k + 1, m - 5));
        }
        catch (NumberFormatException localNumberFormatException)
        {
          localNumberFormatException.printStackTrace();
          n = 0;
        }
      }
      else
      {
        n = 0;
      }
      localAttachmentRecord.setPlayTimeDuration(n);
    }
    else if (hasResourceId(paramString))
    {
      // When the parsed message has no resource, control falls through to the generic record
      // below, which then has no mime type.
      WineResource localWineResource = WineMessageParser.parse(paramContext, paramString, "").resource;
      if (localWineResource != null)
        return createWineAttachment(paramContext, localWineResource);
    }
    // Shared tail for the image, audio and unmatched cases; the wine path has already returned, so
    // it never receives paramLong as its message id.
    localAttachmentRecord.setFilename(paramString);
    localAttachmentRecord.setMessageId(paramLong);
    localAttachmentRecord.setStatus(0);
    localAttachmentRecord.setBoxType(0);
    localAttachmentRecord.setTransferChannel(0);
    AttachmentDao.insert(paramContext, localAttachmentRecord);
    return localAttachmentRecord;
  }

  /**
   * Copies no file and sets no local path: the name, the size in paramInt and the short URL are
   * stored exactly as given.
   */
  public static AttachmentRecord createUnknownFileAttachment(Context paramContext, int paramInt, String paramString1, String paramString2)
    throws AttachmentException
  {
    AttachmentRecord localAttachmentRecord = new AttachmentRecord();
    localAttachmentRecord.setMimeType("file/unknown");
    localAttachmentRecord.setFilename(paramString1);
    localAttachmentRecord.setThumbnailShortUrl(paramString2);
    localAttachmentRecord.setFileSize(paramInt);
    localAttachmentRecord.setStatus(0);
    localAttachmentRecord.setBoxType(0);
    localAttachmentRecord.setTransferChannel(0);
    AttachmentDao.insert(paramContext, localAttachmentRecord);
    return localAttachmentRecord;
  }

  /**
   * Copies the source file twice under one new random ".jpg" name, once into attachmentImageDir
   * and once into thumbnailDir, so the thumbnail is a full-size copy. Width and height come from
   * the caller, and the short URL and server URL are stored as given.
   */
  public static AttachmentRecord createImageAttachmentFromFile(Context paramContext, int paramInt1, int paramInt2, String paramString1, String paramString2, String paramString3)
    throws AttachmentException
  {
    String str1 = Long.toHexString(Double.doubleToLongBits(Math.random()));
    String str2 = new StringBuilder(String.valueOf(str1)).append(".jpg").toString();
    String str3 = AttachmentPaths.attachmentImageDir;
    FileUtils2.copyFile(paramString1, AttachmentPaths.attachmentImageDir, str2, str3);
    String str4 = AttachmentPaths.thumbnailDir;
    FileUtils2.copyFile(paramString1, AttachmentPaths.thumbnailDir, str2, str4);
    AttachmentRecord localAttachmentRecord = new AttachmentRecord();
    localAttachmentRecord.setMimeType("image/jpeg");
    localAttachmentRecord.setFilename(str2);
    localAttachmentRecord.setThumbnailShortUrl(paramString2);
    localAttachmentRecord.setServerUrl(paramString3);
    localAttachmentRecord.setLocalPath(AttachmentPaths.attachmentImageDir + File.separator + str2);
    localAttachmentRecord.setThumbnailLocalPath(AttachmentPaths.thumbnailDir + File.separator + str2);
    localAttachmentRecord.setStatus(0);
    localAttachmentRecord.setBoxType(0);
    localAttachmentRecord.setTransferChannel(0);
    int i = FileUtils2.getFileSize(str2, AttachmentPaths.attachmentImageDir);
    // The size comes from the image copy. When that reads as 0 the thumbnail copy is tried, and if
    // both are 0 the record's size is left as it was.
    if (i != 0)
    {
      localAttachmentRecord.setFileSize(i);
    }
    else
    {
      int j = FileUtils2.getFileSize(str2, AttachmentPaths.thumbnailDir);
      if (j != 0)
        localAttachmentRecord.setFileSize(j);
    }
    localAttachmentRecord.setImageWidth(paramInt1);
    localAttachmentRecord.setImageHeight(paramInt2);
    AttachmentDao.insert(paramContext, localAttachmentRecord);
    return localAttachmentRecord;
  }

  /**
   * Names the copy "<current millis>_<duration>s.<ext>", where ext is "mp4" only when the source
   * path ends in "mp4" and "3gp" otherwise. The preview image is copied beside it but is not
   * stored in the record.
   */
  public static AttachmentRecord createVideoAttachment(Context paramContext, int paramInt, String paramString1, String paramString2, String paramString3)
    throws AttachmentException
  {
    long l = System.currentTimeMillis();
    String str1 = "3gp";
    if (paramString1.endsWith("mp4"))
      str1 = "mp4";
    String str2 = l + "_" + paramInt + "s." + str1;
    // Worked case: time 1000, duration 12 and source "/a/clip.mp4" give "1000_12s.mp4" in
    // videoDir. The preview is read from "/a/clip.jpg" and stored as "1000_12s.jpg".
    FileUtils2.copyFile(paramString1, AttachmentPaths.videoDir, str2, AttachmentPaths.videoDir);
    // the preview image lies next to the video with a "jpg" extension
    String str3 = l + "_" + paramInt + "s.jpg";
    // The preview path is the source path with the last occurrence of the extension text replaced by
    // "jpg". It is copied under the same time and duration prefix.
    FileUtils2.copyFile(paramString1.replaceFirst("(?s)(.*)" + Pattern.quote(str1), "$1jpg"), AttachmentPaths.videoDir, str3, AttachmentPaths.videoDir);
    // Both extensions are recorded as "video/3gp"; updateAttachmentMessage gives "video/3gp" and
    // "video/mpeg4" the same handling.
    AttachmentRecord localAttachmentRecord = new AttachmentRecord();
    localAttachmentRecord.setMimeType("video/3gp");
    localAttachmentRecord.setFilename(str2);
    localAttachmentRecord.setThumbnailShortUrl(paramString2);
    localAttachmentRecord.setServerUrl(paramString3);
    localAttachmentRecord.setLocalPath(AttachmentPaths.videoDir + File.separator + str2);
    localAttachmentRecord.setStatus(0);
    localAttachmentRecord.setBoxType(0);
    localAttachmentRecord.setTransferChannel(0);
    int j = FileUtils2.getFileSize(str2, AttachmentPaths.videoDir);
    localAttachmentRecord.setFileSize(j);
    localAttachmentRecord.setPlayTimeDuration(paramInt);
    AttachmentDao.insert(paramContext, localAttachmentRecord);
    return localAttachmentRecord;
  }

  /**
   * Only records a file that is expected to be in videoDir already under paramString; nothing is
   * copied, and the size is read from there.
   */
  public static AttachmentRecord createVideoAttachmentFromName(Context paramContext, int paramInt, String paramString)
    throws AttachmentException
  {
    AttachmentRecord localAttachmentRecord = new AttachmentRecord();
    localAttachmentRecord.setMimeType("video/3gp");
    localAttachmentRecord.setFilename(paramString);
    localAttachmentRecord.setLocalPath(AttachmentPaths.videoDir + File.separator + paramString);
    localAttachmentRecord.setStatus(0);
    localAttachmentRecord.setBoxType(0);
    localAttachmentRecord.setTransferChannel(0);
    int i = FileUtils2.getFileSize(paramString, AttachmentPaths.videoDir);
    localAttachmentRecord.setFileSize(i);
    localAttachmentRecord.setPlayTimeDuration(paramInt);
    AttachmentDao.insert(paramContext, localAttachmentRecord);
    return localAttachmentRecord;
  }

  /**
   * The given string is stored as both the filename and the local path, unchanged, with the
   * caller's size.
   */
  public static AttachmentRecord createUnknownFileAttachmentByName(Context paramContext, int paramInt, String paramString)
    throws AttachmentException
  {
    AttachmentRecord localAttachmentRecord = new AttachmentRecord();
    localAttachmentRecord.setMimeType("file/unknown");
    localAttachmentRecord.setFilename(paramString);
    localAttachmentRecord.setLocalPath(paramString);
    localAttachmentRecord.setStatus(0);
    localAttachmentRecord.setBoxType(0);
    localAttachmentRecord.setTransferChannel(0);
    localAttachmentRecord.setFileSize(paramInt);
    AttachmentDao.insert(paramContext, localAttachmentRecord);
    return localAttachmentRecord;
  }

  /**
   * Copies the source into audioDir as "<random hex>_<duration>s.amr", the layout that
   * createAttachmentFromPath parses the duration back from, and keeps the caller's short URL.
   */
  public static AttachmentRecord createAudioAttachment(Context paramContext, int paramInt, String paramString1, String paramString2)
    throws AttachmentException
  {
    String str1 = Long.toHexString(Double.doubleToLongBits(Math.random()));
    String str2 = str1 + "_" + paramInt + "s.amr";
    String str3 = AttachmentPaths.audioDir;
    FileUtils2.copyFile(paramString1, AttachmentPaths.audioDir, str2, str3);
    AttachmentRecord localAttachmentRecord = new AttachmentRecord();
    localAttachmentRecord.setMimeType("audio/amr");
    localAttachmentRecord.setFilename(str2);
    localAttachmentRecord.setThumbnailShortUrl(paramString2);
    localAttachmentRecord.setLocalPath(AttachmentPaths.audioDir + File.separator + str2);
    localAttachmentRecord.setStatus(0);
    localAttachmentRecord.setBoxType(0);
    localAttachmentRecord.setTransferChannel(0);
    int i = FileUtils2.getFileSize(str2, AttachmentPaths.audioDir);
    localAttachmentRecord.setFileSize(i);
    localAttachmentRecord.setPlayTimeDuration(paramInt);
    AttachmentDao.insert(paramContext, localAttachmentRecord);
    return localAttachmentRecord;
  }

  /**
   * Same naming and copy as createAudioAttachment, but without a short URL.
   */
  public static AttachmentRecord createAudioAttachmentFromFile(Context paramContext, int paramInt, String paramString)
    throws AttachmentException
  {
    String str1 = Long.toHexString(Double.doubleToLongBits(Math.random()));
    String str2 = str1 + "_" + paramInt + "s.amr";
    String str3 = AttachmentPaths.audioDir;
    FileUtils2.copyFile(paramString, AttachmentPaths.audioDir, str2, str3);
    AttachmentRecord localAttachmentRecord = new AttachmentRecord();
    localAttachmentRecord.setMimeType("audio/amr");
    localAttachmentRecord.setFilename(str2);
    localAttachmentRecord.setLocalPath(AttachmentPaths.audioDir + File.separator + str2);
    localAttachmentRecord.setStatus(0);
    localAttachmentRecord.setBoxType(0);
    localAttachmentRecord.setTransferChannel(0);
    int i = FileUtils2.getFileSize(str2, AttachmentPaths.audioDir);
    localAttachmentRecord.setFileSize(i);
    localAttachmentRecord.setPlayTimeDuration(paramInt);
    AttachmentDao.insert(paramContext, localAttachmentRecord);
    return localAttachmentRecord;
  }

  public static AttachmentRecord createAudioAttachmentFromSource(Context paramContext, int paramInt, String paramString)
    throws AttachmentException
  {
    String str1 = Long.toHexString(Double.doubleToLongBits(Math.random()));
    String str2 = str1 + "_" + paramInt + "s.amr";
    // A string containing the path separator is treated as a full path and copied from there. A
    // bare name is looked up in externalRoot instead.
    if (paramString.contains(File.separator))
    {
      FileUtils2.copyFileFromPath(paramString, str2, AttachmentPaths.audioDir);
    }
    else
    {
      // a bare name refers to a file in the external root, which is removed after copying
      String str3 = AttachmentPaths.audioDir;
      FileUtils2.copyFile(paramString, AttachmentPaths.externalRoot, str2, str3);
      FileUtils2.deleteFile(paramString, AttachmentPaths.externalRoot);
    }
    AttachmentRecord localAttachmentRecord = new AttachmentRecord();
    localAttachmentRecord.setMimeType("audio/amr");
    localAttachmentRecord.setFilename(str2);
    localAttachmentRecord.setLocalPath(AttachmentPaths.audioDir + File.separator + str2);
    localAttachmentRecord.setStatus(0);
    localAttachmentRecord.setBoxType(0);
    localAttachmentRecord.setTransferChannel(0);
    int i = FileUtils2.getFileSize(str2, AttachmentPaths.audioDir);
    localAttachmentRecord.setFileSize(i);
    localAttachmentRecord.setPlayTimeDuration(paramInt);
    AttachmentDao.insert(paramContext, localAttachmentRecord);
    return localAttachmentRecord;
  }

  /**
   * A null text returns null and inserts nothing. Otherwise the text is written to textDir as
   * "<random hex>.txt", and an empty string still produces a file and a record.
   */
  public static AttachmentRecord createTextAttachment(Context paramContext, String paramString)
    throws AttachmentException
  {
    AttachmentRecord localAttachmentRecord;
    if (paramString == null)
    {
      localAttachmentRecord = null;
    }
    else
    {
      String str1 = Long.toHexString(Double.doubleToLongBits(Math.random()));
      String str2 = new StringBuilder(String.valueOf(str1)).append(".txt").toString();
      FileUtils2.writeText(paramString, str2, AttachmentPaths.textDir);
      localAttachmentRecord = new AttachmentRecord();
      localAttachmentRecord.setMimeType("text/txt");
      localAttachmentRecord.setFilename(str2);
      localAttachmentRecord.setLocalPath(AttachmentPaths.textDir + File.separator + str2);
      localAttachmentRecord.setStatus(0);
      localAttachmentRecord.setBoxType(0);
      localAttachmentRecord.setTransferChannel(0);
      int i = FileUtils2.getFileSize(str2, AttachmentPaths.textDir);
      localAttachmentRecord.setFileSize(i);
      AttachmentDao.insert(paramContext, localAttachmentRecord);
    }
    return localAttachmentRecord;
  }

  /**
   * Decodes the image at a pixel budget taken from the "image_size_name" preference, keeps the
   * source's EXIF orientation, removes the fixed camera file from externalRoot, and saves the
   * result through saveBitmapAttachment.
   */
  public static AttachmentRecord createImageAttachmentFromUri(Context paramContext, Uri paramUri)
    throws AttachmentException
  {
    SharedPreferences localSharedPreferences = PreferencesHelper.getUiPreferences(paramContext);
    int i = localSharedPreferences.getInt("image_size_name", 2);
    int j;
    int k;
    // Preference 0 gives 480 by 320, 2 (the default) gives 1920 by 1080, and any other value gives
    // 1280 by 720. The product is passed as one budget, for example 1920 × 1080 = 2073600.
    if (i == 0)
    {
      j = 480;
      k = 320;
    }
    else if (i == 2)
    {
      j = 1920;
      k = 1080;
    }
    else
    {
      j = 1280;
      k = 720;
    }
    // If the EXIF read fails, "1" is kept. If the file has no orientation tag, getAttribute
    // returns null and saveBitmapAttachment then skips writing the tag.
    String str = String.valueOf(1);
    try
    {
      ExifInterface localExifInterface = new ExifInterface(paramUri.getPath());
      str = localExifInterface.getAttribute("Orientation");
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
    }
    Bitmap localBitmap = BitmapUtils2.decodeSampledBitmap(paramContext, k * j, paramUri);
    try
    {
      String str2 = AttachmentPaths.externalRoot;
      // The fixed "youni_camera.jpg" in externalRoot is deleted whatever the URI pointed to; any
      // failure is only printed, so the save below still runs.
      FileUtils2.deleteFile("youni_camera.jpg", str2);
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return saveBitmapAttachment(paramContext, localBitmap, str);
  }

  /**
   * Builds a record that points at remote content. The mime type is "wine/" plus the resource
   * type, and the resource id is kept. When there is at least one media, the first one supplies
   * the server URL and thumbnail URL, and the filename is the MD5 hex of its content URL, so the
   * same URL always maps to the same 32-char name.
   */
  public static AttachmentRecord createWineAttachment(Context paramContext, WineResource paramWineResource)
  {
    AttachmentRecord localAttachmentRecord = new AttachmentRecord();
    String str2 = "wine/" + paramWineResource.type;
    localAttachmentRecord.setMimeType(str2);
    String str3 = paramWineResource.resourceId;
    localAttachmentRecord.setResourceId(str3);
    if (!paramWineResource.medias.isEmpty())
    {
      WineMedia localWineMedia = paramWineResource.medias.get(0);
      String str4 = localWineMedia.contentResourceUrl;
      localAttachmentRecord.setServerUrl(str4);
      String str5 = localWineMedia.contentThumbnailUrl;
      localAttachmentRecord.setThumbnailShortUrl(str5);
      String str6 = DigestUtils.md5Hex(localWineMedia.contentResourceUrl);
      localAttachmentRecord.setFilename(str6);
    }
    // Only for type 3 is a local path set, taken from the video cache file that MediaFileUtils
    // gives for the resource's contentUrl.
    if (paramWineResource.type == 3)
    {
      String str7 = MediaFileUtils.getVideoCacheFile(paramContext, paramWineResource.contentUrl).getAbsolutePath();
      localAttachmentRecord.setLocalPath(str7);
    }
    localAttachmentRecord.setStatus(0);
    localAttachmentRecord.setBoxType(0);
    localAttachmentRecord.setTransferChannel(0);
    AttachmentDao.insert(paramContext, localAttachmentRecord);
    return localAttachmentRecord;
  }

  /**
   * Resolves the name in attachmentImageDir without checking that the file exists.
   */
  public static Uri getImageFileUri(String paramString)
  {
    return Uri.fromFile(new File(AttachmentPaths.attachmentImageDir, paramString));
  }

  /**
   * Resolves the name in thumbnailDir without checking that the file exists.
   */
  public static Uri getThumbnailFileUri(String paramString)
  {
    return Uri.fromFile(new File(AttachmentPaths.thumbnailDir, paramString));
  }

  /**
   * Opens the named file in attachmentImageDir and reads available() as its size. Shifting right
   * by 10 turns bytes into whole kilobytes, rounding down: 5000 bytes gives "4kb", and anything
   * under 1024 gives "0kb". A missing file or read error returns null.
   */
  public static String getFileSizeText(String paramString)
  {
    File localFile = new File(AttachmentPaths.attachmentImageDir, paramString);
    FileInputStream localFileInputStream = null;
    String str = null;
    try
    {
      localFileInputStream = new FileInputStream(localFile);
      int i = localFileInputStream.available();
      str = (i >> 10) + "kb";
    }
    catch (FileNotFoundException localFileNotFoundException)
    {
      localFileNotFoundException.printStackTrace();
    }
    catch (IOException localIOException2)
    {
      localIOException2.printStackTrace();
    }
    finally
    {
      if (localFileInputStream != null)
      {
        try
        {
          localFileInputStream.close();
        }
        catch (IOException localIOException1)
        {
          localIOException1.printStackTrace();
        }
      }
    }
    return str;
  }

  /**
   * Copies an image attachment into externalRoot under a new name in 1 KB chunks and returns
   * Boolean true on success. It shows a Toast, so it has to be called on a thread with a Looper.
   * Open or copy errors are printed and return false.
   */
  public static Boolean copyAttachmentFile(Context paramContext, String paramString1, String paramString2)
  {
    FileInputStream localFileInputStream = null;
    FileOutputStream localFileOutputStream = null;
    try
    {
      localFileInputStream = new FileInputStream(new File(AttachmentPaths.attachmentImageDir, paramString1));
      localFileOutputStream = new FileOutputStream(new File(AttachmentPaths.externalRoot, paramString2));
      byte[] arrayOfByte = new byte[1024];
      while (true)
      {
        int i = localFileInputStream.read(arrayOfByte);
        if (i == -1)
          break;
        localFileOutputStream.write(arrayOfByte, 0, i);
      }
      // The toast text is the success string followed by externalRoot, "/" and the target name.
      Toast.makeText(paramContext, paramContext.getString(R.string.save_attachment_success) + AttachmentPaths.externalRoot + "/" + paramString2, Toast.LENGTH_SHORT).show();
      return Boolean.valueOf(true);
    }
    catch (FileNotFoundException localFileNotFoundException)
    {
      localFileNotFoundException.printStackTrace();
      return Boolean.valueOf(false);
    }
    catch (IOException localIOException1)
    {
      localIOException1.printStackTrace();
      return Boolean.valueOf(false);
    }
    finally
    {
      // Both streams are closed in finally whatever the outcome; a close failure is only printed
      // and does not change the returned value.
      if (localFileInputStream != null)
      {
        try
        {
          localFileInputStream.close();
        }
        catch (IOException localIOException2)
        {
          localIOException2.printStackTrace();
        }
      }
      if (localFileOutputStream != null)
      {
        try
        {
          localFileOutputStream.close();
        }
        catch (IOException localIOException3)
        {
          localIOException3.printStackTrace();
        }
      }
    }
  }

  /**
   * paramString must not be null; the test is on the suffix only.
   */
  public static boolean isJpegFile(String paramString)
  {
    return paramString.endsWith(".jpg");
  }

  /**
   * Unlike the other suffix tests, a null or empty string returns false.
   */
  public static boolean isEmoticonFile(String paramString)
  {
    if ((!TextUtils.isEmpty(paramString)) && (paramString.endsWith(".emo")))
      return true;
    return false;
  }

  /**
   * Needs all three at once: the default emotion text, the map link prefix written inside square
   * brackets, and a closing "]" anywhere in the string.
   */
  public static boolean isMapMessage(String paramString)
  {
    if ((paramString.indexOf(EmotionManager.getDefaultEmotionText()) != -1) && (paramString.contains("[http://maps.google.com/maps")) && (paramString.contains("]")))
      return true;
    return false;
  }

  public static boolean isTextFile(String paramString)
  {
    return paramString.endsWith(".txt");
  }

  /**
   * Matches only at the very start: a colon, 12 or 13 digits, then a colon. ":123456789012:rest"
   * is true, while 11 digits or a leading space is false, and so is null.
   */
  public static boolean isFileIdMessage(String paramString)
  {
    if (paramString == null)
      return false;
    return Pattern.compile("^:[0-9]{12,13}:").matcher(paramString).find();
  }

  /**
   * Besides plain ".3gp" and ".mp4", the names with "-fail", "-downloading" and "-pause" appended
   * also count, so files in those transfer states still count as video.
   */
  public static boolean isVideoFile(String paramString)
  {
    if ((paramString.endsWith(".3gp")) || (paramString.endsWith(".3gp-fail")) || (paramString.endsWith(".3gp-downloading")) || (paramString.endsWith(".3gp-pause")) || (paramString.endsWith(".mp4")) || (paramString.endsWith(".mp4-fail")) || (paramString.endsWith(".mp4-downloading")) || (paramString.endsWith(".mp4-pause")))
      return true;
    return false;
  }

  public static boolean isAudioFile(String paramString)
  {
    return paramString.endsWith(".amr");
  }

  /**
   * True only when the whole string parses as a JSON object with a "resource_id" key; any
   * JSONException gives false.
   */
  public static boolean hasResourceId(String paramString)
  {
    boolean bool = false;
    try
    {
      JSONObject localJSONObject = new JSONObject(paramString);
      if (localJSONObject.has("resource_id"))
        bool = true;
    }
    catch (JSONException localJSONException)
    {
      // not a JSON message
    }
    return bool;
  }

  /**
   * Reads the named file from textDir with -1 as the third argument to FileUtil.readFile; a null
   * name returns null without reading.
   */
  public static String getFullDisplayText(String paramString)
  {
    String str = null;
    if (paramString != null)
      str = FileUtil.readFile(AttachmentPaths.textDir, paramString, -1);
    return str;
  }

  /**
   * Same as getFullDisplayText but passes 500 as the third argument to FileUtil.readFile.
   */
  public static String getShortDisplayText(String paramString)
  {
    String str = null;
    if (paramString != null)
      str = FileUtil.readFile(AttachmentPaths.textDir, paramString, 500);
    return str;
  }

  /**
   * Returns 0 when the body has no recognized tag, otherwise a type code from 11 to 17 as assigned
   * in parseAttachmentTag.
   */
  public static int getAttachmentType(String paramString)
  {
    AttachmentInfo localAttachmentInfo = parseAttachmentTag(paramString);
    if (localAttachmentInfo == null)
      return 0;
    return localAttachmentInfo.type;
  }

  /**
   * Appends the stored token as a query parameter: "a/b" becomes "a/b?token=T" and "a/b?x=1"
   * becomes "a/b?x=1&token=T". Null or empty input is returned as is.
   */
  public static String appendTokenToUrl(String paramString)
  {
    if (!TextUtils.isEmpty(paramString))
    {
      String str = SecurityManager.getStoredToken();
      if (paramString.indexOf("?") < 0)
      {
        return paramString + "?token=" + str;
      }
      paramString = paramString + "&token=" + str;
    }
    return paramString;
  }

  /**
   * Null gives false. Only the plain suffixes are accepted here, not the transfer-state video
   * suffixes that isVideoFile takes. A file-id prefix or JSON with a resource id also counts.
   */
  public static boolean isAttachmentPath(String paramString)
  {
    if ((paramString != null) && ((paramString.endsWith(".amr")) || (paramString.endsWith(".jpg")) || (paramString.endsWith(".txt")) || (paramString.endsWith(".3gp")) || (paramString.endsWith(".mp4")) || (isFileIdMessage(paramString)) || (hasResourceId(paramString))))
      return true;
    return false;
  }

  /**
   * Sets the message status and, when needed, prepends a tag for its attachment. Nothing happens
   * without an attachment or a mime type. When paramString is given it only decides whether a tag
   * is needed; the tag is always added in front of the message's current body.
   */
  public static void updateAttachmentMessage(Context paramContext, MessageObject paramMessageObject, String paramString)
  {
    AttachmentRecord localAttachmentRecord = paramMessageObject.getAttachment();
    if (localAttachmentRecord != null)
    {
      String str1 = localAttachmentRecord.getMimeType();
      if (str1 != null)
      {
        String str2;
        if (paramString != null)
          str2 = paramString;
        else
          str2 = paramMessageObject.getBody();
        // A null body is set to "" on the message so the prepends below never concatenate onto
        // null.
        if (str2 == null)
        {
          str2 = "";
          paramMessageObject.setBody("");
        }
        // the tag is only prepended when the body does not carry one yet
        int i;
        // A tag is added only when the body is empty or neither pattern finds a match, so calling
        // this twice does not stack tags.
        if (str2.equals(""))
          i = 1;
        else if ((!AttachmentPaths.blankPattern.matcher(str2).find()) && (!AttachmentPaths.blankPatternAlt.matcher(str2).find()))
          i = 1;
        else
          i = 0;
        if ("image/jpeg".equals(str1))
        {
          // Image and audio messages get one status string when the download manager's
          // auto-download is on and a different one when it is off.
          if (AttachmentDownloadManager.getInstance().isAutoDownload())
            paramMessageObject.setStatus("111111");
          else
            paramMessageObject.setStatus("121212");
          if ((i != 0) && (localAttachmentRecord.getThumbnailShortUrl() != null))
          {
            String str4 = paramMessageObject.getBody();
            // Each kind has its own wrapper: image "[u]", audio "<u>", text "{u}", video "( u )",
            // unknown file "| u |", wine "T u T", emotion "& u & ". parseAttachmentTag maps these
            // back to the type.
            paramMessageObject.setBody("[" + localAttachmentRecord.getThumbnailShortUrl() + "]" + str4);
          }
        }
        else if ("audio/amr".equals(str1))
        {
          if (AttachmentDownloadManager.getInstance().isAutoDownload())
            paramMessageObject.setStatus("111111");
          else
            paramMessageObject.setStatus("121212");
          if ((i != 0) && (localAttachmentRecord.getThumbnailShortUrl() != null))
          {
            String str3 = paramMessageObject.getBody();
            paramMessageObject.setBody("<" + localAttachmentRecord.getThumbnailShortUrl() + ">" + str3);
          }
        }
        else if ("text/txt".equals(str1))
        {
          if ((i != 0) && (localAttachmentRecord.getThumbnailShortUrl() != null))
          {
            String str5 = paramMessageObject.getBody();
            paramMessageObject.setBody("{" + localAttachmentRecord.getThumbnailShortUrl() + "}" + str5);
          }
        }
        else if (("video/3gp".equals(str1)) || ("video/mpeg4".equals(str1)))
        {
          paramMessageObject.setStatus("111111");
          if ((i != 0) && (localAttachmentRecord.getThumbnailShortUrl() != null))
          {
            String str7 = paramMessageObject.getBody();
            String str8 = "( " + localAttachmentRecord.getThumbnailShortUrl() + " )" + str7;
            paramMessageObject.setBody(str8);
          }
        }
        else if ("file/unknown".equals(str1))
        {
          // With a resource id the status becomes that id plus "-ready", for example "abc-ready";
          // otherwise the fixed status string is used.
          if (localAttachmentRecord.getResourceId() != null)
          {
            String str6 = localAttachmentRecord.getResourceId() + "-ready";
            paramMessageObject.setStatus(str6);
          }
          else
          {
            paramMessageObject.setStatus("111111");
          }
          if ((i != 0) && (localAttachmentRecord.getThumbnailShortUrl() != null))
          {
            String str11 = paramMessageObject.getBody();
            paramMessageObject.setBody("| " + localAttachmentRecord.getThumbnailShortUrl() + " |" + str11);
          }
        }
        else if (str1.startsWith("wine/"))
        {
          paramMessageObject.setStatus("111111");
          // When the body already has a tag of any kind, it is replaced rather than kept. The body
          // becomes a fresh "T url T" followed by the text that parseAttachmentTag left, even
          // though no new tag was asked for.
          AttachmentInfo localAttachmentInfo = parseAttachmentTag(paramMessageObject.getBody());
          if (localAttachmentInfo == null)
          {
            if ((i != 0) && (localAttachmentRecord.getThumbnailShortUrl() != null))
            {
              String str14 = paramMessageObject.getBody();
              paramMessageObject.setBody("T " + localAttachmentRecord.getThumbnailShortUrl() + " T" + str14);
            }
          }
          else if (localAttachmentRecord.getThumbnailShortUrl() != null)
          {
            String str13 = localAttachmentInfo.text;
            paramMessageObject.setBody("T " + localAttachmentRecord.getThumbnailShortUrl() + " T" + str13);
          }
        }
        else if (str1.startsWith("emotion"))
        {
          paramMessageObject.setEmotion(true);
          paramMessageObject.setStatus("111111");
          // The status becomes the resource id when the emoticon file already exists in
          // emotionDir. Otherwise, when the id splits into exactly 3 parts, the first two are
          // given to EmotionCache.extractEmotion with the target path, and a result above 0 sets
          // the status. In any other case the fixed status stays.
          String str9 = localAttachmentRecord.getResourceId();
          if (!TextUtils.isEmpty(str9))
          {
            String[] arrayOfString = EmotionUtils.splitEmoFileName(str9);
            String str10 = AttachmentPaths.emotionDir + File.separator + str9;
            if (FileUtils2.exists(str9, AttachmentPaths.emotionDir))
            {
              paramMessageObject.setStatus(str9);
            }
            else if (arrayOfString.length == 3)
            {
              int j = EmotionCache.extractEmotion(arrayOfString[0], arrayOfString[1], str10);
              if (j > 0)
                paramMessageObject.setStatus(str9);
            }
          }
          if ((i != 0) && (localAttachmentRecord.getThumbnailShortUrl() != null))
          {
            String str12 = paramMessageObject.getBody();
            paramMessageObject.setBody("& " + localAttachmentRecord.getThumbnailShortUrl() + " & " + str12);
          }
        }
      }
    }
  }

  /**
   * Accepts the seven wrapper pairs used by updateAttachmentMessage; for '|', '&' and 'T' both
   * ends are the same character.
   */
  public static boolean isWrapperPair(char paramChar1, char paramChar2)
  {
    if (((paramChar1 == '[') && (paramChar2 == ']')) || ((paramChar1 == '<') && (paramChar2 == '>')) || ((paramChar1 == '(') && (paramChar2 == ')')) || ((paramChar1 == '{') && (paramChar2 == '}')) || ((paramChar1 == '|') && (paramChar2 == '|')) || ((paramChar1 == '&') && (paramChar2 == '&')) || ((paramChar1 == 'T') && (paramChar2 == 'T')))
      return true;
    return false;
  }

  /**
   * Finds the first match of blankPattern, or failing that of blankPatternAlt. The match's first
   * and last characters must form a wrapper pair. The first character sets type and mime, the
   * inside (trimmed) becomes shortUrl, and the rest of the body becomes text. Returns null for
   * empty input, no match or unpaired ends.
   */
  public static AttachmentInfo parseAttachmentTag(String paramString)
  {
    AttachmentInfo localAttachmentInfo = null;
    if (!TextUtils.isEmpty(paramString))
    {
      int i;
      int j;
      boolean bool;
      Matcher localMatcher = AttachmentPaths.blankPattern.matcher(paramString);
      if (localMatcher.find())
      {
        i = localMatcher.start();
        // Subtracting 1 makes j the index of the match's last character, so the tag is the
        // inclusive range from i to j.
        j = localMatcher.end() - 1;
        bool = true;
      }
      else
      {
        Matcher localMatcher2 = AttachmentPaths.blankPatternAlt.matcher(paramString);
        if (localMatcher2.find())
        {
          i = localMatcher2.start();
          j = localMatcher2.end() - 1;
          bool = false;
        }
        else
        {
          bool = true;
          j = 0;
          i = -1;
        }
      }
      // The no-match branch sets i to -1, so only a real match reaches the parsing below.
      if ((i != -1) && (j != -1))
      {
        char c = paramString.charAt(i);
        if (isWrapperPair(c, paramString.charAt(j)))
        {
          localAttachmentInfo = new AttachmentInfo();
          switch (c)
          {
          default:
            break;
          case '[':
            localAttachmentInfo.type = 11;
            localAttachmentInfo.mimeType = "image/jpeg";
            break;
          case '<':
            localAttachmentInfo.type = 12;
            localAttachmentInfo.mimeType = "audio/amr";
            break;
          case '{':
            localAttachmentInfo.type = 13;
            localAttachmentInfo.mimeType = "text/txt";
            break;
          case '(':
            localAttachmentInfo.type = 14;
            localAttachmentInfo.mimeType = "video/3gp";
            break;
          case '|':
            localAttachmentInfo.type = 15;
            localAttachmentInfo.mimeType = "file/unknown";
            break;
          case '&':
            localAttachmentInfo.type = 16;
            localAttachmentInfo.mimeType = "emotion/";
            break;
          case 'T':
            localAttachmentInfo.type = 17;
            localAttachmentInfo.mimeType = "wine/";
            break;
          }
          localAttachmentInfo.shortUrl = paramString.substring(i + 1, j).trim();
          // Worked case: if the match is "[abc]" in "[abc]hi(x)", shortUrl is "abc" and the
          // remainder is "hi(x)". The blankPattern branch then cuts from the last "(" to give
          // "hi".
          String str1 = paramString.substring(0, i) + paramString.substring(j + 1);
          if (bool)
          {
            // drop the trailing "(...)" part
            int n = str1.lastIndexOf("(");
            // A "(" at index 0 empties the text, and no "(" leaves it unchanged; the alt branch
            // below does the same with the first ")".
            if (n > 0)
              str1 = str1.substring(0, n);
            else if (n != -1)
              str1 = "";
          }
          else
          {
            // drop the leading "(...)" part
            int k = str1.indexOf(")");
            if (k > 0)
              str1 = str1.substring(k + 1);
            else if (k != -1)
              str1 = "";
          }
          localAttachmentInfo.text = str1;
        }
      }
    }
    return localAttachmentInfo;
  }

  /**
   * Shortens long wine message bodies to 70 characters. Bodies of 70 or less, messages with no
   * stored record, and records whose mime type lacks "wine/" are left alone. The body is split
   * into a link-tag prefix, a middle text and a tail starting at the last "(", and only the middle
   * is cut.
   */
  public static void trimWineMessage(MessageObject paramMessageObject)
  {
    if (paramMessageObject == null)
      return;
    String str1 = paramMessageObject.getBody();
    if ((str1 == null) || (str1.length() <= 70))
      return;
    String str2 = String.valueOf(paramMessageObject.getMessageId());
    // The record is looked up by the message id turned into a string, so the body's own tag is not
    // what decides the wine case.
    AttachmentRecord localAttachmentRecord = AttachmentDao.findByMessageId(AppContext.getInstance(), str2);
    if (localAttachmentRecord == null)
      return;
    String str9 = localAttachmentRecord.getMimeType();
    if ((TextUtils.isEmpty(str9)) || (!str9.contains("wine/")))
      return;
    int i = str1.indexOf("T http://link.example/");
    // j lands on the 'T' of the first " T", so the prefix holds the opening tag and URL up to and
    // including the space, and the closing 'T' starts the middle part.
    int j = str1.indexOf(" T") + 1;
    String str3 = "";
    if ((i >= 0) && (j > i))
      str3 = str1.substring(i, j);
    // Without a complete tag the prefix stays empty, and the middle starts at the opening tag's
    // index or at 0 when no tag was found.
    if ((str3 == null) || (str3.length() <= 0))
      j = Math.max(i, 0);
    // A "(" at index 0 counts as no tail, so then the middle runs to the end and the tail is
    // empty.
    int k = str1.lastIndexOf("(");
    String str6;
    if (k > 0)
      str6 = str1.substring(j, k);
    else
      str6 = str1.substring(j);
    String str5;
    if (k > 0)
      str5 = str1.substring(k);
    else
      str5 = "";
    // keep the link tag and the trailing part, shorten the text between them to fit 70 chars
    int i1 = Math.max(0, 70 - str3.length() - str5.length());
    String str7 = str6.substring(0, i1);
    String str8 = str3 + str7 + str5;
    paramMessageObject.setBody(str8);
  }
}
