package com.quararex.youni.wine.recorder;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Front of the native FFmpeg engine: builds ffmpeg command lines and hands them, and the frame
 * and encoding jobs, to FFmpegInvoke.
 */
public final class Processor {

	/** The transpose filter values of ffmpeg. */
	public enum Rotation {
		FLIP_90_COUNTER_CLOCKWISE, NO_FLIP_90_CLOCKWISE, NO_FLIP_90_COUNTER_CLOCKWISE, FLIP_90_CLOCKWISE
	}

	private final Context context;
	/** Made on the first job, so the native engine is loaded only when something is encoded. */
	private FFmpegInvoke invoke;

	public Processor(Context context) {
		this.context = context;
	}

	private FFmpegInvoke invoke() {
		if (invoke == null) {
			invoke = new FFmpegInvoke(context);
		}
		return invoke;
	}

	public final Command newCommand() {
		return new Command();
	}

	/** Runs an ffmpeg command line and returns its exit code. */
	public final int process(String[] command) {
		return invoke().run(command);
	}

	/**
	 * One ffmpeg run: inputs, options and filters in the order given, then the output path.
	 */
	public final class Command {
		private final List<String> inputs = new ArrayList<String>();
		private final List<String> options = new ArrayList<String>();
		private final List<String> filters = new ArrayList<String>();
		private boolean overwrite;

		public final Command addInputPath(String path) {
			inputs.add(path);
			return this;
		}

		public final Command setMap(String map) {
			options.add("-map");
			options.add(map);
			return this;
		}

		public final Command setCopy() {
			options.add("-c");
			options.add("copy");
			return this;
		}

		public final Command setAudioCopy() {
			options.add("-c:a");
			options.add("copy");
			return this;
		}

		public final Command setBsfA(String filter) {
			options.add("-bsf:a");
			options.add(filter);
			return this;
		}

		public final Command setBsfV(String filter) {
			options.add("-bsf:v");
			options.add(filter);
			return this;
		}

		public final Command setFormat(String format) {
			options.add("-f");
			options.add(format);
			return this;
		}

		public final Command setMetaData(HashMap<String, String> metadata) {
			if (metadata != null) {
				for (Map.Entry<String, String> entry : metadata.entrySet()) {
					options.add("-metadata");
					options.add(entry.getKey() + "=" + entry.getValue());
				}
			}
			return this;
		}

		/** Keeps the centre square of the given size. */
		public final Command filterCrop(int width, int height) {
			filters.add("crop=" + width + ":" + height);
			return this;
		}

		public final Command filterRotation(Rotation rotation) {
			filters.add("transpose=" + rotation.ordinal());
			return this;
		}

		public final Command enableOverwrite() {
			overwrite = true;
			return this;
		}

		final String[] build(String output) {
			List<String> args = new ArrayList<String>();
			args.add("ffmpeg");
			if (overwrite) {
				args.add("-y");
			}
			for (String input : inputs) {
				args.add("-i");
				args.add(input);
			}
			if (!filters.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				for (String filter : filters) {
					if (sb.length() > 0) {
						sb.append(',');
					}
					sb.append(filter);
				}
				args.add("-vf");
				args.add(sb.toString());
			}
			args.addAll(options);
			args.add(output);
			return args.toArray(new String[args.size()]);
		}

		public final int processToOutput(String output) {
			return process(build(output));
		}
	}

	public final void transform(byte[] input, byte[] output, int inputWidth, int inputHeight, boolean front,
			int cropLeft, int cropTop, int cropRight, int cropBottom, int rotate, int yOnly) {
		invoke().transform(input, output, inputWidth, inputHeight, front, cropLeft, cropTop, cropRight, cropBottom,
				rotate, yOnly);
	}

	public final void flipAndCrop(byte[] input, byte[] output, int inputWidth, int inputHeight, boolean front,
			int cropLeft, int cropTop, int cropWidth, int cropHeight) {
		invoke().flipAndCrop(input, output, inputWidth, inputHeight, front, cropLeft, cropTop, cropWidth, cropHeight);
	}

	public final void scaleAndConvert(byte[] input, byte[] output, int inputWidth, int inputHeight, int yOnly) {
		invoke().scaleAndConvertFrame(input, output, inputWidth, inputHeight, yOnly);
	}

	/** The size argument is the frame's width and height. */
	public final void YUV2RBG(int[] output, byte[] input, int size, int rgb32) {
		invoke().YUVtoRBG(output, input, size, size);
	}

	public final void encodeH264(String input, String output, int width, int height, int frameRate, int bitRate) {
		invoke().encodeH264(input, output, width, height, bitRate, frameRate);
	}

	public final void encodeYUV2H264(String input, String output, int width, int height, int frameRate, int bitRate,
			WineRecorder.FinishProcessTask task) {
		invoke().encodeYUV2H264(input, output, width, height, bitRate, 1000 / frameRate, task);
	}

	public final void encodePCM2AAC(String input, String output, int bitRate, WineRecorder.FinishProcessTask task) {
		invoke().encodePCM2AAC(input, output, bitRate, task);
	}

	public final void encodeYuvAndPcm(String inputYuv, String inputPcm, String output, int width, int height,
			int frameRate, int sampleRate, int bitRate, WineRecorder.FinishProcessTask task) {
		invoke().encodeYuvAndPcm(inputYuv, inputPcm, output, width, height, 1000 / frameRate, sampleRate, bitRate,
				task);
	}

	public final void cancel(WineRecorder.FinishProcessTask task) {
		if (invoke != null) {
			invoke.cancel(task);
		}
	}
}
