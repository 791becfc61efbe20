/*
 * Builds a multipart/form-data upload body from text parameters and files, and works out its byte
 * length for a Content-Length header. A caller runs buildBody first to turn the params map into
 * bodyText. It then calls getContentLength, which counts the same pieces that writeTo later emits:
 * the text parts, each file's part header, its bytes and a trailing CRLF pair, then the closing
 * boundary and CRLF. FilePart supplies the per-file header, so the two methods agree only while
 * they add the same strings in the same order.
 */
package com.quararex.youni.http;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class MultipartRequest extends BaseRequest {
    
    /**
     * Progress step of 10240 bytes used by the running byte counter in writeTo.
     */
    private static int BUFFER_SIZE = 10 * 1024;
    
    /**
     * Encoded text parts, set by buildBody; while it is still null, both getContentLength and
     * writeTo skip it.
     */
    private String bodyText;
    
    /**
     * Last total computed by getContentLength.
     */
    private long contentLength;
    
    private List<FilePart> files;
    
    private Map<String, String> params;
    
    public MultipartRequest() {
        // Every part header and the closing line below repeat this same boundary token, so
        // changing it means changing each literal in this class.
        contentType = "multipart/form-data; boundary=U3tY3oc19Lcq6TyEY2WtEsVeNK1TbOnYpN";
        files = new ArrayList<FilePart>();
        params = new HashMap<String, String>();
    }
    
    public final long getContentLength() {
        // Lengths are summed in UTF-8 bytes rather than chars, because that is what writeTo sends;
        // if a step fails part way, the partial sum is returned.
        long length = 0;
        
        try {
            if (!TextUtils.isEmpty(bodyText)) {
                length = length + bodyText.getBytes("utf-8").length;
            }
            
            for (int x = 0; x < files.size(); x++) {
                FilePart part = files.get(x);
                
                length = length + part.getHeader().getBytes("utf-8").length;
                // File.length() is read now, so the header matches the body only if the file keeps
                // this size until writeTo streams it.
                length = length + part.file.length();
                
                length = length + "\r\n\r\n".getBytes("utf-8").length;
            }
            
            // Closing delimiter: the boundary with two extra dashes, followed by the CRLF added
            // below.
            length = length + "--U3tY3oc19Lcq6TyEY2WtEsVeNK1TbOnYpN--".getBytes("utf-8").length;
            
            length = length + "\r\n".getBytes("utf-8").length;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        contentLength = length;
        
        return length;
    }
    
    public final void buildBody() {
        // For params {a=1} this yields the boundary line, CRLF, Content-Disposition: form-data;
        // name="a", two CRLFs, then 1 and CRLF; with several keys, parts come out in HashMap
        // iteration order, which is unspecified.
        if (params != null) {
            String newline = "\r\n";
            StringBuilder sb = new StringBuilder();
            for (String key : params.keySet()) {
                String value = params.get(key);
                sb.append("--U3tY3oc19Lcq6TyEY2WtEsVeNK1TbOnYpN");
                sb.append(newline);
                sb.append("Content-Disposition: form-data; " + "name=\"" + key
                        + "\"");
                sb.append(newline);
                sb.append(newline);
                sb.append(value);
                sb.append(newline);
            }
            bodyText = sb.toString();
        }
    }
    
    public final void writeTo(OutputStream out) {
        BufferedOutputStream bos = new BufferedOutputStream(out);
        
        StringBuilder buf = new StringBuilder();
        
        try {
            int count = 0;
            
            if (!TextUtils.isEmpty(bodyText)) {
                bos.write(bodyText.getBytes("utf-8"));
                buf.append(bodyText);
                
                count = count + bodyText.getBytes("utf-8").length;
                // a full progress step restarts the counter
                if ((this.callback != null)
                        && ((count / BUFFER_SIZE) == 1)) {
                    count = 0;
                }
            }
            
            // Each file's stream is closed in finally. A missing file rethrows
            // FileNotFoundException, which the outer catch wraps in a RuntimeException; any other
            // error on one file is printed and the loop moves on to the next file.
            for (int x = 0; x < files.size(); x++) {
                BufferedInputStream bis = null;
                
                try {
                    FilePart part = files.get(x);
                    
                    bos.write(part.getHeader().getBytes("utf-8"));
                    buf.append(part.getHeader());
                    
                    count = count + part.getHeader().getBytes("utf-8").length;
                    if ((this.callback != null)
                            && ((count / BUFFER_SIZE) == 1)) {
                        count = 0;
                    }
                    
                    bis = new BufferedInputStream(new FileInputStream(part.file));
                    
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = bis.read(buffer)) != -1) {
                        bos.write(buffer, 0, len);
                        
                        count = count + len;
                        if ((this.callback != null)
                                && ((count / BUFFER_SIZE) == 1)) {
                            count = 0;
                        }
                    }
                    
                    // Ends the file's data with the same CRLF pair that getContentLength counts
                    // for each file.
                    bos.write("\r\n\r\n".getBytes("utf-8"));
                } catch (FileNotFoundException ex) {
                    throw ex;
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (bis != null) {
                        try {
                            bis.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
            
            bos.write("--U3tY3oc19Lcq6TyEY2WtEsVeNK1TbOnYpN--"
                    .getBytes("utf-8"));
            bos.write("\r\n".getBytes("utf-8"));
            bos.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }
    
    public static final class FilePart {
        public File file;
        
        public String name;
        
        public String fileName;
        
        public String contentType;
        
        /**
         * Returns the boundary line, the Content-Disposition line with name and filename, the
         * Content-Type line and a blank line, each ended by CRLF; a null field appears as the text
         * null through string concatenation.
         */
        public final String getHeader() {
            String header = "Content-Disposition: form-data; name=\"" + name
                    + "\"; filename=\"" + fileName + "\"";
            String newline = "\r\n";
            String ret = "--U3tY3oc19Lcq6TyEY2WtEsVeNK1TbOnYpN" + newline + header
                    + newline + "Content-Type: " + contentType + newline
                    + newline;
            return ret;
        }
    }
    
}
