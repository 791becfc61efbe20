/*
 * Records raw 16-bit PCM from the microphone into a file, with no header, using an AudioRecord and
 * a background thread that copies each read to a buffered file stream. The outer class is a state
 * machine: getInstanse builds an instance, prepare moves it from INITIALIZING to READY,
 * startAndPauseImmediately starts capture in PAUSED, and resume, pause and stop move it among
 * RECORDING, PAUSED and STOPPED. A call made in the wrong state usually sets ERROR. Control
 * reaches the writer thread only through its volatile recording, paused and stopped flags.
 * isStopped reports when that thread has closed the file, and reset rebuilds the AudioRecord and
 * writer so the instance can be prepared again.
 */
package com.quararex.youni.wine.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class PcmAudioWriter
{
    private static final String LOG_TAG = PcmAudioWriter.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Length of one period in milliseconds; it sets mPeriodInFrames and, through it, the
     * AudioRecord buffer size.
     */
    private static final int TIMER_INTERVAL = 250;

    /**
     * getInstanse tries these in order, and the first rate that initializes is kept.
     */
    private static final int[] sampleRates = new int[] {
        44100, 22050, 11025, 8000
    };

    private int mAudioSource;
    private int mSampleRate;
    private int mChannelConfig;
    private int mNumOfChannels = 1; //min:mono max:stereo
    private int mAudioFormat;
    private short mBitsPersample;
    /**
     * Bytes of PCM per second, e.g. 1 channel * 44100 * 16 / 8 = 88,200; public so callers can
     * read it directly.
     */
    public  int mSizePerSecond = 0;

    private int mPeriodInFrames;
    private int mBufferSize;

    private AudioRecord audioRecorder = null;
    private String filePath = null;
    private State state;
    private Thread mWriteThread;
    private WriteAudioRunnable mWriteRunnable;

    private PcmAudioWriter(int audioSource,
            int sampleRate,
            int channelConfig,
            int audioFormat,
            String outputFile)
    {
        try
        {
            mAudioSource = audioSource;
            mSampleRate = sampleRate;
            mChannelConfig = channelConfig;
            mAudioFormat = audioFormat;
            // Any channel config other than CHANNEL_IN_MONO is counted as two channels.
            mNumOfChannels = mChannelConfig == AudioFormat.CHANNEL_IN_MONO ? 1 : 2;
            if (AudioFormat.ENCODING_PCM_16BIT == mAudioFormat)
                mBitsPersample = 16;
            else
                mBitsPersample = 8;

            mSizePerSecond = mNumOfChannels * mSampleRate * mBitsPersample / 8;
            mPeriodInFrames = mSampleRate * TIMER_INTERVAL / 1000;

            // Room for two periods: at 44100 Hz one period is 11,025 frames, and mono 16-bit gives
            // 11025 * 2 * 1 * 16 / 8 = 44,100 bytes.
            mBufferSize = mPeriodInFrames * 2 * mNumOfChannels * mBitsPersample / 8;
            // If the device minimum is larger, the minimum is used and the period is recomputed as
            // half the buffer, measured in frames.
            if (mBufferSize < AudioRecord.getMinBufferSize(mSampleRate,
                    mChannelConfig, mAudioFormat))
            {
                mBufferSize = AudioRecord.getMinBufferSize(mSampleRate,
                        mChannelConfig, mAudioFormat);
                mPeriodInFrames = mBufferSize / (2 * mBitsPersample * mNumOfChannels / 8);
            }
            audioRecorder = new AudioRecord(
                    audioSource,
                    sampleRate,
                    channelConfig,
                    audioFormat,
                    mBufferSize);

            // A rejected rate or config leaves the record uninitialized; it is released, and the
            // catch below sets ERROR, which makes getInstanse try the next rate.
            if (audioRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
                audioRecorder.release();
                throw new Exception("AudioRecord initialization failed");
            }

            // The writer's read buffer is twice the AudioRecord buffer size.
            mWriteRunnable = new WriteAudioRunnable(audioRecorder, mBufferSize * 2, outputFile);
            mWriteThread = new Thread(mWriteRunnable);

            filePath = outputFile;
            // INITIALIZING is reached only when every step above succeeded.
            state = State.INITIALIZING;
        }
        catch (Exception e)
        {
            e.getMessage();
            state = State.ERROR;
        }
    }

    /**
     * Tries each rate from 44100 down and stops at the first INITIALIZING instance. If all fail,
     * the 8000 Hz instance in ERROR is returned, so callers must check getState.
     */
    public static PcmAudioWriter getInstanse(String filePath)
    {
        PcmAudioWriter result = null;
        int i=0;
        do {
            result = new PcmAudioWriter(MediaRecorder.AudioSource.MIC,
                    sampleRates[i],
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    filePath);
        } while((++i<sampleRates.length) & !(result.getState() == State.INITIALIZING));
        return result;
    }

    public State getState() {
        return state;
    }

    public void prepare()
    {
        try
        {
            // A stopped or paused instance is rebuilt by reset first, which waits for the old
            // writer thread.
            if(state == State.STOPPED ||state== State.PAUSED){
                this.reset();
            }
            if (state == State.INITIALIZING)
            {
                // Any earlier file at the path is removed so the new take starts empty.
                if(new File(filePath).exists()){
                    new File(filePath).delete();
                }
                if ((audioRecorder.getState() == AudioRecord.STATE_INITIALIZED)
                        & (filePath != null))
                {
                    state = State.READY;
                    // The flags are set before the thread starts so that its loop stays alive
                    // while paused.
                    mWriteRunnable.recording = true;
                    mWriteRunnable.stopped = false;
                }
                else {
                    state = State.ERROR;
                }
            }
            else
            {
                // Any other state, e.g. READY or RECORDING, is treated as misuse: the recorder is
                // released and the instance becomes ERROR.
                release();
                state = State.ERROR;
            }
        }
        catch (Exception e)
        {
            e.getMessage();
            state = State.ERROR;
        }
    }

    public void release()
    {
        // stop comes first so the writer sees recording false and can finish. A READY instance has
        // not started its writer, so the file at the path is just deleted.
        if (state == State.RECORDING || state == State.PAUSED)
        {
            stop();
        } else if(state == State.READY)
        {
            new File(filePath).delete();
        }

        if (audioRecorder != null)
            audioRecorder.release();
    }

    public void reset()
    {
        try
        {
            if (state != State.ERROR)
            {
                release();
                // Spins until the old writer has flushed, closed the file and set stopped, before
                // a new writer for the same path is made.
                while(!mWriteRunnable.stopped){}
                audioRecorder = new AudioRecord(
                        mAudioSource,
                        mSampleRate,
                        mChannelConfig,
                        mAudioFormat,
                        mBufferSize);
                if (audioRecorder.getState() != AudioRecord.STATE_INITIALIZED)
                    throw new Exception("AudioRecord initialization failed");
                mWriteRunnable = new WriteAudioRunnable(audioRecorder, mBufferSize , filePath);
                mWriteThread = new Thread(mWriteRunnable);
                state = State.INITIALIZING;
            }
        }
        catch (Exception e)
        {
            state = State.ERROR;
        }
    }

    /**
     * Capture and the writer thread start, but in PAUSED, so nothing is read until resume. In any
     * state other than READY this sets ERROR.
     */
    public void startAndPauseImmediately() {
        if (state == State.READY) {
            audioRecorder.startRecording();
            mWriteRunnable.paused = true;
            state = State.PAUSED;
            // The thread starts after paused is set, so its first pass already sees the pause.
            mWriteThread.start();
        } else
        {
            state = State.ERROR;
        }
    }

    public void stop()
    {
        // After this, the writer keeps reading while reads return data, leaves once a read returns
        // nothing or it finds itself paused, and then closes the file.
        if (state != State.RECORDING && state != State.PAUSED) {
            state = State.ERROR;
        } else
        {
            audioRecorder.stop();
            mWriteRunnable.recording = false;
            state = State.STOPPED;
        }
    }

    /**
     * Only the writer's flag changes; the AudioRecord keeps running, and the writer simply stops
     * reading.
     */
    public void pause() {
        if (State.RECORDING == state) {
            state = State.PAUSED;
            mWriteRunnable.paused = true;
        }
    }

    public void resume() {
        if (State.PAUSED == state) {
            state = State.RECORDING;
            mWriteRunnable.paused = false;
        }
    }

    public boolean isStopped() {
        // True when there is no writer, or once the writer has been told to stop and has finished
        // closing the file.
        return null == mWriteRunnable ? true : (false == mWriteRunnable.recording && mWriteRunnable.stopped);
    }

    public enum State {
        INITIALIZING,
        READY,
        RECORDING,
        ERROR,
        STOPPED,
        PAUSED
    }

    public static class WriteAudioRunnable implements Runnable
    {
        private byte[] buffer;

        /**
         * Volatile because the recorder's caller thread writes these and the writer thread reads
         * them.
         */
        volatile boolean stopped = false;
        volatile boolean recording = false;
        volatile boolean paused = false;

        private String mPath;
        BufferedOutputStream mStream;

        /**
         * Weak, so the writer does not keep the AudioRecord alive; a cleared reference is handled
         * like a pause.
         */
        private WeakReference<AudioRecord> recorder;

        public WriteAudioRunnable(AudioRecord recorder, int bufferSize, String writePath) {
            this.recorder = new WeakReference<AudioRecord>(recorder);
            this.buffer = new byte[bufferSize];
            mPath = writePath;
        }

        @Override
        public void run()
        {
            // The file is opened on the writer thread; if that fails, stopped is set at once so a
            // waiting reset can continue.
            if (mStream == null)
                try {
                    mStream = new BufferedOutputStream(new FileOutputStream(new File(mPath)));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    stopped = true;
                    return;
                }
            while ( true )
            {
                AudioRecord rec;
                rec = recorder.get();

                // While recording is still set, a pause or a missing recorder means sleep 200 ms
                // and poll again; once recording is cleared, the loop ends.
                if ( rec == null || paused )
                {
                    if (recording)
                    {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                    else
                        break;
                }
                // Blocking read of up to one buffer. A zero or negative result ends the loop only
                // after stop has cleared recording.
                int wrote = rec.read(buffer, 0, buffer.length);

                if (wrote > 0)
                {
                    try {
                        mStream.write(buffer, 0, wrote);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                else if (!recording)
                    break;
            }

            // Flushing and closing happen once, on this thread, before stopped is set.
            try {
                mStream.flush();
                mStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            stopped = true;
        }
    }

    public int getSampleRate() {
        return this.mSampleRate;
    }
}
