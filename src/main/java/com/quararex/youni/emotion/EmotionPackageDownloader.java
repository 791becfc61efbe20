/*
 * Runs one background thread that downloads emotion packages one at a time from a queue of
 * temporary ".etmp" files. enqueue and cancel change the queue under queueLock and wake the
 * worker. run first re-queues ".etmp" files left in the download directory, then repeatedly waits
 * for work, takes the head of the queue and calls download. download reads the package id from the
 * file name, resumes the transfer with a Range request and appends the bytes. On success it
 * renames the file to ".sep"; on failure or cancel it renames it to ".etmp.p". Either way it
 * records a status and sends a broadcast.
 */
package com.quararex.youni.emotion;

import android.content.Intent;
import android.net.Proxy;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.quararex.youni.AppContext;
import com.quararex.youni.http.HttpUtils;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.main.AppContextHolder;
import com.quararex.youni.security.SecurityManager;
import com.quararex.youni.services.MessageNotifier;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.CryptoUtils;
import com.quararex.youni.utils.UserAgentUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

/**
 * 单线程模型队列任务，用来程下载表情包
 */
public final class EmotionPackageDownloader extends Thread {

    private MessageNotifier service;
    private boolean stopped = false;
    private boolean paused = false;
    /**
     * Set by cancel on the caller's thread and read by the worker inside the read loop without the
     * lock, hence volatile; run resets it to false for each new file.
     */
    private volatile boolean cancelled = false;
    /**
     * Guards queue and is the monitor that waitForWork waits on and enqueue and cancel notify.
     */
    private final Object queueLock = new Object();
    
    private ArrayList<File> queue;
    /**
     * The file now being downloaded, or null between downloads; cancel compares against it from
     * another thread.
     */
    private volatile File currentFile;

    public EmotionPackageDownloader(MessageNotifier service) {
        super("EmotionPackageDownloadQueueThread");
        queue = new ArrayList<File>();
        this.service = service;
    }

    /**
     * Appends without a duplicate check, so a file enqueued twice appears twice in the queue, and
     * wakes the worker if it is blocked in waitForWork.
     */
    public final void enqueue(File downloadFile) {
        synchronized (queueLock) {
            queue.add(downloadFile);
            queueLock.notify();
        }
    }

    /**
     * Returns true only when the file was still waiting: its first queue entry is removed and the
     * file renamed to ".etmp.p". If it is the file in progress, only the cancelled flag is raised
     * and false is returned; download then sees the flag and does the renaming itself.
     */
    public final boolean cancel(File f) {
        boolean success = false;
        synchronized (queueLock) {
            if (queue.contains(f)) {
                success = true;
                queue.remove(f);
                queueLock.notify();
            } 
            else {
                if (f.equals(currentFile)) {
                    cancelled = true;
                }
                queueLock.notify();
            }
            
            if (success) {
                f.renameTo(new File(f.getAbsolutePath().replace(".etmp", ".etmp.p"))); 
            }
        }
        return success;
    }

    /**
     * Both waits are loops, so a wake-up from cancel while the queue is still empty blocks again.
     * Returns once the queue held at least one entry while the lock was held.
     */
    private void waitForWork() throws InterruptedException {
        synchronized (queueLock) {
            while (paused && !stopped) {
                queueLock.wait();
            }
            while (queue.isEmpty()) {
                queueLock.wait();
            }
        }
    }

    @Override
    public final void run() {        
        // Background priority keeps downloads from competing with the UI thread.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        //获取上次未下完的任务
        File[] files = new File(EmotionCache.downloadDir).listFiles();
        // listFiles gives null when the directory is missing or unreadable. Only ".etmp" names are
        // resumed; ".etmp.p" files, left by failed or cancelled downloads, are skipped.
        if (files != null) {
            for (File f : files) {
                if (f.getName().endsWith(".etmp")) {
                	synchronized (queueLock) {
                		queue.add(f);
                	}
                }
            }
        }
        try {
            // The loop ends when the thread is interrupted while waiting or when an exception
            // escapes download; either way the worker stops for good.
            while (!stopped) {
                waitForWork();

                File f = null;
                // Taking the head and setting currentFile in one locked step means a concurrent
                // cancel either finds the file still queued or matches it as current.
                synchronized (queueLock) {
                    f = queue.get(0);
                    queue.remove(0);
                    currentFile = f;
                    cancelled = false;
                }
                download(f);
                currentFile = null;
            }
        } 
        catch (InterruptedException e) {
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * @param tmpFile 
     *            文件是以指定包名来命名的临时文件，下载完后将此文件重命名，添加.sep后缀
     */
    private void download(File tmpFile) {
        FileOutputStream fos = null;
        BufferedInputStream bis = null;        
        BufferedOutputStream bos = null;        
        
        String desFileName = null;
        String pkgId = null;
        {
        	// Example: "abc_123.etmp" gives name "abc_123", p = 3, pkgId "123" and desFileName
        	// "abc". "abc.etmp" has no underscore, so p = -1 and pkgId stays null.
        	String name = tmpFile.getName().replace(".etmp", "");
        	int p = name.lastIndexOf("_");
        	if (p >= 0 && p < name.length()) {
        		pkgId = name.substring(p + 1);
        		desFileName = name.substring(0, p);
        	}
        }

        // A null or empty id, as in "abc_.etmp", sends the file straight to the failed ".etmp.p"
        // name.
        if (TextUtils.isEmpty(pkgId)) { // 说明之前的下载不合乎规格，重命名
        	tmpFile.renameTo(new File(tmpFile.getAbsolutePath().replace(".etmp", ".etmp.p"))); 
        	EmotionCache.saveEmotionStatus(pkgId, 2);
            sendUpdateBroadcast(null);
        }
        else {
        	// Null when there is no account; the append then adds "null", but the check below
        	// sends that case to failure before the URL is used.
        	String accountParam = buildAccountParam();
        	StringBuffer urlBuffer = new StringBuffer();
        	urlBuffer.append("http://emotion.example/emo/download").append("?");
        	urlBuffer.append(accountParam);
            String phoneNumber = AccountUtils.getSelfPhoneNumber();
            String token = SecurityManager.getStoredToken();
            if (TextUtils.isEmpty(accountParam) || TextUtils.isEmpty(phoneNumber)) {
            	tmpFile.renameTo(new File(tmpFile.getAbsolutePath().replace(".etmp", ".etmp.p"))); 	
                EmotionCache.saveEmotionStatus(pkgId, 2);
                sendUpdateBroadcast(null);
            }
            else {
            	if (TextUtils.isEmpty(token)) {
            		token = "placeholder_token";
            	}
            	// These settings, and the proxy properties below, are JVM-wide system properties,
            	// so they also affect other connections in the process.
            	System.setProperty("http.keepAlive", "false");
            	
            	try {
            		URL url = new URL(HttpUtils.serverUrl(urlBuffer.toString()));

            		WifiManager wifiManager = (WifiManager) AppContext.getInstance()
                            .getSystemService(android.content.Context.WIFI_SERVICE);
                    String proxyHost = Proxy.getDefaultHost();
                    // A proxy is used only when Wi-Fi is off and the system reports a non-empty
                    // default host. Otherwise the properties are removed so that a proxy set on an
                    // earlier download does not carry over.
                    boolean currentAPNIsCMWAP = !wifiManager.isWifiEnabled() && proxyHost != null
                            && !"".equals(proxyHost);
                    
                    if (currentAPNIsCMWAP) {
                        Properties prop = System.getProperties();
                        prop.setProperty("http.proxyHost", Proxy.getDefaultHost());
                        prop.setProperty("http.proxyPort", String.valueOf(Proxy.getDefaultPort()));
                    } 
                    else {
                        Properties prop = System.getProperties();
                        prop.remove("http.proxyHost");
                        prop.remove("http.proxyPort");
                    }
                    
            		HttpURLConnection httpConnection = (HttpURLConnection)url.openConnection();
            		
            		// 设置属性  
            		httpConnection.setDoInput(true);
                    httpConnection.setUseCaches(false);
            		httpConnection.setRequestMethod("POST");
            		httpConnection.addRequestProperty("User-Agent-YN", UserAgentUtils.getUserAgent());  
            		httpConnection.setDoOutput(true);
            		httpConnection.setConnectTimeout(20000);
            		httpConnection.setReadTimeout(20000);
            		// Static setter, so it changes the redirect default for every
            		// HttpURLConnection in the process.
            		HttpURLConnection.setFollowRedirects(true);
            		httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            		
            		// 传参数  
            		StringBuffer requestBodyBuffer = new StringBuffer();
            		// Values are appended without URL encoding.
            		requestBodyBuffer.append("phone").append("=").append(phoneNumber);
            		requestBodyBuffer.append("&").append("v").append("=").append("1.0.0");
            		requestBodyBuffer.append("&").append("token").append("=").append(token);
            		requestBodyBuffer.append("&").append("pkgId").append("=").append(pkgId);
            		// Encoded first so that Content-Length counts bytes, not characters.
            		byte[] requestBody = requestBodyBuffer.toString().getBytes("utf-8");

            		// The Range header resumes from the current file length; with 2048 bytes
            		// already on disk it reads "bytes=2048-", and a new file asks for "bytes=0-".
            		httpConnection.setRequestProperty("Content-Length", String.valueOf(requestBody.length));
            		// 断点续传，从已下载的长度开始
            		httpConnection.setRequestProperty("Range", "bytes=" + tmpFile.length() + "-");
            		// Writing the body sends the request; getResponseCode below then waits for the
            		// reply.
            		bos = new BufferedOutputStream(httpConnection.getOutputStream());  
            		bos.write(requestBody);
            		bos.flush();
            		
            		// Only 206 Partial Content is accepted; any other code, including a full 200
            		// reply, is treated as failure.
            		if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                        bis = new BufferedInputStream(httpConnection.getInputStream());
                        // Append mode keeps the bytes from earlier partial runs in front of the
                        // new ones.
                        fos = new FileOutputStream(tmpFile, true);
                        byte buf[] = new byte[1024];
                        int count = 0;
                        int current = 0;

                        while ((count = bis.read(buf)) > 0) {
            				// The flag is checked after each read, so the bytes of that last
            				// buffer are dropped.
            				if (cancelled) {
            					break;
            				}
            				
            				fos.write(buf, 0, count);
            				
            				current++;
            				// After every 101 reads of up to 1024 bytes, the data is flushed so
            				// the size on disk is current, then a UI refresh is broadcast.
            				if (current > 100) {
                    			fos.flush();
            					AppContext.getInstance().sendBroadcast(new Intent("com.quararex.youni.REFRESH_UI"));
            					current = 0;
            				}
            			}
            			fos.flush();	

                    	if (!cancelled) {
                    		// For "abc_123.etmp" this is "abc.sep" in the download directory; any
                    		// existing file there is replaced.
                    		File desFile = new File(EmotionCache.downloadDir + File.separator + desFileName + ".sep");
                            if (desFile.exists()) {
                                //Remove the old package file first.
                            	desFile.delete();
                            }
                            tmpFile.renameTo(desFile);
                            // Status 1 is written only on this completed path; every failure path
                            // writes 2.
                            EmotionCache.saveEmotionStatus(pkgId, 1);
                            sendUpdateBroadcast(desFile.getAbsolutePath());
                    	}
                    	else {
                    		// 下载文件未下完，重命名
                    		tmpFile.renameTo(new File(tmpFile.getAbsolutePath().replace(".etmp", ".etmp.p"))); 
                    		// A cancelled file keeps its partial bytes under ".etmp.p" and gets
                    		// only a UI refresh, not a status change.
                    		AppContext.getInstance().sendBroadcast(new Intent("com.quararex.youni.REFRESH_UI"));
                    	}
            		}
            		else {
            			tmpFile.renameTo(new File(tmpFile.getAbsolutePath().replace(".etmp", ".etmp.p"))); 
            			EmotionCache.saveEmotionStatus(pkgId, 2);
            			sendUpdateBroadcast(null);
            		}
            	} 
        		catch (Exception e) {
        			e.printStackTrace();        			
        			// Any exception, including timeouts after 20 seconds, ends in the same failed
        			// state as a bad response.
        			tmpFile.renameTo(new File(tmpFile.getAbsolutePath().replace(".etmp", ".etmp.p"))); 
        			EmotionCache.saveEmotionStatus(pkgId, 2);
        			sendUpdateBroadcast(null);
        		}
        		finally {
        			// 关闭流
        			if (bis != null) {
        				try {
        					bis.close();
        				} 
        				catch (Exception ioe2) {
        					ioe2.printStackTrace();
        				}
        			}
        			
        			if (bos != null) {
        				try {
        					bos.close();
        				} 
        				catch (IOException ioe2) {
        					ioe2.printStackTrace();
        				}
        			}
        			
        			if (fos != null) {
        				try {
        					fos.close();
        				} 
        				catch (IOException ioe2) {
        					ioe2.printStackTrace();
        				}
        			}
        		}
            }
        }
    }

    /**
     * Returns null when there is no numeric account or UTF-8 encoding fails; download treats null
     * as failure.
     */
    private static String buildAccountParam() {
        String param = null;
        String numAccount = AccountUtils.getNumAccount();
        if (!TextUtils.isEmpty(numAccount)) {
            try {
                param = "numAccount=" + CryptoUtils.encode(CryptoUtils.encrypt(
                        AppInfo.getAppLabel(AppContext.getInstance()), numAccount.getBytes("utf-8")));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return param;
    }
    
    /**
     * With a path, the package file is parsed and registered, and the broadcast carries it as an
     * extra. If parsing returns null, nothing is broadcast. A null path sends the broadcast
     * without an extra.
     */
    private static void sendUpdateBroadcast(String absolutePath) {
        //发广播给主界面，更新表情包状态
        if (absolutePath != null) {
            File unzipFile = new File(absolutePath);
            EmotionPackage pkg = EmotionCache.parseEmotion(unzipFile);
            if (pkg != null) {
    			EmotionCache.registerPkgFiles(unzipFile);
    	        Intent intent = new Intent("com.quararex.youni.UPDATE_EMOTION_PACKAGE_INFO");
                intent.putExtra("extra_emotion_package_info", pkg);
                AppContextHolder.getContext().sendBroadcast(intent);
            }
        }
        else {
            Intent intent = new Intent("com.quararex.youni.UPDATE_EMOTION_PACKAGE_INFO");
            AppContextHolder.getContext().sendBroadcast(intent);
        }
    }
}
