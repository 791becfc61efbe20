/*
 * Reshapes raw YUV 4:2:0 frames held in byte arrays: mirroring and cropping semi-planar frames,
 * rotating a quarter turn with nearest-neighbour scaling, splitting interleaved chroma into two
 * planes, and decoding to packed ARGB ints. Semi-planar input is a full Y plane followed by
 * height/2 rows of width bytes of interleaved chroma pairs. transform chains flipHorizontalAndCrop
 * into scaleAndConvert through a temporary buffer, while transform2 does the same steps inline but
 * leaves chroma interleaved. Each planar result puts odd-position chroma bytes first, then even
 * ones, which is the U-then-V order decodeYUV420P reads when source pairs are V-then-U as in NV21.
 */
package com.quararex.youni.wine.recorder;

import android.graphics.Rect;

import java.io.File;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageFormatUtil {  
    
    
    /**
     * Writes a cropWidth x cropHeight Y block, then cropHeight/2 rows of cropWidth chroma bytes,
     * so dest needs cropWidth*cropHeight*3/2 bytes; width and height describe src.
     */
    public static void flipHorizontalAndCrop(byte[] src, byte[] dest, int width, int height, boolean isMirror, int lCrop, int tCrop, int cropWidth, int cropHeight) {
        if (isMirror) {
            int index = 0;
            int line_size = 0;  
            for (int i = 0; i < cropHeight; i++) {
                // Each row starts at column width-1-lCrop and reads leftward, so lCrop counts from
                // the source's right edge, which is the left edge of the mirrored image; width 8,
                // lCrop 1, cropWidth 4 copies columns 6, 5, 4, 3.
                line_size = width * (i + tCrop) + width - 1 - lCrop; 
                for(int j = 0; j < cropWidth; j++) { 
                    dest[index++] = src[line_size - j]; 
                } 
            } 
            for (int i = 0; i < cropHeight/2; i++) { 
                // Chroma rows start height rows into src and are offset by tCrop/2 because each
                // chroma row covers two luma rows; the start column is one left of the luma start
                // so each step lands on the first byte of a pair.
                line_size = width * (i + height + tCrop/2) + (width - 1 - lCrop) - 1;
                for(int j = 0; j < cropWidth; j += 2) { 
                    // Pairs are taken right to left, but the two bytes of each pair keep their
                    // order, so mirroring never swaps the chroma components; with width 8 and
                    // lCrop 0, pairs come from columns 6-7, then 4-5, and so on.
                    dest[index++] = src[line_size - j]; 
                    dest[index++] = src[line_size - j + 1]; 
                } 
            } 
        } else {
            int index = 0;
            int line_size = 0;  
            for (int i = 0; i < cropHeight; i++) {  
                line_size = width * (i + tCrop) + lCrop; 
                for(int j = 0; j < cropWidth; j++) { 
                    dest[index++] = src[line_size + j];  
                }  
            }  
            // Chroma begins right after the width*height Y plane.
            line_size = width * height;  
            for (int i = 0; i < cropHeight/2; i++) { 
                for(int j = 0; j < cropWidth; j += 2) {  
                    dest[index++] = src[line_size + (i + tCrop/2) * width + j + lCrop];  
                    dest[index++] = src[line_size + (i + tCrop/2) * width + j + 1 + lCrop];  
                }  
            }   
        }
    }
    
    /**
     * size and out_size are the source width and height; the crop is size-left-right wide and
     * out_size-top-bottom tall, and scaleAndConvert then indexes that crop as a square of side
     * size-left-right.
     */
    public static void transform(byte[] input, byte[] output, int size, int out_size, boolean flag,
            int left, int top, int right, int bottom, int srcLength, int outLength) { 
        // Holds the cropped semi-planar frame, crop width times crop height times 3/2 bytes.
        byte[] mid = new byte[(size - left - right)*(out_size - top - bottom)*3/2];
        flipHorizontalAndCrop(input, mid, size, out_size, flag,
            left, top, size - left - right, out_size - top - bottom);

        // The result is outLength x outLength planar, so output needs outLength*outLength*3/2
        // bytes.
        scaleAndConvert(mid, output, srcLength, size - left - right, outLength);
    }
    
    /**
     * Reads an in_size x in_size semi-planar input and writes an out_size x out_size frame: output
     * row j, column i takes input row in_size-1-round(i*zoom), column round(j*zoom), which is a
     * clockwise quarter turn with nearest-neighbour sampling.
     */
    public static void scaleAndConvert(byte[] input, byte[] output, int size, int in_size, int out_size) {
        // Input pixels per output pixel; with in_size 480 and out_size 240 it is 2.0, so output
        // (0,0) reads input row 479, column 0, and output (0,1) reads row 477, column 0.
        float zoom = (float)in_size/out_size;
        int index = 0;
        for(int j = 0; j < out_size; j++) {
            for(int i = 0; i < out_size; i++) { 
                output[index] = input[(in_size - 1 - (int)(i*zoom+0.5))*in_size+(int)(j*zoom+0.5)]; 
                index++;  
            }
        }
        for(int j = 0; j < out_size/2; j++) {
            for(int i = 0; i < out_size; i += 2) {
                // The rounded source column is forced even so the copy starts on the first byte of
                // a pair; the source chroma row is half the rotated luma row, counted from in_size
                // rows into input.
                int uv_offset = (int)(j*2*zoom+0.5)/2*2;
                output[index] = input[uv_offset + ((in_size - 1 - (int)(i*zoom+0.5))/2+in_size)*in_size];
                index++;
                output[index] = input[uv_offset + ((in_size - 1 - (int)(i*zoom+0.5))/2+in_size)*in_size + 1];
                index++;
            }
        }
        // Holds the de-interleaved chroma: even-position bytes fill the second quarter-frame and
        // odd-position bytes the first, and the whole buffer is then copied back over the chroma
        // area.
        byte[] mid = new byte[out_size*out_size/2];
        for(int i = 0; i < out_size*out_size/2; i+=2) {
            mid[out_size*out_size/4 + i/2] = output[out_size*out_size + i];
        }
        for(int i = 1; i < out_size*out_size/2; i+=2) {
            mid[(i-1)/2] = output[out_size*out_size + i];
        }
        for(int i = 0; i < out_size*out_size/2; i++) {
            output[out_size*out_size + i] = mid[i];
        }
    }
    
    /**
     * Applies the same crop, rotation and scaling as transform but skips the chroma split, so
     * output stays semi-planar with interleaved pairs.
     */
    public static void transform2(byte[] input, byte[] output, int size, int out_size, boolean flag,
            int left, int top, int right, int bottom, int srcLength, int outLength) {
        byte[] mid = new byte[(size - left - right)*(out_size - top - bottom)*3/2];
        flipHorizontalAndCrop(input, mid, size, out_size, flag,
            left, top, size - left - right, out_size - top - bottom);

        
        int width = size - left - right;
        float zoom = (float)width/outLength;
        int index = 0;
        for(int j = 0; j < outLength; j++) {
            for(int i = 0; i < outLength; i++) {   
                output[index] = mid[(width - 1 - (int)(i*zoom+0.5))*width+(int)(j*zoom+0.5)];
                index++;  
            }
        }
        for(int j = 0; j < outLength/2; j++) {
            for(int i = 0; i < outLength; i += 2) {
                int offset = (int)(j*2*zoom+0.5)/2*2;
                output[index] = mid[offset + ((width - 1 - (int)(i*zoom+0.5))/2+width)*width];
                index++;
                output[index] = mid[offset + ((width - 1 - (int)(i*zoom+0.5))/2+width)*width + 1];
                index++;
            }
        }
    }

    /**
     * 将源数据YUV420SP（旋转90°）转成YUV420P格式转置
     * 
     * @param src
     * @param dest
     * @param srcLength
     * @param length
     * @param rect
     */
    public static void cropAndRotateYUV420SP2YUV420P(byte[] src, byte[] dest, int srcLength, int length, Rect rect) {
        // length必须<=srcLength才能保证安全
        int nbumberEfficent = length;
        // src is srcLength wide and length tall, and the output is the centred length x length
        // square, so nEfficient is the number of columns skipped on each side; 640x480 skips 80.
        int nEfficient = (srcLength - nbumberEfficent) / 2 ;
        
        // When the square is wider than the source, the method returns with dest untouched.
        if (length > srcLength) {
            return;
        }
        
        int i = 0, j =0;
        int yIndex = 0;
        int frameSize = srcLength * length;
        int startPos = 0;
        int uIndex = 0;
        int vIndex = 0;
        
        // 第一步：y分量剪切、旋转
        for (i = 0; i < nbumberEfficent; i++) {
            // Output row i is source column nEfficient+i read from the bottom row upward, a
            // clockwise quarter turn; for 640x480 the first byte read is src[306640], at row 479,
            // column 80.
            startPos = frameSize - srcLength + nEfficient + i;
            for (j = 0; j < nbumberEfficent; j++) {
                dest[yIndex++] = src[startPos];
                startPos -= srcLength; 
            }
        }
        // 第二步：uv剪切、旋转存储，并将uv分量存放到同一数组中
        for (i = 0; i < nbumberEfficent / 2; i++) {
            // Starts at the last chroma row, (length-2)/2 rows past frameSize, at column
            // nEfficient+2i; each inner step copies one pair and moves up one chroma row.
            uIndex = (nbumberEfficent - 2) / 2 * srcLength + frameSize + i * 2 + nEfficient;
            for (j = 0; j < nbumberEfficent; j += 2) {
                dest[yIndex] = src[uIndex];
                dest[yIndex+1] = src[uIndex+1];
                uIndex -= srcLength;
                yIndex += 2;
            }
        }
        // 第三步：分别把u和v分量存储到各自的区域中，转换成标准的YUV420P数据格式
        int bumberEfficent = nbumberEfficent * nbumberEfficent;
        byte[] value = new byte[(bumberEfficent >> 1)];
        int end = bumberEfficent * 3 / 2;
        vIndex = bumberEfficent / 4;
        uIndex = 0;
        // Even-position chroma bytes go to the second quarter-frame and odd-position bytes to the
        // first; dest must hold length*length*3/2 bytes.
        for (i = bumberEfficent; i < end; i += 2) {
            value[vIndex++] = dest[i];
            value[uIndex++] = dest[i+1];
        }
        int count = bumberEfficent >> 1;
        for (i = 0; i < count; i++) {
            dest[bumberEfficent++] = value[i];
        }
    }
    
    /**
     * YUV420SP格式转换
     * 
     * size 为数据总长度 W * H * 3 / 2   先平面Y  再平面UV
     * 格式转换 YUV420SP -》 YUV420P
     * 申请字节数组 byte[]
     * 存储方式 W * H + W/2 * H/2  + W/2 * H/2
     *  
     * 1、平面分离 数组的前 2/3 = 平面Y 2/3处=平面UV
     * 2、平面UV再分离 2/3处开始的奇数位置=平面U  2/3处开始的偶数位置=平面V
     * @param src
     * @param dest
     * @param size
     */
    public static void YUV420SP_2_YUV420P(byte[] src, byte[] dest, int size){
        // Null arrays leave dest unchanged; size must be width*height*3/2 so that 2*size/3 equals
        // the Y plane size.
        if(src == null || dest == null)
            return;
        
        int yStart = 0; //y的起始地址
        int uStart = 2*size/3; //u的起始地址
                
        // The chroma byte count is half the Y plane size.
        int uvNumber = uStart/2; //uv的个数
        
        //先拷贝平面Y
        for(int i=0; i<uStart; i++){
            dest[i+yStart] = src[i+yStart];
        }
                
        int z = 0;
        for(int i=0; i<uvNumber; i+=2){ //分离平面UV，v为偶数索引 //u为奇数索引
            // Even source positions land after the first quarter-frame of chroma, and odd ones
            // fill its start; for a 4x2 frame (size 12), src[8] and src[10] go to dest[10] and
            // dest[11], while src[9] and src[11] go to dest[8] and dest[9].
            dest[z+uStart+(uStart/4)] = src[i+uStart];
            z++;
        }
        z = 0;
        for(int i=1; i<uvNumber; i+=2){ //分离平面UV，v为偶数索引   //u为奇数索引
            dest[z+uStart] = src[i+uStart];
            z++;
        }
    }
    
    /**
     * Converts in place a file of back-to-back semi-planar frames of mWidth x mHeight, going
     * through a sibling file with _tmp appended; a missing input does nothing, and a leftover
     * temporary file is deleted first.
     */
    public static void YUV420SP_2_YUV420P(String inPath, int mWidth, int mHeight) {
        if (new File(inPath).exists()) {
            if (new File(inPath + "_tmp").exists()) {
                new File(inPath + "_tmp").delete();
            }
            long inLength = new File(inPath).length();
            long size = mWidth * mHeight;
            // Counts whole frames only: a 4x2 frame takes 12 bytes, so a 30-byte file gives 2
            // frames and its trailing 6 bytes are dropped.
            int length = (int)(inLength / (size/2 * 3));
            // Reused for each frame's Y plane and then for its size/2 chroma bytes.
            byte ch[] = new byte[(int) size];
            byte uv[] = new byte[(int) size / 2];
            
            DataInputStream reader = null;
            FileOutputStream writer = null;
            try {
                reader = new DataInputStream(new FileInputStream(inPath));
                writer = new FileOutputStream(inPath + "_tmp");
                for (int i = 0; i < length; i++) {
                    // Raw bytes are copied; the Y plane is written as is and the interleaved
                    // chroma is split into two planes (odd bytes first, then even bytes); the
                    // files are replaced only when no exception is thrown.
                    reader.readFully(ch, 0, (int) size);
                    writer.write(ch);
                    reader.readFully(ch, 0, (int) size/2);
                    for (int k = 0; k < (int) size/4; k++) {
                        uv[k] = ch[2*k + 1];
                        uv[(int) size/4 + k] = ch[2*k];
                    }
                    writer.write(uv);
                }
                // If the file ends early, readFully throws and the replace is skipped, leaving the
                // original and a partial temporary file.
                reader.close();
                writer.close();
                new File(inPath).delete();
                new File(inPath + "_tmp").renameTo(new File(inPath));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    // Closing again after the closes above is a no-op under the Closeable
                    // contract; this close is what releases the streams when an exception skipped
                    // them.
                    if (reader != null) reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (writer != null) writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * YUV420P(YYYYYYYY UU VV)　=>RGB24
     * 
     * @param rgb_buf
     * @param yuv_buf
     * @param width
     * @param height
     */
    public static void decodeYUV420P(int[] rgb_buf, byte yuv_buf[], int width, int height) {
        // Reads planar Y, then U, then V, each chroma plane a quarter of frameSize, and writes one
        // opaque ARGB int per pixel using BT.601 video-range coefficients scaled by 1024.
        final int frameSize = width * height;
        int a = 0; 
        for (int j = 0; j < height; j++) {
            // Each chroma row serves two luma rows, so j>>1 selects it, and the chroma pointers
            // restart on every luma row.
            int up = frameSize + (j >> 1) * width / 2;
            int vp = frameSize / 4 + frameSize + (j >> 1) * width / 2;
            int u = 0;
            int v = 0;
            for (int i = 0; i < width; i++) {
                int y = (0xff & ((int) yuv_buf[a])) - 16;
                y = y < 0 ? 0 : y;
                // Chroma is fetched on even columns and reused for the odd column that follows.
                if ((i & 1) == 0) {
                    v = (0xff & yuv_buf[vp++]) - 128;
                    u = (0xff & yuv_buf[up++]) - 128;
                }
              
                int y1192 = 1192 * y;
                int r = (y1192 + 1634 * v);
                int g = (y1192 - 833 * v - 400 * u);
                int b = (y1192 + 2066 * u);
              
                // 262143 is 2^18-1, so after >>10 each channel lies in 0..255; Y=235 with neutral
                // chroma gives 219*1192=261048, which becomes 254.
                r = r < 0 ? 0 : (r > 262143 ? 262143 : r);
                g = g < 0 ? 0 : (g > 262143 ? 262143 : g);
                b = b < 0 ? 0 : (b > 262143 ? 262143 : b);
              
                rgb_buf[a++] = 0xff000000 | ((r >> 10) << 16) | ((g >> 10) << 8) | (b >> 10);
            }
        }  
    }
    
    /**
    * YUV420SP(YYYY, VUVU(NV21))=>RGB24
    *
    * @param rgb_buf
    * @param yuv_buf
    * @param width
    * @param height
    */
    public static void decodeYUV420SP(int[] rgb_buf, byte yuv_buf[], int width, int height) {
        final int frameSize = width * height;
        int a = 0;
        for (int j = 0; j < height; j++) {
            // Points to the interleaved chroma row for this pair of luma rows, width bytes long;
            // each pair is read V first, then U.
            int uvp = frameSize + (j >> 1) * width;
            int u = 0;
            int v = 0;
            for (int i = 0; i < width; i++) {
                int y = (0xff & ((int) yuv_buf[a])) - 16;
                y = y < 0 ? 0 : y;
                if ((i & 1) == 0) {
                    v = (0xff & yuv_buf[uvp++]) - 128;
                    u = (0xff & yuv_buf[uvp++]) - 128;
                }
              
                int y1192 = 1192 * y;
                int r = (y1192 + 1634 * v);
                int g = (y1192 - 833 * v - 400 * u);
                int b = (y1192 + 2066 * u);
              
                r = r < 0 ? 0 : (r > 262143 ? 262143 : r);
                g = g < 0 ? 0 : (g > 262143 ? 262143 : g);
                b = b < 0 ? 0 : (b > 262143 ? 262143 : b);
              
                // The shifts and masks take bits 10-17 of each clamped channel, which gives the
                // same value as shifting right by 10 and placing the result in that channel's
                // byte.
                rgb_buf[a++] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
    }
    
    /**
     * Uses the same planar layout, arithmetic and 32-bit ARGB result as decodeYUV420P; only the
     * packing expression differs.
     */
    public static void decodeYUV420Prgb565(int[] rgb_buf, byte yuv_buf[], int width, int height) {
        final int frameSize = width * height;
        int a = 0; 
        for (int j = 0; j < height; j++) {
            int up = frameSize + (j >> 1) * width / 2;
            int vp = frameSize / 4 + frameSize + (j >> 1) * width / 2;
            int u = 0;
            int v = 0;
            for (int i = 0; i < width; i++) {
                int y = (0xff & ((int) yuv_buf[a])) - 16;
                y = y < 0 ? 0 : y;
                if ((i & 1) == 0) {
                    v = (0xff & yuv_buf[vp++]) - 128;
                    u = (0xff & yuv_buf[up++]) - 128;
                }
              
                int y1192 = 1192 * y;
                int r = (y1192 + 1634 * v);
                int g = (y1192 - 833 * v - 400 * u);
                int b = (y1192 + 2066 * u);
              
                r = r < 0 ? 0 : (r > 262143 ? 262143 : r);
                g = g < 0 ? 0 : (g > 262143 ? 262143 : g);
                b = b < 0 ? 0 : (b > 262143 ? 262143 : b);
                
                rgb_buf[a++] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);  
            }  
        }  
    }
}
