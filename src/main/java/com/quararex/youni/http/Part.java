/*
 * A name/value form field and the base for FilePart. Bit 0 of flags (getState) set to 1 puts the
 * part into the URL from buildUrl, and bit 1 (isDone) is set by FilePart. write either emits a
 * multipart header, when the ReadState mode is 2, or copies "name=value" across as many buffers as
 * it takes.
 */
package com.quararex.youni.http;

public class Part {
    protected String name;
    protected String value;
    protected int flags;
    protected int size;
    protected int index;

    public Part() {
    }

    public Part(String name, String value, int flags) {
        this.name = name;
        this.value = value;
        this.flags = flags;
        // Counts the bytes of "name=value" in the default charset, the same encoding write uses.
        // For example, "id" and "42" give 2 + 1 + 2 = 5.
        this.size = name.getBytes().length + 1 + value.getBytes().length;
    }

    public final boolean isDone() {
        return ((flags >> 1) & 0x1) == 1;
    }

    public final int getSize() {
        return size;
    }

    public final String getName() {
        return name;
    }

    public final String getValue() {
        return value;
    }

    public final int getIndex() {
        return index;
    }

    public int write(com.quararex.youni.http.MultipartForm.ReadState state, byte[] buf, int offset) {
        int size = buf.length;
        if (offset >= size)
            return 2;
        int start = offset;
        size = this.size;
        if (state.mode == 2) {
            // Writes the boundary line, then the disposition header ending in the name, a closing
            // quote and CRLF, and sets status 1.
            if (MultipartForm.boundaryParam.length() + 2 + MultipartForm.dispositionHeader.length() + 2 + 1 + size > buf.length - offset) {
                return 2;
            }
            byte abyte0[] = MultipartForm.boundaryParam.getBytes();
            System.arraycopy(abyte0, 0, buf, offset, abyte0.length);
            offset += abyte0.length;
            int j = offset + 1;
            buf[offset] = '\r';
            offset = j + 1;
            buf[j] = '\n';
            abyte0 = MultipartForm.dispositionHeader.getBytes();
            System.arraycopy(abyte0, 0, buf, offset, abyte0.length);
            offset += abyte0.length;
            abyte0 = name.getBytes();
            System.arraycopy(abyte0, 0, buf, offset, abyte0.length);
            offset += abyte0.length;
            j = offset + 1;
            buf[offset] = '"';
            offset = j + 1;
            buf[j] = '\r';
            j = offset + 1;
            buf[offset] = '\n';
            state.status = 1;
            return j - start;
        }
        // state.flags: bit 0 marks "name=" as written, the higher bits hold the value offset already copied
        if ((state.flags & 1) == 0) {
            byte abyte1[] = name.getBytes();
            // If "name=" does not fit, nothing is written and status 2 asks for a new buffer.
            if (abyte1.length + 1 > buf.length - offset) {
                state.status = 2;
                return 0;
            }
            System.arraycopy(abyte1, 0, buf, offset, abyte1.length);
            offset += abyte1.length;
            buf[offset] = '=';
            offset++;
            state.flags = 1;
        }
        int i = state.flags;
        i >>= 1;
        byte abyte2[] = value.getBytes();
        size = abyte2.length;
        // The rest of the value fits, so flags resets to 0 and status 1 finishes the part.
        if (buf.length - offset >= size - i) {
            System.arraycopy(abyte2, i, buf, offset, size - i);
            offset += size - i;
            state.flags = 0;
            state.status = 1;
            return offset - start;
        }
        int j1 = buf.length - offset;
        System.arraycopy(abyte2, i, buf, offset, j1);
        offset += j1;
        // Parses as ((i + j1) << 1) | 1. With an 8-byte buffer, name "id" and value "0123456789",
        // the first call writes "id=01234" and stores 11. The next call skips the name, reads i =
        // 5 and copies "56789".
        state.flags = (i + j1 << 1) | 1;
        state.status = 2;
        return offset - start;
    }

    /**
     * Plain fields need no stream, so open and close do nothing here.
     */
    public int open(com.quararex.youni.http.MultipartForm.ReadState state) {
        return 0;
    }

    public void close(com.quararex.youni.http.MultipartForm.ReadState state) {

    }

    /**
     * Counts the part only when given mode 1; any other value gives 0.
     */
    public final int sizeFor(int state) {
        if (state == 1) {
            return size;
        } else {
            return 0;
        }
    }

    public final int getState() {
        return flags & 1;
    }
}
