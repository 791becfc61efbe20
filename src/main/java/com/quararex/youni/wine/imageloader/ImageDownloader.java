/*
 * Fetches an image over HTTP and decodes it. The HTTP stack depends on the API level: below
 * GINGERBREAD it is downloadWithHttpClient, otherwise downloadWithUrlConnection. Both request
 * HttpUtils.serverUrl(url) with 20-second timeouts, and both return null on a non-200 status or on
 * an error. With external storage mounted, the body is streamed to a temp file while progress is
 * reported to ProgressTracker under the original url. That file is then decoded by
 * ScaledBitmapDecoder and, if decoding succeeds, renamed to ImageFiles.toFile(url) as the disk
 * cache. Without storage, the body is decoded straight from the stream through
 * SkipSafeInputStream.
 */
package com.quararex.youni.wine.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import android.a.a.a_2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import com.quararex.youni.http.HttpUtils;

public final class ImageDownloader {
	/**
	 * The caller's url is used both as the progress key and as the cache key, while the address
	 * actually requested is derived from it inside each path.
	 */
	public static Bitmap downloadBitmap(String url) {		
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            return downloadWithHttpClient(url);
        } else {
            return downloadWithUrlConnection(url);
        }
    }
	
	
    private static Bitmap downloadWithHttpClient(String url) {
        final HttpClient client =
        		(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) ? new DefaultHttpClient() :
        		a_2.a("Android");
        final HttpGet get = new HttpGet(HttpUtils.serverUrl(url));


        // The values are in milliseconds and are set through raw parameter names, so they apply to
        // whichever client was chosen above.
        client.getParams().setParameter("http.connection.timeout", 20000);
        client.getParams().setParameter("http.socket.timeout", 20000);
        
        try {
            HttpResponse response = client.execute(get);
            // Any status other than 200 returns null before the body is read.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return null;
            }
        
            final HttpEntity entity = response.getEntity();
            long contentLen = entity.getContentLength();
            if (entity != null) {
                InputStream inputStream = null;
                File temp = null;
                FileOutputStream fileOutput = null;
                try {
                	inputStream = entity.getContent();
                	if (ImageFiles.isExternalStorageMounted()) {
                		temp = ImageFiles.newTempFile();
						if (temp != null) {
							fileOutput = new FileOutputStream(temp);
							BufferedInputStream bufferedStream = new BufferedInputStream(inputStream, 8 * 1024);
							BufferedOutputStream bufferedOutput = new BufferedOutputStream(fileOutput, 8 * 1024);
							byte[] buffer = new byte[8 * 1024];
							int total = 0;
							int readBytes = 0;
							while((readBytes = bufferedStream.read(buffer)) > 0) {
								bufferedOutput.write(buffer, 0, readBytes);
								total += readBytes;
								// Progress is the bytes read so far divided by the declared
								// length; for example, 8192 bytes of 40000 records 0.2048 under
								// the url key.
								ProgressTracker.getInstance().setProgress(url, 1f * total / contentLen);
							}
							bufferedOutput.flush();
							fileOutput.close();
							inputStream.close();
							// The file is fully written and closed before decoding, so the decoder
							// reads a complete image from disk.
							Bitmap bitmap = ScaledBitmapDecoder.decodeSampled(temp.getAbsolutePath());
							if (bitmap != null) {
								// Only a decodable image is moved into the cache. If the rename
								// succeeds, the temp path no longer exists, so the delete in the
								// finally block only removes a temp file that was not cached.
								temp.renameTo(ImageFiles.toFile(url));
							}
							return bitmap;
						}
						return null;
                	}
					// Without mounted storage, nothing is cached and no progress is recorded.
					final Bitmap bitmap = BitmapFactory.decodeStream(new SkipSafeInputStream(inputStream));
					return bitmap;
                } finally {
                	if (fileOutput != null) {
                		fileOutput.close();
                	}
                	if (temp != null) {
                		temp.delete();
                	}
                    // Consuming the entity lets the connection be released even when decoding
                    // returned early or threw.
                    entity.consumeContent();
                }
            }
        } catch (IOException e) {
            // Aborting drops the request's connection; every caught failure ends in the null
            // return below.
            get.abort();
        } catch (IllegalStateException e) {
            get.abort();
        } catch (Exception e) {
            get.abort();
        } finally {
            if (client instanceof a_2) {
                ((a_2)client).a();
            }
        }
        
        return null;
    }

    private static Bitmap downloadWithUrlConnection(String url) {
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(HttpUtils.serverUrl(url)).openConnection();
            urlConnection.setConnectTimeout(20000);
            urlConnection.setReadTimeout(20000);
            // getResponseCode sends the request; a non-200 answer disconnects and returns before
            // any stream is opened.
            if (urlConnection.getResponseCode() != HttpStatus.SC_OK) {
            	urlConnection.disconnect();
            	return null;
            }
            
            File temp = null;
            InputStream inputStream = null;
            FileOutputStream fileOutput = null;      	
            try {
            	inputStream = urlConnection.getInputStream();
            	long contentLen = urlConnection.getContentLength();
                if (ImageFiles.isExternalStorageMounted()) {
                    temp = ImageFiles.newTempFile();
					if (temp != null) {
						fileOutput = new FileOutputStream(temp);
						BufferedInputStream bufferedStream = new BufferedInputStream(inputStream, 8 * 1024);
						BufferedOutputStream bufferedOutput = new BufferedOutputStream(fileOutput, 8 * 1024);
						byte[] buffer = new byte[8 * 1024];
						int total = 0;
						int readBytes = 0;
						while((readBytes = bufferedStream.read(buffer)) > 0) {
							bufferedOutput.write(buffer, 0, readBytes);
							total += readBytes;
							ProgressTracker.getInstance().setProgress(url, 1f * total / contentLen);
						}
						bufferedOutput.flush();
						fileOutput.close();
						// Nulling the closed streams keeps the finally block from closing them a
						// second time.
						fileOutput = null;
						inputStream.close();
						inputStream = null;
						
						Bitmap bitmap = ScaledBitmapDecoder.decodeSampled(temp.getAbsolutePath());
						if (bitmap != null) {
							temp.renameTo(ImageFiles.toFile(url));
						}
						return bitmap;
					}
					return null;
                }
                return BitmapFactory.decodeStream(new SkipSafeInputStream(inputStream));
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (fileOutput != null) {
                	fileOutput.close();
                }
                if (temp != null) {
                	temp.delete();
                }
            }
        } catch (final MalformedURLException e) {
            // Only malformed URLs and I/O failures are printed and turned into null; other runtime
            // exceptions reach the caller.
            e.printStackTrace();
        } catch (final IOException e) {
            e.printStackTrace();
        }
        
        return null;
    }

    /**
     * Input stream whose skip() keeps skipping until the requested count
     * is reached or the end of the stream is hit.
     */
    final static class SkipSafeInputStream extends FilterInputStream {

        public SkipSafeInputStream(InputStream inputStream) {
            super(inputStream);
        }

        @Override
        public final long skip(final long n) throws IOException {
            // Counts the bytes skipped. When the wrapped stream skips nothing, one byte is read to
            // tell a stall from end of stream, and only a -1 read stops early. For example, with
            // n=10, skips of 4, then 0 with a successful read, then 5 return 10.
            long m = 0L;
            while (m < n) {
                long _m = in.skip(n - m);
                if (_m == 0L) {
                    if (read() < 0) {
                        break;
                    }
                    _m = 1L;
                }
                m += _m;
            }
            return m;
        }
    }	
}
