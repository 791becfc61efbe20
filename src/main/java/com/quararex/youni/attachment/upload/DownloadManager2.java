/*
 * Downloads message attachments (videos, generic files and images) for SMS-backed messages,
 * records each transfer's state in the message's subject column, and reports progress to a shared
 * Android Handler. enqueueTask registers a task keyed by message id and starts a DownloadThread.
 * The thread resolves the real content URL either from a stored AttachmentRecord or from an XML
 * descriptor fetched from the task URL, then hands off to startVideoDownload or startDownload.
 * Those wrap a FileDownloader, attach it to the task so pauseTask can reach it, and turn its state
 * callbacks into subject updates and handler messages. downloadImage resolves an image URL and
 * uses downloadToFile, which buffers the whole response in memory and retries with a shared
 * counter; the handler, counter and task list are instance state, and the list is guarded by
 * locking on itself.
 */
package com.quararex.youni.attachment.upload;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.quararex.youni.AppContext;
import com.quararex.youni.attachment.AttachmentPaths;
import com.quararex.youni.attachment.builder.AttachmentHelper;
import com.quararex.youni.attachment.db.AttachmentDao;
import com.quararex.youni.attachment.db.AttachmentRecord;
import com.quararex.youni.attachment.transfer.download.FileDownloadListener;
import com.quararex.youni.attachment.transfer.download.FileDownloader;
import com.quararex.youni.data.MessageExtension;
import com.quararex.youni.sms.util.SmsHelper;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.NetworkUtils;
import com.quararex.youni.utils.SdCardUtil;
import com.quararex.youni.utils.UserAgentUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public final class DownloadManager2 {

    /**
     * Application context captured by the private constructor; it is static so the static
     * setSubject can also use it.
     */
    private static Context context;
    /**
     * Created lazily by getInstance.
     */
    private static DownloadManager2 instance;
	/**
	 * Counts the retries downloadToFile has already spent. Only downloadImage resets it to 0, so
	 * each downloadImage call allows up to two retries.
	 */
	private int retryCount;
	/**
	 * Receives every progress and completion message. downloadImage overwrites it with its
	 * argument on each call, while enqueueTask only fills it when it is still null.
	 */
	private Handler handler;
    
    /**
     * Active tasks; every access locks on the list itself. enqueueTask adds a task and its
     * DownloadThread removes it when it finishes or fails. While a task is listed, its id blocks a
     * duplicate enqueue.
     */
    private final ArrayList<DownloadTask> tasks = new ArrayList<DownloadTask>();
    

    private DownloadManager2(Context context) {
        DownloadManager2.context = context;
    }

    /**
     * One download for one message; the message id is its identity.
     */
    private final class DownloadTask {

        /**
         * Message id, used as the key for duplicate detection, pausing, subject updates and
         * handler messages.
         */
        private long id;

        private String url;

        private String fileName;
        
        // 14: video, 15: file
        private int type;
        
        /**
         * Set by startDownload or startVideoDownload once the downloader exists. It is null before
         * that, so pauseTask does nothing for the task until then.
         */
        private FileDownloader downloader;

        public DownloadTask(long id, String url, String fileName, int type) {
            this.id = id;
            this.url = url;
            this.fileName = fileName;
            this.type = type;
        }

        /**
         * Equality rests on the id alone, so two tasks for the same message match whatever their
         * URL or type; enqueueTask relies on this to skip duplicates.
         */
        @Override
        public boolean equals(Object o) {
            DownloadTask other = (DownloadTask) o;
            return this.id == other.id;
        }

        public long getId() {
            return id;
        }

        public String getUrl() {
            return url;
        }
        
        public String getFileName() {
            return fileName;
        }
        
        public int getType() {
            return type;
        }

		public FileDownloader getDownloader() {
			return downloader;
		}

		public void setDownloader(FileDownloader downloader) {
			this.downloader = downloader;
		}
    }
    
    /**
     * Runs one task off the calling thread. It resolves the content URL and starts the transfer,
     * then drops the task from the list and posts a completion message.
     */
    private final class DownloadThread extends Thread {
        DownloadTask task = null;
        
        protected DownloadThread(DownloadTask task) {
            this.task = task;
        }
        
        @Override
        public final void run() {
        	try {
	            // Only URLs under this prefix are processed. For any other URL nothing is
	            // downloaded, but the task is still removed and the completion message still sent.
	            if (task.getUrl() != null && task.getUrl().startsWith("http://n.attachments.example/")) {
	            	if(task.getType() == 14) {
		            	String tmpUrl = task.getUrl();
		            	String filename = task.getFileName();
		            	long messageId = task.getId();
		            	HttpURLConnection connection = null;
		    			InputStream in = null;
	                    String videoDir = AttachmentPaths.videoDir;
	                    // A stored record keyed by this URL may already hold the direct server
	                    // URL, which avoids fetching the descriptor.
	                    AttachmentRecord item = AttachmentDao.findByThumbnailUrl(context, tmpUrl);
	                    if (item != null && item.getServerUrl() != null && item.getServerUrl().startsWith("http://")){
	                    	tmpUrl = item.getServerUrl();
	                    	startVideoDownload(tmpUrl, filename, messageId);
	                    }else {
		    				try {
		    					String videoUrl = null;
		    					URL u = new URL(tmpUrl);
		    					try {
		    						connection = (HttpURLConnection) u.openConnection();
		    					} catch (IOException e) {
		    						e.printStackTrace();
		    						throw new Exception();
		    					}
		    					// Every request carries the app's custom user-agent header and
		    					// uses 30-second connect and read timeouts.
		    					connection.addRequestProperty("User-Agent-YN", UserAgentUtils.getUserAgent());
		    					connection.setConnectTimeout(30000);
		    					connection.setReadTimeout(30000);

		    					try {
		    						in = connection.getInputStream();
		    					} catch (IOException e) {
		    						e.printStackTrace();
		    						throw new Exception();
		    					}	
		    					try {
		    						DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		    						DocumentBuilder builder = factory.newDocumentBuilder();
		    						try {
		    							// The descriptor is XML whose elements are looked up by
		    							// id, and only the value attribute of the video element is
		    							// kept. If any of these elements or attributes is absent,
		    							// the resulting NullPointerException reaches the outer
		    							// catch, which drops the task.
		    							Document doc = builder.parse(in);
		    							doc.getDocumentElement();
		    							doc.getElementById("video_duration").getAttributes().getNamedItem("value").getNodeValue();
		    							doc.getElementById("sImg").getAttributes().getNamedItem("value").getNodeValue();
		    							videoUrl = doc.getElementById("video").getAttributes().getNamedItem("value").getNodeValue();
		    						} catch (SAXException e) {
		    							e.printStackTrace();
		    							throw new Exception();
		    						}
		    					} catch (ParserConfigurationException e) {
		    						e.printStackTrace();
		    						throw new Exception();
		    					}

		    					try {
		    						startVideoDownload(videoUrl, filename, messageId);
		    					} catch (Exception e) {
		    						throw new Exception();
		    					}
							} catch (MalformedURLException e) {
								e.printStackTrace();
								throw new Exception();
							} catch (IOException e) {
								e.printStackTrace();
								throw new Exception();
							}finally {
								if (connection != null) {
									connection.disconnect();
								}
								if (in != null) {
									try {
										in.close();
									} catch (IOException ex) {
										ex.printStackTrace();
									}
								}
	                    	
	                	}
	                    	
	                	}
	            	}else if (task.getType() == 15) {
		            	// File branch: the URL is resolved the same way, but the record or
		            	// descriptor also supplies the file size.
		            	String tmpUrl = task.getUrl();
		            	String fileName = task.getFileName();
		            	long msgid = task.getId();
		            	InputStream in = null;
		    			HttpURLConnection c = null;
	                    AttachmentRecord item = AttachmentDao.findByThumbnailUrl(context, tmpUrl);
	                    if (item != null && item.getServerUrl() != null && item.getServerUrl().startsWith("http://")){
	                    	tmpUrl = item.getServerUrl();
	                    	// The stored size is passed as the total, so the downloader does not
	                    	// have to discover it.
	                    	startDownload(tmpUrl, fileName, item.getFileSize(), msgid);
	                    }else {
		            		try {
		            			int fileSize = 0;
		    					URL u = new URL(tmpUrl);
		    					try {
		    						c = (HttpURLConnection) u.openConnection();
		    						c.setConnectTimeout(30 * 1000);
		    						c.setReadTimeout(30 * 1000);
		    						c.addRequestProperty("User-Agent-YN", UserAgentUtils.getUserAgent());
		    						in = c.getInputStream();
		    					} catch (IOException e) {
		    						SdCardUtil.isNoSpaceError(e);
		    						e.printStackTrace();
		    						throw new Exception();
		    					}	
		    					try {
		    						DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		    						DocumentBuilder builder = factory.newDocumentBuilder();
		    						try {
		    							Document doc = builder.parse(in);
		    							doc.getDocumentElement();
		    							// The size comes from the value attribute and the URL from
		    							// the href attribute. The fileName element is read but its
		    							// value is dropped, and the task's own name is kept.
		    							String st = doc.getElementById("fileSize").getAttributes().getNamedItem("value").getNodeValue();
		    							String downloadUrl = doc.getElementById("downloadUrl").getAttributes().getNamedItem("href").getNodeValue();
		    							doc.getElementById("fileName").getAttributes().getNamedItem("value").getNodeValue();
		    							try {
		    								// A size that does not parse leaves fileSize at 0,
		    								// which makes startDownload ask the downloader for the
		    								// size.
		    								fileSize = Integer.parseInt(st);
		    							} catch (Exception e) {
		    								e.printStackTrace();
		    							}
		    							try {
		    								startDownload(downloadUrl, fileName, fileSize, msgid);
		    							} catch (Exception e) {
		    								throw new Exception();
		    							}
		    						} catch (SAXException e) {
		    							e.printStackTrace();
		    							throw new Exception();
		    						}
		    					} catch (ParserConfigurationException e) {
		    						e.printStackTrace();
		    						throw new Exception();
		    					}
		    				} catch (MalformedURLException e) {
		    					e.printStackTrace();
		    					throw new Exception();
		    				} catch (final IOException ex) {
			                    SdCardUtil.isNoSpaceError(ex);
			                    ex.printStackTrace();
								throw new Exception();
		    				}finally {
		    					if (c != null)
		    						c.disconnect();
		    					if (in != null) {
		    						try {
		    							in.close();
		    						} catch (Exception ex) {
		    							ex.printStackTrace();
		    						}
		    					}
		    				}
	                    }
	                }
                }
	            // Reached once startDownload or startVideoDownload returns. Removing the task also
	            // takes its downloader out of pauseTask's reach and lets the same message be
	            // enqueued again.
	            synchronized (tasks) {
	                tasks.remove(task);
	            }
        	} catch (final Exception ex) {
        		ex.printStackTrace();
                synchronized (tasks) {
                    tasks.remove(task);
                }
        	}
        	//the end of downloading (or failure), send a message to the listener.
			try {
				// Completion message with what 5 and the message id, sent on success and failure
				// alike. If no handler has been set, the null dereference is caught and printed.
				Message msg = handler.obtainMessage();
				msg.what = 5;
				Bundle bundle = new Bundle();
				bundle.putLong("id", task.getId());
				msg.setData(bundle);
				msg.sendToTarget();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }

	/**
	 * Linear scan under the list lock; returns true while a task for this message id is listed.
	 */
	public final boolean containsTask(long messageId) {
		synchronized (tasks) {
			for (DownloadTask task : tasks) {
				if (messageId == task.getId()) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Creates the single instance on the first call, bound to the application context from
	 * AppContext.
	 */
	public static DownloadManager2 getInstance() {
        if (instance == null) {
            instance = new DownloadManager2(AppContext.getInstance());
        }
        return instance;
    }
	
	/**
	 * Downloads a message image into the attachment image directory without using the task list.
	 * It sets the shared handler and resets the retry counter. It then uses the stored server URL
	 * if there is one, or otherwise fetches the XML descriptor and takes the href of its image_url
	 * element; the thumb_url element is read but discarded. Progress and the result arrive as
	 * downloadToFile's handler messages.
	 */
	public final void downloadImage(String downloadUrl,String fileName, Handler h) throws Exception{
		InputStream in = null;
		HttpURLConnection connection = null;
		String tmpUrl = downloadUrl;
        // Holds the image directory despite the variable name.
        String videoDir = AttachmentPaths.attachmentImageDir;
        handler = h;
        retryCount = 0;
        String statkey = NetworkUtils.getNetworkType() + "|" + tmpUrl;
    	long B2 = System.currentTimeMillis();
        
		AttachmentRecord item = AttachmentDao.findByThumbnailUrl(context, tmpUrl);
        if (item != null && item.getServerUrl() != null && item.getServerUrl().startsWith("http://"))
        	downloadToFile(item.getServerUrl(), fileName, videoDir);
		else {
			try {
				URL u = new URL(tmpUrl);
				try {
					connection = (HttpURLConnection) u.openConnection();
				} catch (IOException e) {
					// If the connection cannot be opened, the method returns quietly and sends no
					// handler message.
					return;
				}
				connection.addRequestProperty("User-Agent-YN", UserAgentUtils.getUserAgent());
				connection.setConnectTimeout(30 * 1000);
				connection.setReadTimeout(30 * 1000);

				try {
					in = connection.getInputStream();
					try {
						DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
						DocumentBuilder builder = factory.newDocumentBuilder();
						try {
							Document doc = builder.parse(in);
							doc.getDocumentElement();
							doc.getElementById("thumb_url").getAttributes().getNamedItem("src").getNodeValue();//缩略图
							String imageUrl = doc.getElementById("image_url").getAttributes().getNamedItem("href").getNodeValue();//正文
							try {
								downloadToFile(imageUrl, fileName, videoDir);
							}catch (Exception ex) {
								throw new Exception();
							}
						} catch (SAXException e) {
							e.printStackTrace();
							throw new Exception();
						}
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
						throw new Exception();
					}
				} catch (IOException e) {
					e.printStackTrace();
					throw new Exception();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				throw new Exception();
			}  finally {
				if (connection != null) {
					connection.disconnect();
				}
				if (in != null) {
					// This close has no catch, so a close failure propagates to the caller.
					in.close();
				}
			}
		}
	}

    /**
     * Queues a download for one message and starts its thread at once. A second request for an id
     * already in the list is ignored. Each call starts its own thread, so several downloads can
     * run at the same time.
     */
    public final void enqueueTask(String downloadUrl, String fileName, long messageid, int type, Handler h) {
    	DownloadTask task = new DownloadTask(messageid, downloadUrl, fileName, type);
        synchronized (tasks) {
            for (DownloadTask t : tasks) {
                if (task.equals(t)) {
                    return;
                }
            }
            tasks.add(task);
        }
    	// The first non-null handler is kept; handlers passed to later calls are ignored.
    	if(handler == null && h != null)
    		handler = h;
        new DownloadThread(task).start();
    }

    /**
     * Pauses every listed task with this id whose downloader already exists. The downloader's -300
     * callback then marks the message subject as paused.
     */
    public final void pauseTask(long msgId) {
		synchronized (tasks) {
            for (DownloadTask t : tasks) {
                if (t.getId() == msgId && t.getDownloader() != null){
                	t.getDownloader().pause();
                }
            }
        }
    }
    
    /**
     * Starts a generic file transfer into a temporary path and maps FileDownloader states to
     * subject updates and handler messages. -100 means success, -200 failure and -300 pause; any
     * other value is the downloaded amount, in the same units as the total size. A total of 0
     * means the size is unknown.
     */
    private void startDownload(String downloadUrl, final String fileName, int total, final long messageId) {
    	final String statkeyForFiledownload = NetworkUtils.getNetworkType() + "|" + downloadUrl + "|" + total;
    	final long B2 = System.currentTimeMillis();
    	
    	String localName = fileName;
		// A file-id message name carries a 15-character tag prefix, which is stripped for the
		// local path. The subject still uses the full name.
		if(AttachmentHelper.isFileIdMessage(fileName))
			localName = fileName.substring(15); // strip the file-id tag prefix
		// Data is written under this _tmp name and renamed only on success, so a partial file
		// never carries the final name.
		final String tmpPath = localName + "_tmp";
    	
		try {
			ContentValues subjectValues = new ContentValues();
	    	// The subject suffix records the transfer state: -downloading now, later -fail,
	    	// -pause, or the bare name on success.
	    	DownloadManager2.setSubject(subjectValues, messageId, fileName + "-downloading");
	    	context.getContentResolver().update(SmsHelper.getSmsUri(messageId), subjectValues, null, null);
	        File tmp = new File(tmpPath);
	        // Makes sure the alternate downloads directory exists before the transfer starts.
	        new File(AttachmentPaths.downloadsDirAlt).mkdirs();
	        FileDownloader downloader = null;
	        downloadUrl.split("&");
	        // When no total is known, the downloader is built without one and asked for its size.
	        if (total == 0) {
	        	downloader = new FileDownloader(AppContext.getInstance(), downloadUrl, tmp, 3);
	        	downloader.getTotalSize();
	        } else 
	        	downloader = new FileDownloader(AppContext.getInstance(), downloadUrl, tmp, 3, total);
	    	// Attaching the downloader to its task lets pauseTask reach it while the task is still
	    	// listed.
	    	synchronized (tasks) {
	    		for (DownloadTask t : tasks) {
	                if (t.getId() == messageId) {
	                	t.setDownloader(downloader);
	                	break;
	                }
	            }	
	    	}
	    	final int D = downloader.getTotalSize();
	    	int E = downloader.getDownloadedSize();

			// Sends an initial progress message when part of the file is already downloaded. For
			// example, 250 of 1000 gives 25. The product is computed as a long, so a case like
			// 30,000,000 times 100 does not overflow an int. Nothing is sent when E is not below
			// D.
			if (E < D) {
				Message msg = new Message();
				msg.what = 3;
				Bundle bundle = new Bundle();
				bundle.putLong("id", messageId);
				bundle.putInt("percentage", (int) (100L * E / D));
				msg.setData(bundle);
				handler.sendMessage(msg);
			}

			downloader.start(new FileDownloadListener() {
				@Override
	            public final void onStateChanged(int state, String info, Exception ex) {
	            	if (state == -100) {
	            		//success
	                	File tmpf = new File(tmpPath);
	                	// Removing the last four characters drops the _tmp suffix and leaves
	                	// localName.
	                	tmpf.renameTo(new File(tmpPath.substring(0, tmpPath.length() - 4)));
	            		Message msg = new Message();
	                    ContentValues values = new ContentValues();
	                    DownloadManager2.setSubject(values, messageId, fileName);
	                    int updateCount = context.getContentResolver().update(SmsHelper.getSmsUri(messageId), values, null, null);
	                    // Message 12 and the item-changed broadcast go out only if the subject
	                    // update changed a row.
	                    if (updateCount > 0) {
	                		msg.what = 12;
	            			Bundle bundle = new Bundle();
	            			bundle.putLong("id", messageId);
	            			msg.setData(bundle);
	            			handler.sendMessage(msg);

	                        // notify the UI
	                        Intent intent = new Intent("action_attachment_message_item_changed");
	                        intent.putExtra("msg_id", messageId);
	                        context.sendBroadcast(intent);
	                    }
	                	
	                	// The error report joins network type, URL, total, the milliseconds
	                	// elapsed since the start and the callback info with | separators. It is
	                	// sent only when the callback carries an exception.
	                	long B22 = System.currentTimeMillis();
	                	long time = B22 - B2;
	                    if (ex != null) {
	                        AttachmentHelper.reportTransferError(AppContext.getInstance(), "file_download_event",
	                                statkeyForFiledownload + "|" + time + "|" + info,
	                                "attachment_state_client_exception",
	                                ex);
	                    }
	                } else if (state == -200) {
	                	//fail
	                	Message msg = new Message();
	                    ContentValues values = new ContentValues();
	                    // Failure marks the subject -fail and, if a row changed, sends message 13.
	                    DownloadManager2.setSubject(values, messageId, fileName + "-fail");
	                    int updateCount = context.getContentResolver().update(SmsHelper.getSmsUri(messageId), values, null, null);
	                    if (updateCount > 0) {
	                		msg.what = 13;
	            			Bundle bundle = new Bundle();
	            			bundle.putLong("id", messageId);
	            			msg.setData(bundle);
	            			handler.sendMessage(msg);
	                    }
	                	long B22 = System.currentTimeMillis();
	                	long time = B22 - B2;
	                    if (ex != null) {
	                        AttachmentHelper.reportTransferError(AppContext.getInstance(), "file_download_event",
	                                statkeyForFiledownload + "|" + time + "|" + info,
	                                "attachment_state_client_exception",
	                                ex);
	                    }
	                } else if (state == -300) {
	                	//pause
	                    ContentValues values = new ContentValues();
	                    // Pause only updates the subject; no handler message is sent.
	                    DownloadManager2.setSubject(values, messageId, fileName + "-pause");
	                    context.getContentResolver().update(SmsHelper.getSmsUri(messageId), values, null, null);

	                	long B22 = System.currentTimeMillis();
	                	long time = B22 - B2;
	                    if (ex != null) {
	                        AttachmentHelper.reportTransferError(AppContext.getInstance(), "file_download_event",
	                                statkeyForFiledownload + "|" + time + "|" + info,
	                                "attachment_state_client_exception",
	                                ex);
	                    }
	                } else{
	                	//progress
	                	Message msg = new Message();
	                	msg.what = 3;
	        			Bundle bundle = new Bundle();
	        			bundle.putLong("id", messageId);
	        			// Percentage of the total; for example, state 400 with D 1600 gives 25.
	        			bundle.putInt("percentage", (int) (100L * state / D));
	        			msg.setData(bundle);
	        			handler.sendMessage(msg);
	                }
	            }
	        });
		} catch (Exception e) {
			// Any exception before or during start marks the message as failed; no handler message
			// is sent here.
			e.printStackTrace();
			ContentValues values = new ContentValues();
			DownloadManager2.setSubject(values, messageId, fileName + "-fail");
			context.getContentResolver().update(SmsHelper.getSmsUri(messageId), values, null, null);
		}
    }
    
    /**
     * Same flow as startDownload, but for videos. The temporary file lives in the video directory,
     * no total size is passed, and start, success and failure are also logged as events. Success
     * and failure update only the subject; only progress messages reach the handler.
     */
    private void startVideoDownload(String downloadUrl, final String fileName, final long messageId) {
        final String tmp = fileName + "_tmp";
        try {
        	ContentValues subjectValues = new ContentValues();
	        DownloadManager2.setSubject(subjectValues, messageId, fileName + "-downloading");
	        context.getContentResolver().update(SmsHelper.getSmsUri(messageId), subjectValues, null, null);
	        File f = new File(AttachmentPaths.videoDir, tmp);
	        FileDownloader downloader = new FileDownloader(AppContext.getInstance(), downloadUrl, f, 3);
	        synchronized (tasks) {
	    		for (DownloadTask t : tasks) {
	                if (t.getId() == messageId) {
	                	t.setDownloader(downloader);
	                	break;
	                }
	            }	
	    	}
	    	final int D = downloader.getTotalSize();
	    	int E = downloader.getDownloadedSize();

			if (E < D) {
				Message msg = new Message();
				msg.what = 3;
				Bundle bundle = new Bundle();
				bundle.putLong("id", messageId);
				bundle.putInt("percentage", (int) (100L * E / D));
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
			
			EventLogger.logEvent(context.getApplicationContext(), "video_record_download_video_start", null);

	        downloader.start(new FileDownloadListener() {
				@Override
	            public final void onStateChanged(int state, String info, Exception ex) {
	            	if (state == -100) {
						//success
						File tmpf = new File(AttachmentPaths.videoDir, tmp);
						// Success renames the temporary file to its final name within the same
						// directory.
						tmpf.renameTo(new File(AttachmentPaths.videoDir, fileName));
						Message msg = new Message();
	                    ContentValues values = new ContentValues();
	                    DownloadManager2.setSubject(values, messageId, fileName);

						context.getContentResolver().update(SmsHelper.getSmsUri(messageId), values, null, null);
						EventLogger.logEvent(context.getApplicationContext(), "video_record_download_video_success", null);
					} else if (state == -200) {
						//fail
						ContentValues values = new ContentValues();
						DownloadManager2.setSubject(values, messageId, fileName + "-fail");

						context.getContentResolver().update(SmsHelper.getSmsUri(messageId), values, null, null);
						EventLogger.logEvent(context.getApplicationContext(), "video_record_download_video_fail", null);
					} else if(state == -300) {
						//pause
						ContentValues values = new ContentValues();
						DownloadManager2.setSubject(values, messageId, fileName + "-pause");

						context.getContentResolver().update(SmsHelper.getSmsUri(messageId), values, null, null);
					} else{
	                	//progress
	                	Message msg = new Message();
	                	msg.what = 3;
	        			Bundle bundle = new Bundle();
	        			bundle.putLong("id", messageId);
	        			bundle.putInt("percentage", (int) (100L * state / D));
	        			msg.setData(bundle);
	        			handler.sendMessage(msg);
	                }
	            }
	        });
        } catch (Exception e) {
        	e.printStackTrace();
        	ContentValues values = new ContentValues();
        	DownloadManager2.setSubject(values, messageId, fileName + "-fail");
        	context.getContentResolver().update(SmsHelper.getSmsUri(messageId), values, null, null);
        	EventLogger.logEvent(context.getApplicationContext(), "video_record_download_video_fail", null);
        }
    }
    
	/**
	 * Stores in the subject column whatever MessageExtension.loadSubject derives from the message
	 * id and the subject text that carries the state.
	 */
	private static void setSubject(ContentValues values, long id, String subject) {
		values.put("subject", MessageExtension.loadSubject(context, id, subject));
	}
    
    /**
     * Fetches the URL with a token appended, buffers the whole body in memory, then writes it to
     * location/fileName in one go. Progress goes out after each chunk of up to 1024 bytes, as
     * handler messages whose bundle holds filename and progress, with what left at its default. A
     * progress of 200 means finished and 300 means every retry failed.
     */
    private void downloadToFile(String downloadUrl, String fileName, String location) throws Exception {
    	String statkey = NetworkUtils.getNetworkType() + "|" + downloadUrl;
    	long B2 = System.currentTimeMillis();
    			
        HttpURLConnection urlConnection = null;
        BufferedInputStream bis = null;
        ByteArrayOutputStream baos = null;
        FileOutputStream fos = null;
        try {
        	String finalThumbnail = AttachmentHelper.appendTokenToUrl(downloadUrl);
        	URL u = new URL(finalThumbnail);
        	urlConnection = (HttpURLConnection) u.openConnection();
        	urlConnection.addRequestProperty("User-Agent-YN", UserAgentUtils.getUserAgent());
        	urlConnection.setConnectTimeout(30 * 1000);
        	urlConnection.setReadTimeout(30 * 1000);
            int fileSize = urlConnection.getContentLength();
            InputStream in = urlConnection.getInputStream();
            bis = new BufferedInputStream(in);
            baos = new ByteArrayOutputStream();
            byte[] file = new byte[1024];
            int bufLength = 0;
            int current = 0;
            while ((bufLength = bis.read(file)) > 0) {
            	baos.write(file, 0, bufLength);
            	current += bufLength;
            	// The percentage comes from the Content-Length. It is 0 when the length is unknown
            	// and capped at 100; for example, 512 of 2048 bytes gives 25.
            	int percentage = fileSize > 0 ? (int) (100L * current / fileSize) : 0;
            	percentage = percentage > 100 ? 100 : percentage;
            	if (handler != null) {
            		Message msg = handler.obtainMessage();
            		Bundle bundle = new Bundle();
            		bundle.putString("filename", fileName);
            		bundle.putInt("progress", percentage);
            		msg.setData(bundle);
            		msg.sendToTarget(); // 发送消息
            	}
			}
            byte[] data = baos.toByteArray();
            // The directory and file are created only after the body has been read in full, so a
            // failure while reading leaves no file behind.
            File dir = new File(location);
            if (!dir.exists())
            	dir.mkdirs();
            File tmp = new File(location, fileName);
            fos = new FileOutputStream(tmp);
            fos.write(data);
            //200
            if (handler != null) {
            	Message msg = handler.obtainMessage();
            	Bundle bundle = new Bundle();
            	bundle.putString("filename", fileName);
            	bundle.putInt("progress", 200);// 200 finish
            	msg.setData(bundle);
            	msg.sendToTarget(); // 发送消息
            }

        } catch (IOException e1) {
            // On an I/O failure, up to two retries follow, one second apart. With retryCount at 0,
            // the first failure retries as 1 and the second as 2; the third failure sends progress
            // 300 instead of rethrowing. Resources are closed before the recursive call so each
            // attempt opens fresh ones.
            try {
                if (retryCount < 2) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    retryCount++;
                    
                    if (urlConnection != null) {
                    	urlConnection.disconnect();
                    }
                    try {
                    	if (bis != null)
                    		bis.close();
					} catch (IOException e) {
						e1.printStackTrace();
					}
                    try {
                    	if (baos != null)
                    		baos.close();
					} catch (IOException e) {
						e1.printStackTrace();
					}
                    try {
                    	if (fos != null)
                    		fos.close();
					} catch (IOException e) {
						e1.printStackTrace();
					}
                    
                    downloadToFile(downloadUrl, fileName, location);
                }else {
                	//300 fail
                	if (handler != null) {
                		Message msg = handler.obtainMessage();
                		Bundle bundle = new Bundle();
                		bundle.putString("filename", fileName);
                		bundle.putInt("progress", 300);
                		msg.setData(bundle);
                		msg.sendToTarget(); // 发送消息
                	}
                }
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
				try {
					if (bis != null)
						bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					if (baos != null)
						baos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					if (fos != null)
						fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
        } catch (Exception e) {
        	
        	// Any other exception takes the same retry path and uses the same counter.
        	e.printStackTrace();
        	try {
                if (retryCount < 2) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    retryCount++;
                    
                    if (urlConnection != null) {
                    	urlConnection.disconnect();
                    }
                    try {
                    	if (bis != null)
                    		bis.close();
					} catch (IOException e2) {
						e.printStackTrace();
					}
                    try {
                    	if (baos != null)
                    		baos.close();
					} catch (IOException e2) {
						e.printStackTrace();
					}
                    try {
                    	if (fos != null)
                    		fos.close();
					} catch (IOException e2) {
						e.printStackTrace();
					}
                    
                    downloadToFile(downloadUrl, fileName, location);
                }else {
                	//300 fail
                	if (handler != null) {
                		Message msg = handler.obtainMessage();
                		Bundle bundle = new Bundle();
                		bundle.putString("filename", fileName);
                		bundle.putInt("progress", 300);
                		msg.setData(bundle);
                		msg.sendToTarget(); // 发送消息
                	}
                }
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
				try {
					if (bis != null)
						bis.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				try {
					if (baos != null)
						baos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				try {
					if (fos != null)
						fos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}finally {
			// Releases the connection and streams whichever path was taken; the catch branches'
			// own finally blocks have already closed them as well.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			try {
				if (bis != null)
					bis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (baos != null)
					baos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    }
}
