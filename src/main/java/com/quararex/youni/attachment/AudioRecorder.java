/*
 * Records microphone audio as AMR narrowband in a 3GP container to one fixed file in external
 * storage, stopping any audio playback first. Callers go through start, stop and release; release
 * also copes with a recorder that was never stopped.
 */
package com.quararex.youni.attachment;

import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public final class AudioRecorder{
    /**
     * Static, so every recorder shares it: 0 after stop, -1 otherwise; release uses it to decide
     * whether stop still has to run.
     */
    private static int recorderState = -1;
    final String filePath;
    final MediaRecorder recorder = new MediaRecorder();
    
    public AudioRecorder() {
            filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/youni_audio"
                + ".amr";
    }

    /**
     * The setup calls follow the order MediaRecorder needs: source, format, encoder, output file,
     * prepare, start. Setup failures return false; only a parent directory that cannot be created
     * throws IOException.
     */
    public final boolean start() throws IOException {
        AudioPlayer.stopCurrent();
        File file = new File(filePath);
        File partent = file.getParentFile();
        if (!partent.exists() && !partent.mkdirs()) 
        {
            throw new IOException("Path to file could not be created.");
        }
        boolean result = true;
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(filePath);
            recorder.prepare();
            recorder.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            result = false;
        } catch (Exception e2) {
            e2.printStackTrace();
            result = false;
        }
        return result;
    }

    public final int getAmplitude() {
        return recorder.getMaxAmplitude();
    }

    public final void stop() {
            recorder.stop();
            recorderState = 0;
    }

    public final void release() throws Exception {
            if (recorderState == 0) {
                recorder.reset();
                recorder.release();
                recorderState = -1;
            }
            else {
                try {
                    // Stopping a recorder that never started throws IllegalStateException; it is
                    // logged so reset and release still run.
                    recorder.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                recorder.reset();
                recorder.release();
                recorderState = -1;
            }
    }
}
