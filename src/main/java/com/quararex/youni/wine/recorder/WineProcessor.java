/*
 * Wraps one Processor in a lazily created shared instance and exposes media jobs on it. Most file
 * jobs build an ffmpeg command through Processor's builder chain and return the int from
 * processToOutput. The rest either assemble a raw ffmpeg argument array for process or pass frame
 * and encoder arguments straight through. Only the context from the first getInstance call is
 * used; later ones are ignored.
 */
package com.quararex.youni.wine.recorder;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

public class WineProcessor {

	public static WineProcessor instance = null;

	public static WineProcessor getInstance(Context context) {
		if (null == instance) {
			instance = new WineProcessor(context);
		}
		return instance;
	}

	private final Processor mProcessor;

	private WineProcessor(Context context) {
		mProcessor = new Processor(context);
	}

	public int combineVideoAndAudio(String inputVideo, String inputAudio, String output) {
		// -map 0:0 and 1:0 take the first stream of the video input and the first stream of the
		// audio input, and copy mode muxes them without re-encoding.
		return mProcessor.newCommand().addInputPath(inputVideo).addInputPath(inputAudio).setMap("0:0").setMap("1:0").setCopy().enableOverwrite().processToOutput(output);
	}
	
	public int combineVideoAndAudio(String inputVideo, String inputAudio, String output, HashMap<String, String> metadata) {
		return mProcessor.newCommand().addInputPath(inputVideo).addInputPath(inputAudio).setMap("0:0").setMap("1:0").setCopy()
				.setMetaData(metadata).enableOverwrite().processToOutput(output);
	}
	
	public int concat(List<String> inputVideos, String output, HashMap<String, String> metadata) {
		// Joins files through ffmpeg's concat protocol, so [a, b, c] becomes "concat:a|b|c". The
		// list must hold at least one path, because an empty one makes get(-1) throw.
		StringBuilder sb = new StringBuilder("concat:");
		int size = inputVideos.size();
		for (int i = 0;i < size - 1;i++)
		{
			sb.append(inputVideos.get(i));
			sb.append("|");
		}
		sb.append(inputVideos.get(size - 1));
		// aac_adtstoasc rewrites ADTS AAC headers into the form an MP4 container needs, which
		// stream copy alone does not do.
		return mProcessor.newCommand().addInputPath(sb.toString()).setCopy().setBsfA("aac_adtstoasc").enableOverwrite().setMetaData(metadata).processToOutput(output);
	}

	public int cropTo480(String inputPath, String outputPath) {
		// Only audio is copied here; the crop filter forces the video to be re-encoded.
		return mProcessor.newCommand().addInputPath(inputPath).setAudioCopy().filterCrop(480, 480).enableOverwrite().processToOutput(outputPath);
	}

	public int cropTo480andRotate(String inputPath, String outputPath) {
		// The same as cropTo480, plus a 90 degree clockwise rotation without flip.
		return mProcessor.newCommand().addInputPath(inputPath).setAudioCopy().filterCrop(480, 480).filterRotation(Processor.Rotation.NO_FLIP_90_CLOCKWISE).enableOverwrite().processToOutput(outputPath);
	}
	
	public void init() {
		// Runs ffmpeg with -h, which prints help and writes no file.
		mProcessor.process(new String[] { "ffmpeg", "-h" });
	}
	
	public void transform(byte[] input, byte[] output, int inputWidth, int inputHeight, boolean front, int crop_left, int crop_top, int crop_right, int crop_bottom, int rotate, int Y_only) {
		mProcessor.transform(input, output, inputWidth, inputHeight, front, crop_left, crop_top, crop_right, crop_bottom, rotate, Y_only);
	}
	
	public void flipAndCrop(byte[] input, byte[] output, int inputWidth, int inputHeight, boolean front, int crop_left, int crop_top, int crop_right, int crop_bottom) {
		mProcessor.flipAndCrop(input, output, inputWidth, inputHeight, front, crop_left, crop_top, crop_right, crop_bottom);
	}
	
	public void scaleAndConvert(byte[] input, byte[] output, int inputWidth, int inputHeight, int Y_only) {
		mProcessor.scaleAndConvert(input, output, inputWidth, inputHeight, Y_only);
	}
	
	public void YUV2RGB(int[] output, byte[] input, int r, int rgb32) {
		mProcessor.YUV2RBG(output, input, r, rgb32);
	}
	
	public void encodeH264(String input, String output, int width, int height, int frameRate, int Y) {
		mProcessor.encodeH264(input, output, width, height, frameRate, Y);
	}
	
	public void encodeYUV2H264(String input, String output, int width, int height, int frameRate, int Y, WineRecorder.FinishProcessTask finishTask) {
		mProcessor.encodeYUV2H264(input, output, width, height, frameRate, Y, finishTask);
	}
	
	public void encodePCM2AAC(String input, String output, int Y, WineRecorder.FinishProcessTask finishTask) {
		mProcessor.encodePCM2AAC(input, output, Y, finishTask);
	}
	
	public void encodeYuvAndPcm(String inputYuv, String inputPcm, String output, int width, int height, int frameRate, int Y, int bitRate, WineRecorder.FinishProcessTask finishTask) {
		mProcessor.encodeYuvAndPcm(inputYuv, inputPcm, output, width, height, frameRate, Y, bitRate, finishTask);
	}
	
	public void cancel(WineRecorder.FinishProcessTask finishTask) {
		mProcessor.cancel(finishTask);
	}
	
	public void encodePCM2AAC_FFmpeg(String input, String output) {
		// Before -i, -f u16le declares the input as headerless raw samples and -acodec pcm_s16le
		// decodes them as signed 16-bit; "-strict experimental" permits ffmpeg's built-in aac
		// encoder.
		String[] command = new String[] { "ffmpeg", "-y", "-f", "u16le", "-acodec", "pcm_s16le", "-i", input, "-strict", "experimental", "-c:a", "aac", output };
		mProcessor.process(command);
	}

	public void testVideo(int frameRate, int x1, int x2) {
		// The smaller of the two sizes is used for both sides, so the raw input is read as an x by
		// x square.
		int x = (x1 < x2 ? x1 : x2);
		String[] command = new String[] { "ffmpeg", "-y",
										"-s", (x+"x"+x), 
										"-pix_fmt", "yuv420p",
										"-r", (frameRate+""),
										"-i", "/mnt/sdcard/raw.yuv",
										"-an",
										"-vcodec", "libx264",
										"-an",
										"-r", (frameRate+""),
										"-pix_fmt", "yuv420p",
										"/mnt/sdcard/raw.h264"};
		mProcessor.process(command);
	}
	
	public void testCombine() {
    	String[] command = new String[] { "ffmpeg", "-y", 
										"-i", "/mnt/sdcard/raw.mp4", 
										"-i", "/mnt/sdcard/raw.aac", 
										"-map", "0:0", 
										"-map", "1:0", 
										"-c", "copy", 
										"-absf", "aac_adtstoasc", 
										"/mnt/sdcard/output.mp4"};
		mProcessor.process(command);
	}
	
	public void combineAACnH264(String inputAudio, String inputVideo, String output) {
		String[] command = null;
		// With no audio path the video is only remuxed by stream copy; otherwise the first stream
		// of each input is muxed, as in testCombine.
		if (null != inputAudio) {
			command = new String[] { "ffmpeg", "-y",
											"-i", inputVideo,
											"-i", inputAudio,
											"-map", "0:0",
											"-map", "1:0",
											"-c", "copy",
											"-absf", "aac_adtstoasc",
											output };
		}
		else {
			command = new String[] { "ffmpeg", "-y",
											"-i", inputVideo,
											"-c", "copy",
											output };
		}
		mProcessor.process(command);
    }
    
    public int rotate(String inputPath, String outputPath) {
    	return mProcessor.newCommand().addInputPath(inputPath).setAudioCopy().filterRotation(Processor.Rotation.NO_FLIP_90_CLOCKWISE).enableOverwrite().processToOutput(outputPath);
    }
    
    public int toTs(String inputPath, String outputPath) {
    	// h264_mp4toannexb converts length-prefixed H.264 into the start-code form that MPEG-TS
    	// carries.
    	return mProcessor.newCommand().addInputPath(inputPath).setCopy().setBsfV("h264_mp4toannexb").setFormat("mpegts").enableOverwrite().processToOutput(outputPath);
    }

}
