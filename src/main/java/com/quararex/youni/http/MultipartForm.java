/*
 * Collects form Parts and serializes them into caller-supplied buffers, in one of two modes. In
 * the default mode, readInto walks the parts by their getIndex values and resumes, on the next
 * call, a part that did not fit. In streaming mode only the first file or body part is sent. Parts
 * whose getState is 1 go into the URL through buildUrl. A ReadState from createState carries
 * position, open stream and partial progress between readInto calls, and closeState releases its
 * stream.
 */
package com.quararex.youni.http;

import com.quararex.youni.net.ApiMessage;

import java.io.IOException;
import java.util.Iterator;

public final class MultipartForm extends ApiMessage {
    protected static String boundaryParam = "boundary=---------------------------311732901116010";
    protected static String dispositionHeader = "Content-Disposition: form-data; name=\"";
    protected static String filenameHeader = "\"; filename=\"";
    protected static String octetContentType = "Content-Type: application/octet-stream";

    private static final long serialVersionUID = 1L;

    private java.util.LinkedList<Part> parts;
    private String url;
    /**
     * Optional message paired with the form; isFileBody tells whether it is a FileSink.
     */
    private ApiMessage body;
    /**
     * 0 by default and 1 after setStreaming; createState copies it into each ReadState.
     */
    private int mode;
    private Flag cancelFlag;

    public MultipartForm() {
        url = null;
        mode = 0;
        parts = new java.util.LinkedList<Part>();
        body = null;
        cancelFlag = null;
        parts.clear();
    }

    public final void setBody(ApiMessage body) {
        this.body = body;
    }

    public final ApiMessage getBody() {
        return body;
    }

    public final boolean isFileBody() {
        return body != null && (body instanceof FileSink);
    }

    public final void addPart(Part part) {
        parts.add(part);
    }

    public final int getLength() {
        int totalLength = 0;

        // In streaming mode the result is the size of the first part that isDone or has state 0,
        // or 0 when there is no such part.
        if (mode == 1) {
            Iterator<Part> iter = parts.iterator();
            Part part;

            // in streaming mode only the first file or body part is sent
            do {
                if (!iter.hasNext())
                    return totalLength;
                part = iter.next();
            } while ((!part.isDone() && part.getState() != 0));

            return part.sizeFor(mode);
        }
        else {
            // Otherwise sums sizeFor(mode) over parts with state 0; parts with state 1 are left
            // out because they go into the URL.
            for (Part part : parts) {
                if (part.getState() == 0) {
          totalLength += part.sizeFor(mode);
                }
            }
        }
        return totalLength;
    }

    public final com.quararex.youni.http.MultipartForm.ReadState createState() {
        com.quararex.youni.http.MultipartForm.ReadState readstate = new com.quararex.youni.http.MultipartForm.ReadState();
        // Stays -1 when streaming finds no part to send; currentPart then stays null, so readInto
        // returns -1.
        readstate.mode = -1;
        Part part;
        if (mode == 1) {
            for (Iterator<Part> itForParts = parts.iterator(); itForParts.hasNext();) {
                part = itForParts.next();
                if (part.isDone() || part.getState() == 0) {
                    if (readstate.mode == -1) {
                        readstate.mode = mode;
                    } else {
                        readstate.mode = 2;
                    }

                    readstate.currentPart = part;
                    break;
                }
            }
        } else {
            readstate.mode = mode;
        }
        // Starts at -1 so that the first readInto pass looks for index 0 in the default mode, or
        // opens the streaming part once.
        readstate.index = -1;
        return readstate;
    }

    public final int readInto(com.quararex.youni.http.MultipartForm.ReadState readstate, byte[] buffer) {
        Part part = null;
        int offset = 0;
        readstate.status = 0;
        if (mode != 1) {
            for (Iterator<Part> itForParts = null; true;) {
                // Picks the part whose getIndex equals the next index, not the next list element.
                // The walk ends at the first index that has no part.
                if (readstate.currentPart == null) {
                    readstate.index++;
                    itForParts = parts.iterator();
                    do {
                        if (!itForParts.hasNext()) {
                            part = null;
                            break;
                        }
                        part = itForParts.next();
                    } while (part.getIndex() != readstate.index);
                    if (part == null)
                        break;
                    part.open(readstate);
                    readstate.currentPart = part;
                }
                // currentPart is only assigned when a new part is picked, so it keeps the part in
                // progress between passes.
                int length = readstate.currentPart.write(readstate, buffer, offset);
                // A -1 from write stops filling and returns what is already in the buffer.
                if (length == -1)
                    break;
                offset += length;
                // Status 1 moves on to the next index. Status 2 means the buffer is full, and the
                // part in progress resumes on the next call with its state flags kept.
                if (readstate.status == 1) {
                    // Here currentPart is the part that has just finished writing.
                    readstate.currentPart.close(readstate);
                    readstate.currentPart = null;
                } else if (readstate.status == 2)
                    break;
            }

            return offset;
        }

        // Streaming returns -1 when no part was selected or when the part already finished on an
        // earlier call.
        if (readstate.currentPart == null)
            return -1;
        // Opens the stream only once; index 0 marks it as opened for later calls.
        if (readstate.index == -1) {
            readstate.currentPart.open(readstate);
            readstate.index = 0;
        }

        do {
            int length1 = readstate.currentPart.write(readstate, buffer, offset);
            if (length1 == -1)
                break;

            offset += length1;
            // Clearing currentPart here makes the next call return -1.
            if (readstate.status == 1) {
                readstate.currentPart.close(readstate);
                readstate.currentPart = null;
                break;
            }
        } while (readstate.status != 2);
        return offset;
    }

    public static void closeState(com.quararex.youni.http.MultipartForm.ReadState readstate) {
        try {
            // Closes a stream left open when reading stops before a file part finishes.
            if (readstate.input != null) {
                readstate.input.close();
            }
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
    }

    public final String getContentType(com.quararex.youni.http.MultipartForm.ReadState readstate) {
        // Mode 2 gets multipart with the boundary. Otherwise the first part that isDone gives
        // octet-stream, the first part with state 0 gives URL-encoded, and with neither it is
        // URL-encoded.
        if (readstate.mode != 2) {

            for (Iterator<Part> itForParts = parts.iterator(); itForParts.hasNext();) {
                Part part = itForParts.next();
                if (part.isDone()) {
                    return "application/octet-stream";
                }
                if (part.getState() == 0)
                    return "application/x-www-form-urlencoded";
            }

            return "application/x-www-form-urlencoded";
        }
        return " multipart/form-data; " + MultipartForm.boundaryParam;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final void setStreaming(int stream) {
        mode = 1;
    }

    public final String buildUrl() {
        char c = '&';
        StringBuilder stringbuilder = new StringBuilder();
        stringbuilder.append(url);
        if (url.lastIndexOf('?') == -1)
            c = '?';
        for (Part part : parts) {

            if (part.getState() == 1) {
                stringbuilder.append(c).append(part.getName()).append('=').append(part.getValue());
                if (c == '?')
                    c = '&';
            }
        }

        return stringbuilder.toString();
    }

    public final void setCancelFlag(Flag flag) {
        cancelFlag = flag;
    }

    public final Flag getCancelFlag() {
        return cancelFlag;
    }

      /**
       * status is 1 when a part finished, 2 when the buffer is full and -1 on a read error. flags
       * tracks a part's partial write, and input holds a stream opened by a FilePart.
       */
      public final class ReadState {
        public int index;
        public int status;
        public int flags;
        public int mode;
        public java.io.FileInputStream input;
        public Part currentPart;

        public ReadState() {
            index = -1;
            status = 0;
            flags = 0;
            mode = 0;
            input = null;
            currentPart = null;
        }
    }
}
