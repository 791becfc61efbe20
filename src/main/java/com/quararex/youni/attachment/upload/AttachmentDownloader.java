/*
 * Downloads message attachments of several kinds and records each outcome in the message's
 * "subject" column through the content resolver, and also in an AttachmentRecord when one matches
 * the URL. A caller enqueues a task through enqueueDownload or enqueueServiceDownload. The task is
 * skipped if another with the same message id sits in pendingTasks; otherwise it gets its own
 * thread, which dispatches on the task type to one fetch method. Most fetch methods either reuse a
 * server URL already stored in the record found by thumbnail URL, or first read an XML or JSON
 * descriptor from the task URL to learn the media URL, and then call downloadFile or
 * downloadAndCache. The handler path reports progress and completion through the shared static
 * handler and may retry, while the service path reports through YouniService.uiService; initialize
 * or getInstance must run before any download because the static context is set there.
 */
package com.quararex.youni.attachment.upload;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.attachment.AttachmentPaths;
import com.quararex.youni.attachment.builder.AttachmentHelper;
import com.quararex.youni.attachment.db.AttachmentDao;
import com.quararex.youni.attachment.db.AttachmentRecord;
import com.quararex.youni.data.GroupRecipients;
import com.quararex.youni.data.MessageExtension;
import com.quararex.youni.sms.util.SmsHelper;
import com.quararex.youni.emotion.EmotionCache;
import com.quararex.youni.network.NetworkManager;
import com.quararex.youni.network.XMessage;
import com.quararex.youni.services.YouniService;
import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.utils.EmotionUtils;
import com.quararex.youni.utils.FileUtils2;
import com.quararex.youni.utils.SdCardUtil;
import com.quararex.youni.utils.UserAgentUtils;
import com.quararex.youni.wine.modules.timeline.utils.MediaFileUtils;
import com.quararex.youni.wine.modules.timeline.utils.StreamUtils;
import com.quararex.youni.wine.storage.StoragePaths;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public final class AttachmentDownloader {

	/**
	 * Application context used by every static fetch method for the content resolver, DAO calls
	 * and broadcasts; only the constructor sets it, so each initialize call replaces it.
	 */
	private static Context context ;
    private static AttachmentDownloader instance = null ;
    /**
     * Shared by all threads: it receives progress messages (what 3) and completion messages (what
     * 5), and it runs the delayed cleanup and retry Runnables. enqueueDownload replaces it only
     * with a non-null argument, so the most recent non-null handler wins.
     */
    private static Handler handler;
    private int retryCount;
    /**
     * Nesting depth of downloadFile's self-retries, kept per thread so concurrent downloads do not
     * count each other's attempts; depths 0 and 1 may recurse, so one call makes at most three
     * attempts in total.
     */
    private final ThreadLocal<Integer> retryDepth = new ThreadLocal<Integer>() {
        @Override protected Integer initialValue() {
            return 0;
        }
    };
    
    /**
     * Tasks currently in flight, guarded by synchronizing on the list itself; while a task is
     * here, enqueueing another task for the same message id is silently ignored.
     */
    final ArrayList<DownloadTask> pendingTasks = new ArrayList<DownloadTask>();
    
    /**
     * One requested download; notify, tag and timestamp are read back only by
     * ServiceDownloadThread, which passes them to notifyDownloadResult.
     */
    final class DownloadTask {
        
        private long id;
        private int type;
        private String url;
        private String fileName;
        private boolean notify;
        private String tag;
        private long timestamp;
        
        public DownloadTask(long id, String url, int type, String fileName, boolean notify, String tag, long timestamp) {
            this.id = id;
            this.url = url;
            this.type = type;
            this.fileName = fileName;
            this.notify = notify;
            this.tag = tag;
            this.timestamp = timestamp;
        }
        
        public final long getId() {
            return id;
        }

        public final String getUrl() {
            return url;
        }

        public final int getType() {
            return type;
        }
        
        /**
         * Equality rests on the message id alone, so two tasks for the same message with different
         * URLs or types match; the duplicate checks in the enqueue methods and pendingTasks.remove
         * both depend on this.
         */
        @Override
        public final boolean equals(final Object action) {
            DownloadTask d = (DownloadTask)action;
            return id == d.id;
        }
    }
    
    /**
     * Private so that instances come only from initialize; the context goes into a static field
     * shared with the static fetch methods.
     */
    private AttachmentDownloader(Context context) {
    	AttachmentDownloader.context = context;
    }
    
    /**
     * Builds a new singleton on every call, replacing both the instance and the static context;
     * tasks pending in an earlier instance stay with that instance.
     */
    public static void initialize(Context ctxt) {
        instance = new AttachmentDownloader(ctxt);
    }

    /**
     * Lazily creates the singleton from AppContext when initialize has not run yet.
     */
    public static AttachmentDownloader getInstance() {
        if (instance == null) {
        	initialize(AppContext.getInstance());
        }
        return instance;
    }

    /**
     * Downloads fileUrl into memory, writes it under directoryFullPath, and returns the new file's
     * name (not its path), or null on failure. The name is the current time in milliseconds plus a
     * suffix chosen by type and content type: for type 1 with index 7 and content type audio/amr
     * it looks like "<millis>_7s.amr", and for type 0 with image/jpeg it is "<millis>.jpg"; any
     * other type keeps the bare millisecond number. Empty bodies and most exceptions trigger a
     * retry on the same thread after one second.
     */
    private String downloadFile(final String fileUrl, final String directoryFullPath, final int type, final int index, final long id, final boolean notify) {
		String fileName = null;

		// Unmounted external storage ends the call with null and no retry. The toast is posted to
		// the handler's thread because a Toast needs a looper thread, and it is skipped when no
		// handler has been set yet.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// 提示 sdcard 无法访问
			if (handler != null) {
			handler.post(new Runnable() {
				@Override public void run() {
					Toast.makeText(context, R.string.sdcard_not_working, Toast.LENGTH_SHORT).show();
				}
			});
			}
			return fileName;
		}

		HttpURLConnection conn = null;
		BufferedInputStream bis = null;
		ByteArrayOutputStream baos = null;
		FileOutputStream fos = null;
		try {
		    // The token is appended before the connection opens; every retry passes the unmodified
		    // fileUrl, so the token is appended only once per attempt.
		    URL url = new URL(AttachmentHelper.appendTokenToUrl(fileUrl));
		    try {
		        conn = (HttpURLConnection) url.openConnection();
		    } catch (IOException e) {
		        // a connection that cannot be opened is not retried
		        return null;
		    }
			conn.addRequestProperty("User-Agent-YN", UserAgentUtils.getUserAgent());
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			// Reading the content type and length sends the request; contentLen is -1 when the
			// server sends no length, and the percentage logic below turns that into 0%.
			String type2 = conn.getContentType() ;
			int contentLen = conn.getContentLength(); //总流量
			InputStream is = conn.getInputStream(); //返回流
			bis = new BufferedInputStream(is);
			baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			int total = 0; //以下载的流量
			// The whole body is collected in baos before any file is created, so a transfer that
			// breaks midway leaves no partial file; the file is written in one go after the loop
			// ends.
			while ((len = bis.read(buffer)) > 0) {
				baos.write(buffer, 0, len);
				total += len;
				// Computed in long so large files do not overflow int. For example, 512 of 2048
				// bytes gives 25; an unknown length gives 0 on each chunk; a body longer than the
				// announced length is clamped to 100.
				int percentage = contentLen > 0 ? (int) (100L * total / contentLen) : 0;
				if( percentage > 100 ) {
					percentage = 100;
				}
				// One progress report per buffer read of up to 1024 bytes. With notify set it goes
				// to the shared handler as message what 3 carrying "id" and "percentage";
				// otherwise it goes to the remote UI service, whose RemoteException is only
				// logged.
				if( notify ) {
    				if( handler != null ) {
    					Message msg = handler.obtainMessage();
    					msg.what = 3;
    					Bundle data = new Bundle();
    					data.putLong("id",id);
    					data.putInt("percentage",percentage);
    					msg.setData(data);
    					msg.sendToTarget();
    				}
				}
				else {
					if( YouniService.uiService != null ) {
						try {
						    YouniService.uiService.onDownloadProgress( id, percentage);
	                    } catch (RemoteException ex) {
							ex.printStackTrace();
	                    }
					}
				}
			}
			byte[] bytes = baos.toByteArray();
			String suffix = null ;
			// A non-empty body fixes the base name now; an empty body counts as a failure and
			// takes the retry branch below instead of writing a zero-byte file.
			if( bytes.length != 0 ) {
			    fileName = String.valueOf(System.currentTimeMillis());
			}
			else {
			    // Each retry sleeps one second, then recurses with identical arguments at depth+1
			    // and restores the depth afterwards, so the ThreadLocal is back at its earlier
			    // value when the outer call returns; at depth 2 the null name is returned.
			    if (retryDepth.get() < 2) {
			    	try {
				        Thread.sleep(1000);
			    	} catch(InterruptedException e) {
			    	    e.printStackTrace();
			    	}
			        retryDepth.set(retryDepth.get() + 1);
			        fileName = downloadFile(fileUrl, directoryFullPath, type, index, id, notify);
			        retryDepth.set(retryDepth.get() - 1);
			    }
			    return fileName;
			}
			if( type2 != null ) {
			    if( type2.startsWith("image/jpeg") ) {
			        suffix = ".jpg" ;
			    }
			    else if( type2.startsWith("audio/") ) {
			        suffix = ".amr" ;
			    }
			}
			// 0 image, 1 audio, 3 video thumbnail
			if (type == 0) {
				fileName += (suffix == null ? ".jpg" : suffix);
			} else if (type == 1) {
				// For types 1 and 3 the index is embedded in the name followed by "s"; callers
				// pass a duration here, so index 15 gives "_15s".
				fileName += "_" + index + "s" + (suffix == null ? ".amr" : suffix);
			} else if (type == 3) {
				fileName += "_" + index + "s" + (suffix == null ? ".jpg" : suffix);
			}
			//文件夹文件是否存在.如果不存在则新建一个
			File directory = new File(directoryFullPath);
			// Missing directories are created first; if that fails, the FileOutputStream below
			// throws an IOException that takes the normal retry path.
			if (!directory.exists()) {
				directory.mkdirs();
			}
			// 输出文件
			File file = new File(directoryFullPath, fileName);
			fos = new FileOutputStream(file);
			fos.write(bytes);
		}  catch (MalformedURLException e) {
	         e.printStackTrace();
	         // Same one-second sleep and recursive retry as for an empty body, bounded by the same
	         // per-thread depth.
	         if (retryDepth.get() < 2) {
	         	try {
			        Thread.sleep(1000);
		    	} catch(InterruptedException ee) {
		    	    ee.printStackTrace();
		    	}
		        retryDepth.set(retryDepth.get() + 1);
		        fileName = downloadFile(fileUrl, directoryFullPath, type, index, id, notify);
		        retryDepth.set(retryDepth.get() - 1);
		    }
			return fileName;
	    }catch (IOException e) {
			// Out-of-space errors return null at once, since a retry would write to the same full
			// storage. Any other IOException resets the name and retries, because the base name
			// may already be set before the write failed.
			if (SdCardUtil.isNoSpaceError(e)) {
				return null;
			} else {
				fileName = null;
				if (retryDepth.get() < 2) {
			        try {
				        Thread.sleep(1000);
			    	} catch(InterruptedException ee) {
			    	    ee.printStackTrace();
			    	}
			        retryDepth.set(retryDepth.get() + 1);
			        fileName = downloadFile(fileUrl, directoryFullPath, type, index, id, notify);
			        retryDepth.set(retryDepth.get() - 1);
			    }
			}
			return fileName;
	    }  catch (Exception e) {
			e.printStackTrace();
			// Any other exception, runtime errors included, gets the same bounded retry.
			if (retryDepth.get() < 2) {
		        try {
			        Thread.sleep(1000);
		    	} catch(InterruptedException ee) {
		    	    ee.printStackTrace();
		    	}
		        retryDepth.set(retryDepth.get() + 1);
		        fileName = downloadFile(fileUrl, directoryFullPath, type, index, id, notify);
		        retryDepth.set(retryDepth.get() - 1);
		    }
			return fileName;
	    } finally {
			// Runs on every exit, including returns from the retry branches; each stream is closed
			// in its own try so that one failing close does not skip the others.
			if (conn != null) {
				conn.disconnect();
			}
			try {
				if (bis != null) {
					bis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (baos != null) {
					baos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Only the successful path gets here, carrying the name of the file just written.
		return fileName;
	}
    
    /**
     * Fetches an XML document from url, takes the text of the element with id "sms", writes it to
     * a text file with a random name, and stores that name as the message subject. Any failure
     * along the way leaves fileName null, which stores "222222" instead. A broadcast announces the
     * change only when the update touched a row.
     */
    private static void fetchSmsText(AttachmentDownloader attDown, final String url, final long id) {
        
        HttpURLConnection conn = null;
        InputStream is = null;
        String fileName = null;
        
        try {
	        URL fileUrl = new URL(url);
			conn = (HttpURLConnection) fileUrl.openConnection();
			conn.addRequestProperty("User-Agent-YN", UserAgentUtils.getUserAgent());
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			is = conn.getInputStream();
			conn.getContentLength(); //总流量
			
			try {
	            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
	            Document document = builder.parse(is);
	            Element element = document.getElementById("sms");
	            // For an Element node the DOM defines getNodeValue as null, so the text normally
	            // comes from the fallback below.
	            String content = element.getNodeValue() ;
	            if (TextUtils.isEmpty(content)) {
		            // Below SDK 8 only the first child node's value is used; from SDK 8 on,
		            // getTextContent joins the text of all descendants.
		            if( Build.VERSION.SDK_INT < 8 ) {
		                Node child = element.getFirstChild();
		                if( child == null )
		                    content = "";
		                else
		                    content = child.getNodeValue();
		            }
		            else {
		                content = element.getTextContent() ;
		            }
	            }
	            
	            // Empty text counts as a failure, so no empty file is written.
	            if (TextUtils.isEmpty(content)) {
	                fileName = null;
	            }else {
	            	// The name is the hex form of a random double's bit pattern followed by
	            	// ".txt".
	            	fileName = Long.toHexString(Double.doubleToLongBits(Math.random())) + ".txt";
	            	FileUtils2.writeFile(content, fileName, AttachmentPaths.textDir);
	            }
	        } catch (SAXException e) {
	        	e.printStackTrace();
	        } catch (ParserConfigurationException e) {
			   e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
	        } 
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
	    }catch (IOException e) {
			e.printStackTrace();
	    } finally {
			if (conn != null) {
				conn.disconnect();
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	         }
		}
        // The subject is written after the network phase whether or not it succeeded.
        ContentValues values = new ContentValues();
		if( fileName == null ) {
		    putSubject(values, id, "222222");
		}
		else {
		    putSubject(values, id, fileName);
		}
		int rowsUpdated = context.getContentResolver().update(SmsHelper.getSmsUri(id), values, null, null);
		if( rowsUpdated > 0 ) {
			Intent intent = new Intent("action_attachment_message_item_changed");
			intent.putExtra("msg_id", id);
			context.sendBroadcast(intent);
		}
    }
    
    /**
     * Downloads a voice clip for message id. When the record matched by thumbnail URL holds an
     * http server URL, that URL is fetched directly, with the record's play time as the name
     * index. Otherwise the task URL yields an XML descriptor whose "audioUrl" href and
     * "audio_duration" value give the clip URL and duration. On success the file is renamed with
     * an "UNREAD" prefix, and the resulting name goes to the subject and to the record's local
     * path.
     */
    private static void fetchAudioAttachment(AttachmentDownloader attDown, final String url, final long id, final boolean notify) {
        
        HttpURLConnection conn = null;
        InputStream is = null;
        String fileName = null;
        Document document = null;
        
        AttachmentRecord attRecord = AttachmentDao.findByThumbnailUrl(context, url);
        if (attRecord != null && attRecord.getServerUrl() != null && attRecord.getServerUrl().startsWith("http://")) {
        	fileName = attDown.downloadFile(attRecord.getServerUrl(), AttachmentPaths.audioDir, 1, attRecord.getPlayTimeDuration(), id, notify);
        	attRecord.getPlayTimeDuration();
        } else {
	    	try {
		        URL fileUrl = new URL(url);
				conn = (HttpURLConnection) fileUrl.openConnection();
				conn.addRequestProperty("User-Agent-YN", UserAgentUtils.getUserAgent());
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				is = conn.getInputStream();
				conn.getContentLength(); //总流量
				try {
		            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		            document = builder.parse(is);
		            Element child = document.getElementById("audioUrl");
		            Node item = child.getAttributes().getNamedItem("href");
		            String audioUrl = item.getNodeValue();
		            Element audio_duration = document.getElementById("audio_duration");
		            item = audio_duration.getAttributes().getNamedItem("value");
		            String duration_str = item.getNodeValue();
		            // A duration that fails to parse stays 0, so the file is named
		            // "<millis>_0s.amr" rather than the download being dropped.
		            int duration = 0;
		            try {
		            	duration = Integer.parseInt(duration_str);
		        	} catch (Exception ex) {
		        		ex.printStackTrace();
		        	}
		            fileName = attDown.downloadFile(audioUrl, AttachmentPaths.audioDir, 1, duration, id, notify);
		        } catch (SAXException e) {
		        	e.printStackTrace();
		        } catch (ParserConfigurationException e) {
				   e.printStackTrace();
				} 
	        } catch (MalformedURLException e) {
				e.printStackTrace();
		    }catch (IOException e) {
				e.printStackTrace();
		    } finally {
				if (conn != null) {
					conn.disconnect();
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
		         }
			}
        }
        
        ContentValues values = new ContentValues();
        if( fileName == null ) {
            putSubject(values, id, "222222");
        }
        else {
        	File file = new File(AttachmentPaths.audioDir, fileName);
        	String newFileName = "UNREAD" + fileName;
        	File file2 = new File(AttachmentPaths.audioDir, newFileName);
        	// "<millis>_12s.amr" becomes "UNREAD<millis>_12s.amr" only if the rename succeeds;
        	// otherwise the first name is stored.
        	if (file.renameTo(file2)) {
        		fileName = newFileName;
        	}
            putSubject(values, id, fileName);
            if (attRecord != null) {
            	attRecord.setLocalPath(fileName);
            	AttachmentDao.update(context, attRecord);
            }
        }
        int rowsUpdated = context.getContentResolver().update(SmsHelper.getSmsUri(id), values, null, null);
		if( rowsUpdated > 0 ) {
			Intent intent = new Intent("action_attachment_message_item_changed");
			intent.putExtra("msg_id", id);
			context.sendBroadcast(intent);
		}
    }
    
    /**
     * Resolves metadata for a file attachment without downloading its content; the subject gets a
     * path of the form ":<millis>:<downloadsDir>/<name>-ready". A record matched by thumbnail URL
     * with an http server URL and a positive size supplies the local path and size directly.
     * Otherwise an XML descriptor gives the "fileSize" and "fileName" values. Unlike most other
     * fetch methods, this one sends no broadcast after the update.
     */
    private static void fetchFileAttachment(AttachmentDownloader attDown, final String url, final long id) {
        
        HttpURLConnection conn = null;
        InputStream is = null;
        String fileName = null;
        Document document = null;
        int size = 0;
        AttachmentRecord attRecord = AttachmentDao.findByThumbnailUrl(context, url);
        if ( attRecord != null && attRecord.getServerUrl() != null && attRecord.getServerUrl().startsWith("http://") && attRecord.getFileSize() > 0) { // 新版本文件附件
        	// In this branch fileName holds the record's stored local path, and it is null when
        	// none was stored, which leads to the "222222" subject.
        	fileName = attRecord.getLocalPath();
        	size = attRecord.getFileSize();
        } else {
            try {
    	        URL fileUrl = new URL(url);
    			conn = (HttpURLConnection) fileUrl.openConnection();
    			conn.addRequestProperty("User-Agent-YN", UserAgentUtils.getUserAgent());
    			conn.setConnectTimeout(30000);
    			conn.setReadTimeout(30000);
    			is = conn.getInputStream();
    			
    			try {
    	            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    	            document = builder.parse(is);
    	            Element child = document.getElementById("fileSize");
    	            Node item = child.getAttributes().getNamedItem("value");
                    String fileSize_str = item.getNodeValue();
    	            child = document.getElementById("downloadUrl");
    	            item = child.getAttributes().getNamedItem("href");
    	            String downloadUrl = item.getNodeValue();
    	            child = document.getElementById("fileName");
    	            item = child.getAttributes().getNamedItem("value");
    	            fileName = item.getNodeValue();
    	            // A size that fails to parse is stored as 0.
    	            try {
    	            	size = Integer.parseInt(fileSize_str);
    	        	} catch (Exception ex) {
    	        		ex.printStackTrace();
    	        		size = 0;
    	        	}
    	        } catch (SAXException e) {
    	        	e.printStackTrace();
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
    		    } catch (IOException e) {
                    e.printStackTrace();
                } 
                    
    		} catch (MalformedURLException e) {
    			e.printStackTrace();
    	    }catch (IOException e) {
    			e.printStackTrace();
    	    } finally {
    			if (conn != null) {
    				conn.disconnect();
    			}
    			if (is != null) {
    				try {
    					is.close();
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
    	         }
    		}
    		
        }
        
        ContentValues values = new ContentValues();
        // Three outcomes: no name gives "222222"; no matching record inserts a new one tied to
        // this message; an existing record only gets a missing path filled in and its size synced.
        if( fileName == null ) {
        	putSubject(values, id, "222222");
        }
        else if( attRecord == null ) {
        	// 处理Filedata数据，加入到Filedata表中，并记录文件路径到attRecord中
        	String filePath = ":" + System.currentTimeMillis()+":" + AttachmentPaths.downloadsDir+"/"+fileName;
        	// For example, fileName "a.pdf" yields ":<millis>:<downloadsDir>/a.pdf" as the local
        	// path, and the subject gets the same string with "-ready" appended; the new record's
        	// server URL is the descriptor URL from the task.
        	AttachmentRecord g = new AttachmentRecord();
        	g.setLocalPath(filePath);
        	g.setFileSize(size);
        	g.setServerUrl(url);
        	g.setMessageId(id);
        	AttachmentDao.insert(context, g);
        	putSubject(values, id, filePath + "-ready");
        }
        else {
            // 缓存处理
        	String filePath = attRecord.getLocalPath();
        	// isSave collects whether anything changed, so the record is written back at most
        	// once, and only when the path was empty or the size differs.
        	boolean isSave = false ;
        	if( TextUtils.isEmpty(filePath) ) 
        	{
        	    filePath = ":" + System.currentTimeMillis()+":" + AttachmentPaths.downloadsDir+"/"+fileName;
        	    attRecord.setLocalPath(filePath);
        	    isSave = true ;
        	}
        	if (attRecord.getFileSize() != size)
        	{
        		attRecord.setFileSize(size);
        		isSave = true;
        	}
        	if (isSave) {
        		AttachmentDao.update(context, attRecord);
        	}
            putSubject(values, id, filePath + "-ready");
        }
        context.getContentResolver().update(SmsHelper.getSmsUri(id), values, null, null);
    }
    
    /**
     * Handles a video message by downloading only its thumbnail image and then storing a name
     * whose extension says 3gp or mp4. With a record holding an http server URL, that URL is
     * fetched as type 3 with progress going to the handler, and duration, size and MIME type come
     * from the record. Otherwise an XML descriptor supplies "videoSize", "video_duration", the
     * image URL "sImg" and the video URL "video", and the image is fetched with progress sent to
     * the UI service. No broadcast follows the update.
     */
    private static void fetchVideoAttachment(final AttachmentDownloader attDown, final String url, final long id) {
    
        HttpURLConnection conn = null;
        String fileName = null;
        InputStream is = null;
        AttachmentRecord attRecord = AttachmentDao.findByThumbnailUrl(context, url);
        int duration = 0;
        int size = 0;
        // Default extension, switched to mp4 when the MIME type or the video URL contains "mp4".
        String suffix = "3gp" ;
        if (attRecord != null && attRecord.getServerUrl() != null && attRecord.getServerUrl().startsWith("http://")) { // 新版本视频附件
        	fileName = attDown.downloadFile(attRecord.getServerUrl(), AttachmentPaths.videoDir, 3, attRecord.getPlayTimeDuration(), id, true);
        	duration = attRecord.getPlayTimeDuration();
        	size = attRecord.getFileSize();
        	String type = attRecord.getMimeType();
        	if( type != null && type.contains("mp4") ) {
        	    suffix = "mp4" ;
        	}
        } else {
        	try {
    	        URL fileUrl = new URL(url);
    			conn = (HttpURLConnection) fileUrl.openConnection();
    			conn.addRequestProperty("User-Agent-YN", UserAgentUtils.getUserAgent());
    			conn.setConnectTimeout(30000);
    			conn.setReadTimeout(30000);
    			is = conn.getInputStream();
    			
    			try {
    	            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    	            Document document = builder.parse(is);
    	            
    	            Element videoSize = document.getElementById("videoSize");
    	            Node item = videoSize.getAttributes().getNamedItem("value");
                    String videoSize_str = item.getNodeValue();
    	            Element video_duration = document.getElementById("video_duration");
    	            item = video_duration.getAttributes().getNamedItem("value");
                    String duration_str = item.getNodeValue();
    				Element pic = document.getElementById("sImg");
    				item = pic.getAttributes().getNamedItem("value");
                    String picUrl = item.getNodeValue();
                    Element video = document.getElementById("video");
                    item = video.getAttributes().getNamedItem("value");
                    String videoUrl = item.getNodeValue();
                    if( videoUrl.contains("mp4") ) {
                        suffix = "mp4" ;
                    }

                    try {
    	            	duration = Integer.parseInt(duration_str);
                        // Size is stored in kilobytes: 2,097,152 bytes shifted right by 10 gives
                        // 2048. If either number fails to parse, size is reset to 0, while a
                        // duration parsed before the failure is kept.
                        size = Integer.parseInt(videoSize_str) >> 10 ;
    	        	} catch (Exception ex) {
    	        		ex.printStackTrace();
    	        		size = 0;
    	        	}
    	            fileName = attDown.downloadFile(picUrl, AttachmentPaths.videoDir, 3, duration, id, false);
    	        } catch (SAXException e) {
    	        	e.printStackTrace();
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
    		    } catch (IOException e) {
                    e.printStackTrace();
                } 
                
    		} catch (MalformedURLException e) {
    			e.printStackTrace();
    	    }catch (IOException e) {
    			e.printStackTrace();
    	    } finally {
    			if (conn != null) {
    				conn.disconnect();
    			}
    			if (is != null) {
    				try {
    					is.close();
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
    	         }
    		}
        }
        
        ContentValues values = new ContentValues();
        // A valid download name such as "<millis>_15s.jpg" loses its last three characters and
        // gains the chosen extension, becoming "<millis>_15s.mp4" for an mp4 video; names of four
        // characters or fewer are treated as failure.
        if (fileName == null || fileName.length() <= 4) { //jpg, 表示首贞图片下载失败
            putSubject(values, id, "222222");
        } else { // *.jpg  3gp
        	fileName = fileName.substring(0, fileName.length() - 3) + suffix; //替换掉文件扩展名为3gp或mp4
            putSubject(values, id, fileName);
            if (attRecord != null) {
            	attRecord.setLocalPath(fileName);
            	attRecord.setFileSize(size);
            	attRecord.setPlayTimeDuration(duration);
            	AttachmentDao.update(context, attRecord);
            }
        }
        context.getContentResolver().update(SmsHelper.getSmsUri(id), values, null, null ); 
    }
    
    /**
     * Downloads an image for message id into the attachment image directory as a type 0 file. The
     * URL is either the record's stored http server URL or the "thumb_url" src found in an XML
     * descriptor. The resulting name is written to the subject and, when a record matched, to its
     * local path, followed by a broadcast when a row changed.
     */
    private static void fetchImageAttachment(final AttachmentDownloader attDown, final String url, final long id, final boolean notify) {
    
        HttpURLConnection conn = null;
        String fileName = null;
        InputStream is = null;
        AttachmentRecord attRecord = AttachmentDao.findByThumbnailUrl(context, url);
        if (attRecord != null && attRecord.getServerUrl() != null && attRecord.getServerUrl().startsWith("http://")) { // 新版本图片
        	fileName = attDown.downloadFile(attRecord.getServerUrl(), AttachmentPaths.attachmentImageDir, 0, 0, id, notify);
        } else {
        	try {
    	        URL fileUrl = new URL(url);
    			conn = (HttpURLConnection) fileUrl.openConnection();
    			conn.addRequestProperty("User-Agent-YN", UserAgentUtils.getUserAgent());
    			conn.setConnectTimeout(30000);
    			conn.setReadTimeout(30000);
    			is = conn.getInputStream();
    			try {
    	            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    	            Document document = builder.parse(is);
    	            Element child = document.getElementById("thumb_url");
    	            Node item = child.getAttributes().getNamedItem("src");
                    String thumbUrl = item.getNodeValue();
                    child = document.getElementById("image_url");
                    item = child.getAttributes().getNamedItem("href");
                    String imageUrl = item.getNodeValue();
                    fileName = attDown.downloadFile(thumbUrl, AttachmentPaths.attachmentImageDir, 0, 0, id, notify);
    	        } catch (SAXException e) {
    	        	e.printStackTrace();
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
    		    } catch (IOException e) {
                    e.printStackTrace();
                } 
                
    		} catch (MalformedURLException e) {
    			e.printStackTrace();
    	    }catch (IOException e) {
    			e.printStackTrace();
    	    } finally {
    			if (conn != null) {
    				conn.disconnect();
    			}
    			if (is != null) {
    				try {
    					is.close();
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
    	         }
    		}
        }
        
        ContentValues values = new ContentValues();
        if (fileName == null) {
        	putSubject(values, id, "222222");
        	
        } else {
        	//保存到数据库
            putSubject(values, id, fileName);
            if (attRecord != null) {
            	attRecord.setLocalPath(fileName);
            	AttachmentDao.update(context, attRecord);
            }
        }
        int rowsUpdated = context.getContentResolver().update(SmsHelper.getSmsUri(id), values, null, null);
		if( rowsUpdated > 0 ) {
			Intent intent = new Intent("action_attachment_message_item_changed");
			intent.putExtra("msg_id", id);
			context.sendBroadcast(intent);
		}
    }
    
    /**
     * Resolves an emotion image for message id, looking locally before using the network.
     * EmotionUtils.toIdParts splits the last segment of url into three parts that build the
     * expected file name; an existing file, or a positive result from EmotionCache.extractEmotion,
     * ends the search without a request. Otherwise the URL returns JSON whose "code" must be 0,
     * with "emotionUrl", "pkgId", "itemId", "type" and a "description" object, and the image is
     * downloaded and renamed to the name built from those fields.
     */
    private static void fetchEmotionAttachment(final AttachmentDownloader attDown, final DownloadTask task, final String url, final long id) {

        HttpURLConnection conn = null;
        String fileName = null;
        InputStream is = null;
        AttachmentRecord attRecord = AttachmentDao.findByThumbnailUrl(context, url);
        String fileNewName = null ;
        boolean needDown = true;
        if (!TextUtils.isEmpty(url) && url.contains("/")) {
        	String temp = url.substring(url.lastIndexOf("/") + 1);
        	String[] strs = EmotionUtils.toIdParts(temp);
            // A null result from toIdParts skips the local checks, so needDown stays true and the
            // request below is made.
            if (strs != null) {
            	fileNewName = EmotionUtils.emoFileName(strs[0], strs[1], strs[2]);
            	if (FileUtils2.exists(fileNewName, AttachmentPaths.emotionDir)) {
            		needDown = false;
            		fileName = fileNewName; 
            	} else {
            		int extracted = EmotionCache.extractEmotion(strs[0], strs[1], AttachmentPaths.emotionDir + File.separator + fileNewName);
            		if (extracted > 0) {
            			needDown = false;
                		fileName = fileNewName; 
            		}
            	}
            	
            	if (fileName != null) {
            		EmotionUtils.putPlayItem(String.valueOf(id), fileName);
            	}
            }
        }
        
        if (needDown) {
        	
	    	try {
		        URL fileUrl = new URL(url);
				conn = (HttpURLConnection) fileUrl.openConnection();
				conn.addRequestProperty("User-Agent-YN", UserAgentUtils.getUserAgent());
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				is = conn.getInputStream();
				
				try {
					StringBuffer sb = new StringBuffer();
					BufferedReader io = new BufferedReader(new InputStreamReader(is));
					String s;
					while ((s = io.readLine()) != null) {
					    sb.append(s + "\n");
					}
					io.close();
	            	// Missing keys make getString, getInt or getJSONObject throw JSONException,
	            	// caught below, which leaves fileName null; a non-zero code leaves it null as
	            	// well.
	            	JSONObject jsone = new JSONObject(sb.toString());
	            	int retCode = jsone.getInt("code");
	            	if (retCode == 0) {
	            		String downloadUrl = jsone.getString("emotionUrl");
		            	String pkgId = jsone.getString("pkgId");
		            	String itemId = jsone.getString("itemId");
		            	JSONObject jsontemp = jsone.getJSONObject("description");
		            	String name = jsontemp.optString("name");
		            	int type = jsone.getInt("type");
		            	fileNewName = EmotionUtils.emoFileName(pkgId, itemId, String.valueOf(type));
		    			// Downloaded as type 0, so the temporary name is "<millis>.jpg" or carries
		    			// a content-type suffix; the rename result is not checked, and fileName
		    			// takes the built name either way.
		    			fileName = attDown.downloadFile(downloadUrl, AttachmentPaths.emotionDir, 0, 0, id, true);
		    			if (fileName != null) {
		    			File fileNew = new File(AttachmentPaths.emotionDir, fileNewName);
	    				File fileOld = new File(AttachmentPaths.emotionDir, fileName);
	    				fileOld.renameTo(fileNew);
	    				fileName = fileNewName;
		    			}
	    				
	            		EmotionUtils.putPlayItem(String.valueOf(id), fileNewName);
	                	if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(pkgId)) {
	                		EmotionUtils.saveNameInfo(context, pkgId, name);
	                	}
	            	}
	            	
	            } catch (JSONException ex) {
	        		ex.printStackTrace();
	        	} catch (IOException ex) {
	        		ex.printStackTrace();
	        	}
				
	        } catch (MalformedURLException e) {
				e.printStackTrace();
		    }catch (IOException e) {
				e.printStackTrace();
		    } finally {
				if (conn != null) {
					conn.disconnect();
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
		         }
			}
        }
        
        ContentValues values = new ContentValues();
        if (fileName == null) {
            putSubject(values, id, "222222");
            // On failure the task leaves pendingTasks right away, and scheduleRetry skips type 5,
            // so a new request for the same message id is accepted at once.
            synchronized (attDown.pendingTasks) {
	            attDown.pendingTasks.remove(task);
            }
        } else {
            putSubject(values, id, fileName);
            if (attRecord != null) {
            	attRecord.setLocalPath(fileName);
            	AttachmentDao.update(context, attRecord);
            }
        }
        int rowsUpdated = 0;
        rowsUpdated = context.getContentResolver().update(SmsHelper.getSmsUri(id), values, null, null);
        
		if( rowsUpdated > 0 ) {
			Intent intent = new Intent("action_attachment_message_item_changed");
			intent.putExtra("msg_id", id);
			context.sendBroadcast(intent);
		}
    }
    
    /**
     * Each fetch method writes its subject through this helper; the stored value is whatever
     * MessageExtension.loadSubject builds from the message id and the given name.
     */
    private static void putSubject(ContentValues values, long messageId, String fileName) {
        values.put("subject", MessageExtension.loadSubject(context, messageId, fileName));

    }
    
    /**
     * Handles type 6 by looking up the recipients stored for the task URL, using "fail" when none
     * are found, and storing the value back for that URL with the flag set to true; no file is
     * fetched and no subject is written.
     */
    private static void markAttachmentFailed(AttachmentDownloader attDown, DownloadTask task) {
    	String recipient = GroupRecipients.downloadRecipients(context, task.getUrl());
    	if(TextUtils.isEmpty(recipient)) {
    		recipient = "fail";
    	}
    	GroupRecipients.storeRecipients(context, task.getUrl(), recipient, true);
    }
    
    /**
     * Handler-path entry point without a file name; progress and completion go to the given
     * handler.
     */
    public final void enqueueDownload(String url, long id, int type, Handler handler) {
        enqueueDownloadWithName(url, id, type, null, handler);
    }

    /**
     * Returns without starting anything when a task for the same message id is already pending. A
     * null handler keeps the one set by an earlier call, and the started thread uses the static
     * handler directly, so some call must have supplied one first.
     */
    public final void enqueueDownloadWithName(String url, long id, int type, String fileName, Handler handler) {
        
        DownloadTask task = new DownloadTask(id, url, type, fileName, false, null, -1);
        synchronized( pendingTasks ) {
            int size = pendingTasks.size();
            for(DownloadTask t : pendingTasks) {
                if( task.equals(t) ) {
                    return ;
                }
            }
            pendingTasks.add(task);
        }
        if( handler != null ) {
            AttachmentDownloader.handler = handler ;
        }
        new HandlerDownloadThread(task).start();
        
	}
    
    // 下载请求被加入队列，交给Service，根据下载的结果返回给UI通知或发送广播。
    public final void enqueueServiceDownload(String url, long id, int type, String fileName, boolean sendReturnBroadcast, String mESSAGE_DOWNLOADED, long recordId) {
        
        // The service path stores sendReturnBroadcast, the action string and recordId in the
        // task's notify, tag and timestamp fields, which notifyDownloadResult hands to the UI
        // service after the download.
        DownloadTask task = new DownloadTask(id, url, type, fileName, sendReturnBroadcast, mESSAGE_DOWNLOADED, recordId);
        synchronized( pendingTasks ) {
            int size = pendingTasks.size();
            for(DownloadTask t : pendingTasks) {
                if( task.equals(t) ) {
                    return ;
                }
            }
            pendingTasks.add(task);
        }
        new ServiceDownloadThread(task).start();
    }
    
	/**
	 * Runs one handler-path task. Only URLs starting with one of two fixed prefixes and ending in
	 * a non-empty segment are dispatched, but any other URL is still reported as done. After the
	 * fetch, removal from pendingTasks is delayed 500 ms on the handler's thread, and a completion
	 * message what 5 with "id" and "download_type" is sent at once.
	 */
	private final class HandlerDownloadThread extends Thread {
	    
	    DownloadTask task ;
	    
	    protected HandlerDownloadThread(DownloadTask task) {
	        this.task = task ;
	    }
	    
	    @Override
	    public final void run()
	    {
	        // Set only by an exception that escapes the fetch method; failures that the fetch
	        // methods catch themselves end in the "222222" subject and are not retried.
	        boolean failed = false;
	        try {
	        	
	            String url = task.getUrl() ;
	            if( url != null && (url.startsWith( "http://attach.example/" ) || url.startsWith( "http://short.example/" ))  ) {
	                String token = url.substring( url.lastIndexOf( "/" ) + 1 ) ;
	                if( token.length() > 0 ) {
	                    // 0 image, 1 audio, 2 sms, 3 video, 4 file, 5 emotion, 6 fail, 7 wine
	                    int downloadType = task.getType() ;
	                    if (downloadType == 0) {
	                        fetchImageAttachment( AttachmentDownloader.this, task.getUrl(), task.getId(), true );
	                    }
	                    else if( downloadType == 1 ) {
	                        fetchAudioAttachment( AttachmentDownloader.this, task.getUrl(), task.getId(), true );
	                    }
	                    else if( downloadType == 2 ) {
	                        fetchSmsText( AttachmentDownloader.this, task.getUrl(), task.getId() );
	                    }
	                    else if( downloadType == 3 ) {
	                        fetchVideoAttachment( AttachmentDownloader.this, task.getUrl(), task.getId() ) ;
	                    }
	                    else if( downloadType == 4 ) {
	                        fetchFileAttachment( AttachmentDownloader.this, task.getUrl(), task.getId() ) ;
	                    }
	                    else if( downloadType == 5 ) {
	                    	fetchEmotionAttachment( AttachmentDownloader.this, task, task.getUrl(), task.getId() ) ;
	                    }
	                    else if( downloadType == 6 ) {
	                    	markAttachmentFailed( AttachmentDownloader.this, task) ;
	                    }
	                    else if (downloadType == 7) {
	                    	fetchWineAttachment(AttachmentDownloader.this, task);
	                    }
	                }
	            }
	        } catch( Exception ex ) {
	            ex.printStackTrace() ;
	            failed = true;
	        }
	        final boolean retry = failed;
        	String str = "mHandler=" + handler;
            DebugLog.trace();
	        // Removal runs at 500 ms and scheduleRetry posts its re-enqueue another 500 ms later,
	        // so when the retry runs at about 1000 ms the old task is gone and the duplicate check
	        // lets the new one in; a new request for the same id within the first 500 ms is
	        // dropped.
	        handler.postDelayed( new Runnable() {
                @Override public void run() {
                    synchronized( pendingTasks ) {
                    	pendingTasks.remove(task);
                    }
                    if( retry ) {
                        scheduleRetry( AttachmentDownloader.this, task );
                    }
                }
            }, 500);
	        try {
	        	Message msg = handler.obtainMessage();
	        	msg.what = 5;
	        	Bundle data = new Bundle();
	        	data.putLong("id", task.getId());
	        	data.putInt("download_type", task.getType());
	        	msg.setData(data);
	        	msg.sendToTarget();
	        } catch (Exception ex) {
	        	ex.printStackTrace();
	        }
	    }
		
	}
	
	/**
	 * Runs one service-path task with the same URL filter and type dispatch as the handler path,
	 * passing notify false so that image and audio progress goes to the UI service. There is no
	 * retry here. After an exception the task is removed after 500 ms; the result is then reported
	 * through notifyDownloadResult in every case, and the task is removed again after another 500
	 * ms, which does nothing when it is already gone.
	 */
	private final class ServiceDownloadThread extends Thread {
	    
	    DownloadTask task ;
	    
	    protected ServiceDownloadThread(DownloadTask task) {
	        this.task = task ;
	    }
	    
	    @Override
	    public final void run() {
            try {
            	
                String url = task.getUrl() ;
                if (url != null && (url.startsWith("http://attach.example/") || url.startsWith("http://short.example/"))) {
                    String token = url.substring(url.lastIndexOf("/") + 1);
                    if (token.length() > 0) {
                        // 0 image, 1 audio, 2 sms, 3 video, 4 file, 5 emotion, 6 fail, 7 wine
                        int downloadType = task.getType() ;
                        if (downloadType == 0) {
                            fetchImageAttachment(AttachmentDownloader.this, task.getUrl(), task.getId(), false);
                        } else if (downloadType == 1) {
                            fetchAudioAttachment(AttachmentDownloader.this, task.getUrl(), task.getId(), false);
                        } else if (downloadType == 2) {
                            fetchSmsText(AttachmentDownloader.this, task.getUrl(), task.getId());
                        } else if (downloadType == 3) {
                            fetchVideoAttachment(AttachmentDownloader.this, task.getUrl(), task.getId() ) ;
                        } else if (downloadType == 4) {
                            fetchFileAttachment(AttachmentDownloader.this, task.getUrl(), task.getId() ) ;
                        } else if (downloadType == 5) {
                            fetchEmotionAttachment(AttachmentDownloader.this, task, task.getUrl(), task.getId() ) ;
                        } else if (downloadType == 6) {
                            markAttachmentFailed(AttachmentDownloader.this, task) ;
                        } else if (downloadType == 7) {
	                    	fetchWineAttachment(AttachmentDownloader.this, task);
	                    }
                    }
                }
            } catch( Exception ex ) {
                ex.printStackTrace() ;
                try {
			        Thread.sleep(500);
		    	} catch(InterruptedException e) {
		    	    e.printStackTrace();
		    	}
		    	synchronized( pendingTasks ) {
                    pendingTasks.remove(task);
                }
            }
            try {
                notifyDownloadResult(task.id, task.notify, task.tag, task.timestamp);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The task stays in pendingTasks for about 500 ms after the result is reported, so a
            // duplicate request for the same id in that window is ignored.
            try {
		        Thread.sleep(500);
	    	} catch(InterruptedException e) {
	    	    e.printStackTrace();
	    	}
	    	synchronized( pendingTasks ) {
                pendingTasks.remove(task);
            }
	    }
	}
	
	/**
	 * Forwards the result to the remote UI service when one is registered; without one the result
	 * is dropped, and a RemoteException is only logged.
	 */
	private static void notifyDownloadResult(final long id, boolean sendReturnBroadcast, String action, long imgRecordId) {
	    if( YouniService.uiService != null ) {
            try {
                YouniService.uiService.onDownloadFinished(id, sendReturnBroadcast, action, imgRecordId);
            } catch (RemoteException ex) {
				ex.printStackTrace();
            }
        }
	}
	
	/**
	 * Re-enqueues a failed task through the handler path after 500 ms with the same URL, id and
	 * type; a rerun that throws again schedules another in the same way.
	 */
	private static void scheduleRetry(final AttachmentDownloader attDown, final DownloadTask task) {
        handler.postDelayed( new Runnable(){
            @Override public void run() {
                // emotion downloads are not queued again
                if( task.getType() != 5 ) {
                    attDown.enqueueDownload( task.getUrl(), task.getId(), task.getType(), handler );
                }
            }
        }, 500);
    }

	/**
	 * Handles type 7 messages. A matching record's MIME type "wine/N" supplies the kind N, for
	 * example "wine/2" gives 2, together with its resource id. A record with an http server URL
	 * and a resource id goes straight to downloadAndCache, and a text message with a resource id
	 * needs no download. Otherwise the task URL returns a URL-encoded XML envelope that is decoded
	 * and parsed into an XMessage, which yields the resource id, kind and resource URL before
	 * downloadAndCache fetches the media. The subject then gets JSON built from the file name,
	 * kind and resource id.
	 */
	private static void fetchWineAttachment( AttachmentDownloader attachmentDownloader, DownloadTask task) {
        HttpURLConnection conn = null;
        String fileName = null;
        InputStream is = null;
        String filePath = task.getUrl() ;
        int downloadType = 0 ;
        String fileId = "" ;
        long msgId = task.getId() ;
        AttachmentRecord attRecord = AttachmentDao.findByThumbnailUrl(context, filePath);
        if( attRecord != null ) {
        	// Only the "wine/" text is removed, so parseInt succeeds only when what remains is a
        	// bare number.
        	String oldtype = attRecord.getMimeType().replace("wine/", "");
        	if(!TextUtils.isEmpty(oldtype)){
        		downloadType = Integer.parseInt(oldtype);
        	}
            fileId = attRecord.getResourceId();
        }
        if (attRecord != null && attRecord.getServerUrl() != null && attRecord.getServerUrl().startsWith("http://") && !TextUtils.isEmpty(attRecord.getResourceId())) {
            fileName = downloadAndCache(attRecord.getServerUrl());
            fileId = attRecord.getResourceId() ;
        } 
        else if( !TextUtils.isEmpty(fileId) && downloadType == 1 ) {
            // text message: only the resource id is kept, nothing to download
        }
        else {
	    	try {
	    	    URL url = new URL(filePath);
				conn = (HttpURLConnection) url.openConnection();
				conn.addRequestProperty("User-Agent-YN", UserAgentUtils.getUserAgent());
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
	           	is = conn.getInputStream();
	           	BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	           	StringBuffer sBuf = new StringBuffer();
	           	String line = null;
	           	System.out.println("========= Response Body: ==========");
	           	while ((line = reader.readLine()) != null) {
	                System.out.println(line);
	                sBuf.append(line);
	            }
	           	// Lines are joined without separators, and the whole body is URL-decoded as UTF-8
	           	// before XML parsing.
	           	String bodyString = URLDecoder.decode(sBuf.toString(),
	                    "utf-8");
	    	    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();  
                XmlPullParser xpp = factory.newPullParser();  
                xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                xpp.setInput(new StringReader(bodyString));  
                // next() moves the parser onto its first event before the envelope is read from
                // it.
                xpp.next();
                // Class.forName loads and initializes NetworkManager, running its static
                // initializers before the envelope is turned into an XMessage.
                Class.forName(NetworkManager.class.getName());
                XMessage xmsg = XMessage.fromEnvelope(org.jivesoftware.smack.f.e.a(xpp), context);
                fileId = xmsg.props.get("resource-id");
                //第一个字段 为空时要设置为文字消息
                String type = xmsg.getMmeType();
                // Kind codes: a missing media type with a resource id means text (1), "img" means
                // 2 and "file" means 3; any other media type leaves the kind at its earlier value.
                if( type == null && !TextUtils.isEmpty(fileId)) {
                	downloadType = 1;
                }
                else if( type.equals("img")) {
                	downloadType = 2;
                }
                else if( type.equals("file")) {
                	downloadType = 3;
                }
                filePath = xmsg.getResourceUrl();
                // These record fields are changed here but written to the database only in the
                // success branch below, together with the local path.
                if(attRecord != null){
                	if(downloadType > 0) {
                		attRecord.setMimeType("wine/" + downloadType);
                	}
                	attRecord.setResourceId(fileId);
                	attRecord.setServerUrl(filePath);
                }
                
                fileName = downloadAndCache( filePath );
    		} catch (MalformedURLException e) {
    			e.printStackTrace();
    	    }catch (IOException e) {
    			e.printStackTrace();
    	    }catch (Exception e) {
    			e.printStackTrace();
    	    } finally {
    			if (conn != null) {
    				conn.disconnect();
    			}
    			if (is != null) {
    				try {
    					is.close();
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
    	         }
    		}
        }
        ContentValues values = new ContentValues();
        // Failure unless this is a text message with a resource id, so a type 1 message succeeds
        // with a null file name and only the resource id in its JSON.
        if( fileName == null && (downloadType != 1 || TextUtils.isEmpty(fileId)) ) {
			putSubject(values, msgId, "222222");
        }
        else {
            String fileJsonString = MediaFileUtils.buildFileJson(fileName, String.valueOf(downloadType), fileId) ;
            // When buildFileJson returns an empty string, no subject is put, and the update below
            // carries no subject value.
            if( !TextUtils.isEmpty(fileJsonString) ) {
            	putSubject(values, msgId, fileJsonString);
            }
            if( attRecord != null ) {
            	attRecord.setLocalPath(fileName) ;
            	AttachmentDao.update(context, attRecord);
            }
        }
        
        int rowsUpdated = context.getContentResolver().update(SmsHelper
                .getSmsUri(msgId), values, null, null);

		if( rowsUpdated > 0 ) {
			Intent intent = new Intent("action_attachment_message_item_changed");
			intent.putExtra("msg_id", msgId);
			context.sendBroadcast(intent);
		}
       
	}
	
    /**
     * Returns the file name of the local cache copy for filePath, or null. A hit from
     * MediaFileUtils.getUrlCacheFile skips the network. Otherwise the body of an HTTP GET is
     * written to a random ".tmp" file in the wine directory, copied to the file given by
     * MediaFileUtils.getCacheFile, and the temporary file is deleted. The returned name comes from
     * a second getUrlCacheFile lookup made after the copy.
     */
    private static String downloadAndCache(String filePath) {
        File cacheFile = MediaFileUtils.getUrlCacheFile(filePath) ;
        String filename = null ;
        if( cacheFile != null && cacheFile.exists() ) {
            filename = cacheFile.getName() ;
        }
        else {
            
            HttpClient httpClient = null;
            if (Build.VERSION.SDK_INT < 8) {
                httpClient = new DefaultHttpClient();
            } else {
                httpClient = android.a.a.a_2.a("Android");
            }
            HttpGet httpGet = new HttpGet(filePath);
            try {
                HttpResponse response = httpClient.execute(httpGet);
                // Any status other than 200 returns null; the finally below still shuts down the
                // connection manager.
                if (response.getStatusLine().getStatusCode() != 200) {
                    return null;
                }
                HttpEntity httpEntity = response.getEntity();
                if( httpEntity != null ) {
                    InputStream is = null ;
                    FileOutputStream fos = null ;
                    try {
                        is = httpEntity.getContent();
                        File file = null;
                        // With external storage unmounted no temporary file is created and file
                        // stays null, so nothing is copied and the final cache lookup decides the
                        // result.
                        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                            File fileDir = new File(StoragePaths.wineDir);
                			if (!fileDir.exists()) {
                				fileDir.mkdirs();
                			}
                            String fileName = UUID.randomUUID().toString() + ".tmp" ;
                            file = new File(fileDir, fileName) ;
                            fos = new FileOutputStream(file) ;
                        }
                        if( file != null && file.canWrite() ) {
                            StreamUtils.copyStream(is, fos);
                            // Both streams are closed before the copy, so the temporary file is
                            // complete when it is read back; the finally block closes them again.
                            fos.close() ;
                            is.close() ;
                            fos = new FileOutputStream(MediaFileUtils.getCacheFile(context, filePath)) ;
                            FileInputStream fis = new FileInputStream(file) ;
                            StreamUtils.copyStream(fis, fos) ;
                            fis.close() ;
                            fos.close() ;
                            file.delete() ;
                        }
                    } catch(IOException ex) {
                        ex.printStackTrace();
                    } finally {
                        if( is != null ) {
                            is.close() ;
                        }
                        if( fos != null ) {
                            fos.close() ;
                        }
                    }
                }
            } catch (Exception e) {
                // fall back to whatever is cached already
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            // Looked up again after the attempt, so a failed download still returns a name when a
            // cache file already exists.
            cacheFile = MediaFileUtils.getUrlCacheFile( filePath ) ;
            if( cacheFile != null && cacheFile.exists() ) {
                filename = cacheFile.getName() ;
            }
        }
        return filename ;
    }

}
