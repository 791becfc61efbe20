/*
 * Plays the audio attachment of one message at a time through a lazily created singleton that list
 * rows drive through static calls. playAudio and playOnEarpiece stop any current playback and bind
 * the row's view, button and progress bar. They then check that the subject names an existing .amr
 * file, and preparePlayer builds a MediaPlayer that startPlayer starts with a 100 ms tick posting
 * progress to progressHandler. Completion, proximity failures and outside stop calls end in
 * stopAndRelease, which frees the player, wake lock and sensor listener and restores volume. A
 * static map keeps per-message percent positions so a later play resumes there.
 */
package com.quararex.youni.attachment;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.data.MessageExtension;
import com.quararex.youni.sms.util.SmsHelper;
import com.quararex.youni.inbox.InboxItemHolder;
import com.quararex.youni.mms.ui.MessageItem;
import com.quararex.youni.mms.ui.MessageListItem;
import com.quararex.youni.mms.ui.UserProgressBar;
import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.utils.FileUtils2;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered with ProximitySensorHelper only during speaker playback, so onProximityChanged can
 * switch output between speaker and earpiece mid-clip.
 */
public final class AudioPlayer implements ProximitySensorHelper.ProximityCallback {
    /**
     * Created by bindPlayer, playAudio or playOnEarpiece on first use; only release() sets it back
     * to null.
     */
    private static AudioPlayer instance = null;
    /**
     * Static and overwritten by every bind or play call, so it always refers to the most recently
     * bound row's bar.
     */
    private static UserProgressBar progressBar = null;
    /**
     * Receives a what=0 message with the list position in arg1 after a renamed UNREAD clip
     * finishes; when null, nothing is sent.
     */
    private static Handler uiHandler = null;

    /**
     * Screen-dim lock taken for the clip's length plus five seconds and released in
     * releaseResources.
     */
    PowerManager.WakeLock wakeLock;
    /**
     * Music stream level from before raiseVolume lifted it; meaningful only while volumeRaised is
     * true.
     */
    int savedVolume;
    
    private Context context = null;
    private View itemView = null;
    private ImageButton playButton = null;
    private String fileName;
    private MessageItem currentItem = null;
    private MessageListItem listItem = null;
    private MediaPlayer player = null;
    /**
     * One timer thread serves every ProgressTask; release() cancels it for good and then discards
     * the instance.
     */
    private Timer timer = new Timer();
    private ProgressTask progressTask = null;
    private AudioManager audioManager = null;
    /**
     * Proximity helper: preparePlayer starts listening only for speaker playback on a device that
     * has the sensor, and releaseResources stops it.
     */
    private ProximitySensorHelper audioFocus = null;
    /**
     * Id of the bound message; it keys savedPositions and is compared with the row's tag before
     * the bar is updated.
     */
    private long messageId = 0;
    private Toast toast;
    /**
     * Set when the clip being played had an UNREAD name and was renamed; the completion listener
     * uses it to notify uiHandler.
     */
    private boolean isRenamed;

    /**
     * Maps a message id to the bar percent saved by savePositionAndStop (0-100, or -1 when no bar
     * was bound); preparePlayer consumes and removes the entry, release() clears all.
     */
    private static HashMap<Long, Integer> savedPositions = new HashMap<Long, Integer>();
    /**
     * Takes its context from AppContext rather than from a caller, so every later call reuses the
     * same one.
     */
    protected AudioPlayer() {
        context = AppContext.getInstance();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioFocus = new ProximitySensorHelper(context);
    }
    
    /**
     * Runs on the Timer thread every 100 ms; it only checks that audio is playing and leaves all
     * view work to progressHandler on the handler's thread.
     */
    private final class ProgressTask extends TimerTask {
        @Override
        public void run() {
            // Read once into a local so a concurrent null assignment cannot land between the null
            // check and isPlaying.
            MediaPlayer p = player;
            try {
                if (p != null && p.isPlaying()) {
                    progressHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
                }
            } catch (IllegalStateException e) {
                // isPlaying throws IllegalStateException on a player released in the meantime;
                // that tick is just skipped.
                e.printStackTrace();
            }
        }
    }

    final private static int MSG_UPDATE_PROGRESS = 0;

    /**
     * Created without a looper, so it runs on the thread that constructed the AudioPlayer; it
     * turns the playback position into a percent for the bar.
     */
    final Handler progressHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_UPDATE_PROGRESS:
                if (player != null) {
                    int current = player.getCurrentPosition();
                    int duration = player.getDuration();
                    if (duration > 0) {
                        // Multiplying before dividing keeps integer precision, e.g. 15000 ms into
                        // a 60000 ms clip gives 100*15000/60000 = 25; the duration check above
                        // prevents division by zero.
                        int pro = 100 * current / duration;
                        if (AudioPlayer.progressBar != null && itemView != null) {
                            MessageItem item = null;
                            if(itemView.getTag() instanceof MessageItem){
                                item = (MessageItem)itemView.getTag();
                            }
                            else if(itemView.getTag() instanceof InboxItemHolder){
                                item = ((InboxItemHolder)itemView.getTag()).message;
                            }
    
                            // Row views are recycled and the bar is static, so the percent is
                            // applied only while the view still shows the message being played.
                            if(item != null && item.getMsgId() == messageId){
                                progressBar.setPlayProgress(pro);
                            }
                        }
                    }
                }
                else {
                	// A tick that arrives after the player was cleared still puts back any raised
                	// volume; restoreVolume does nothing if volume was not raised.
                	restoreVolume();
                }
                break;
            }
        }
    };

    /**
     * True between raiseVolume lifting the music stream and restoreVolume setting savedVolume
     * back, so the level is restored at most once per raise.
     */
    boolean volumeRaised = false;
    private void raiseVolume() {
        AudioManager sys = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int curVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Raises only when below three quarters of maximum, e.g. max 15 gives 15*3/4 = 11 by
        // integer division, so level 8 is saved and raised to 11 while 12 is left alone.
        if (curVol < maxVol * 3 / 4) {
            String message = "raise volume from " + curVol + " to " + (maxVol * 3 / 4);
            DebugLog.log();
            savedVolume = curVol;
            volumeRaised = true;
            // Flag 0 changes the level without showing the system volume panel.
            sys.setStreamVolume(AudioManager.STREAM_MUSIC, maxVol * 3 / 4, 0);
        }
    }

    private void restoreVolume() {
        // Clearing the flag first turns later calls from the handler, completion and stop paths
        // into no-ops.
        if (volumeRaised) {
            volumeRaised = false;
            String message = "recover volume to " + savedVolume;
            DebugLog.log();
            AudioManager sys = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            sys.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
        }
    }

    /**
     * Handler told the list position of a renamed UNREAD row once its clip completes; release()
     * clears it.
     */
    public static void setHandler(Handler handler) {
        uiHandler = handler;
    }

    /**
     * When the clip ends, it resets the row's playing state and bar, may ask uiHandler to refresh
     * the renamed row, then tears down through stopAndRelease.
     */
    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public final void onCompletion(MediaPlayer mp) {
            try {
                if (playButton != null) {
                    // Rows from different lists carry either a MessageItem or an InboxItemHolder
                    // tag; any other tag is left untouched.
                    if(itemView.getTag() instanceof MessageItem){
                        ((MessageItem)itemView.getTag()).stopMediaPlaying();
                    }
                    else if(itemView.getTag() instanceof InboxItemHolder){
                        ((InboxItemHolder)itemView.getTag()).message.stopMediaPlaying();
                    }
                    if(progressBar != null){
                        progressBar.setPlayProgress(0);
                    }
                }
                // getPositionForView gives -1 when the view is not a child of the list, and in
                // that case no message is posted.
                if (isRenamed && listItem != null) {
                    int pos = -1;
                    if (listItem.getParent() instanceof ListView) {
                        pos = ((ListView) listItem.getParent()).getPositionForView(itemView);
                    }
                    if (pos != -1) {
                        Message msg = new Message();
                        msg.what = 0;
                        msg.arg1 = pos;
                        if (uiHandler != null) {
                            // Sent 100 ms later.
                            uiHandler.sendMessageDelayed(msg, 100);
                        }
                    }
                }
                stopAndRelease();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Opens fileName from the audio directory, routing it to the voice-call stream on the earpiece
     * when isForcible, otherwise to music on the speaker with proximity switching. On success it
     * leaves a prepared player, seeks to any saved percent and takes a wake lock. On any caught
     * failure it frees the half-built player and leaves player null, which callers check.
     */
    private void preparePlayer(Context context, String name, boolean isForcible, boolean isNotice) {
        fileName = name;
        // Kept local until prepare succeeds, so the player field never holds an unprepared
        // instance.
        MediaPlayer tmpPlayer = null;
        try {
            tmpPlayer = new MediaPlayer();
            tmpPlayer.setDataSource(context, Uri.fromFile(new File(AttachmentPaths.audioDir, fileName)));
            if (isForcible) {
                tmpPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            }
            else {
                tmpPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            // Synchronous prepare: it blocks the calling thread while the file is opened.
            tmpPlayer.prepare();
            player = tmpPlayer;
            if (isForcible) {
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(AudioManager.MODE_IN_CALL);
            }
            else {
                audioManager.setSpeakerphoneOn(true);
                audioManager.setMode(AudioManager.MODE_NORMAL);
                if (audioFocus != null) {
                    if (!audioFocus.isSensorMissing()) {
                        audioFocus.startListening(this);
                        // show a toast (for first three times played)
                        if (isNotice) {
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
                            // Counter goes 0, 1, 2, 3 across plays; once it reads 3 the check
                            // fails and no more notices are built.
                            int playedOnSpeakerTimes = preferences.getInt("audio_normal_play_count", 0);
                            if (playedOnSpeakerTimes < 3) {
                                preferences.edit().putInt("audio_normal_play_count", ++playedOnSpeakerTimes).commit();
                                LayoutInflater inflater=(LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                View layout=inflater.inflate(R.layout.custom_toast,null);
                                toast = new Toast(this.context);
                                toast.setView(layout);
                                toast.setDuration(Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                }
            }
            // The saved value is a percent, e.g. 40 of a 50000 ms clip seeks to 50000*40/100 =
            // 20000 ms; values 0, 100 and -1 leave playback at the start.
            int position = getSavedPosition(messageId);
            if (position > 0 && position < 100) {
                int dest = player.getDuration() * position / 100;
                player.seekTo(dest);
                if (AudioPlayer.progressBar != null) {
                    progressBar.setPlayProgress(position);
                }
            }
            // Removed whether used or not, so a saved position resumes at most one play.
            savedPositions.remove(messageId);

            PowerManager pm = (PowerManager)this.context.getSystemService(Context.POWER_SERVICE);
            // Not reference counted, so a single release frees it however often it was acquired;
            // ON_AFTER_RELEASE keeps the screen on a little after release.
            wakeLock = pm.newWakeLock(PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
            if (wakeLock != null) {
                wakeLock.setReferenceCounted(false);
                // Timed acquire of duration plus 5000 ms, e.g. a 30000 ms clip holds it for up to
                // 35000 ms even if no release call comes.
                wakeLock.acquire(player.getDuration() + 5 * 1000);
            }
            return;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after a caught exception; it also clears player when the failure came after
        // player was assigned.
        if (tmpPlayer != null) {
            tmpPlayer.release();
        }
        player = null;
    }

    /**
     * Shows the bar, raises volume, starts playback, then restarts ticks at once and every 100 ms,
     * cancelling any earlier task so only one ticks.
     */
    private void startPlayer(MediaPlayer p) {
        try {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            raiseVolume();
            p.start();
            if (timer != null) {
                if (progressTask != null) {
                    progressTask.cancel();
                }
                progressTask = new ProgressTask();
                timer.schedule(progressTask, 0, 100);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the play image for state 0 and the pause image for state 1: gray when boxId is 1,
     * otherwise green, or blue when the color_name preference is 1. Any other state keeps green
     * play. Needs currentItem to be non-null.
     */
    private void updatePlayButton(int state) {
        int resId = R.drawable.mms_play_btn_green;
        int colorName = ActivityStack.getUiPreferences(context).getInt("color_name", 0);
        currentItem.getAttachmentStatus();
        switch (state) {
        case 0: //stopped
            if (currentItem.boxId == 1) {
                resId = R.drawable.mms_play_btn_gray;
            }
            else {
                if (colorName == 1){
                    resId = R.drawable.mms_play_btn_blue;
                }
            }
            break;
        case 1: //started
            if (currentItem.boxId == 1) {
                resId = R.drawable.mms_pause_btn_gray;
            }
            else {
                resId = R.drawable.mms_pause_btn_green;
                if (colorName == 1) {
                    resId = R.drawable.mms_pause_btn_blue;
                }
            }
            break;
        default:
        }
        if(playButton != null)
        {
            playButton.setImageResource(resId);
        }
    }

    private boolean isNotUnread(String fileName) {
        // False only for a box-1 item whose name contains UNREAD anywhere; callers invert it to
        // decide on renaming.
        return (!(currentItem.getBoxId() == Integer.parseInt("1") && (fileName.indexOf("UNREAD") != -1)));
    }

    /**
     * Does nothing if newName already exists. Otherwise it updates the item's subject and the view
     * tag right away on the calling thread, while an AsyncTask renames the file and writes the new
     * subject to the SMS row. A zero message id keeps the in-memory change but skips the
     * background work.
     */
    private void renameAudioFile(View view, String origName, final String newName) {
        final File origFile = new File(AttachmentPaths.audioDir, origName);
        final File newFile = new File(AttachmentPaths.audioDir, newName);
        if (!newFile.exists()) {
            currentItem.setSubject(newName);
            if (view.getTag() instanceof MessageItem) {
                view.setTag(currentItem);
            } else if (view.getTag() instanceof InboxItemHolder) {
                ((InboxItemHolder) view.getTag()).message = currentItem;
            }
            final long msgId = currentItem.getMsgId();
            if (msgId != 0) {
                new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object... params) {
                        // The original file comes in as the first task argument; on success
                        // fileName follows the new name, so a proximity rebuild opens the renamed
                        // file.
                        if (((File[]) params)[0].renameTo(new File(AttachmentPaths.audioDir, newName))) {
                            fileName = newName;
                            ContentValues values = new ContentValues();
                            Context context = AppContext.getInstance();
                            String subject = MessageExtension.loadSubject(context, msgId, newName);
                            values.put("subject", subject);
                            // Returns the updated row count, or -1 when renameTo fails.
                            return context.getContentResolver().update(
                                    SmsHelper.getSmsUri(msgId), values, null,
                                    null);
                        } else {
                            return -1;
                        }
                    }

                }.execute(new File[]{origFile});
            }
        }
    }

    private static int getBarProgress() {
        // Returns -1 when no bar is bound, and savePositionAndStop can store that value.
        return progressBar != null ? progressBar.getPlayProgress() : -1;
    }

    /**
     * Returns -1 until an instance exists, otherwise the bound bar's percent.
     */
    public static int getCurrentProgress() {
        int result = -1;
        if (instance != null) {
            result = getBarProgress();
        }
        return result;
    }

    /**
     * Shared teardown for completion, new plays, abortRebuild, stopCurrent and release. It stops
     * ticks, resets the button and item state, zeroes the bar unless this message has a saved
     * position, then stops and frees the player and restores volume. Each step is guarded, so it
     * also runs with nothing playing.
     */
    private void stopAndRelease() {
        if (timer != null && progressTask != null) {
            progressTask.cancel();
        }
        if (playButton != null) {
            updatePlayButton(0);
            if (currentItem != null) {
                currentItem.stopMediaPlaying();
            }
        }
        // Leaving the bar alone when a position is saved keeps the resume point visible on the
        // row.
        if (progressBar != null && !hasSavedPosition(messageId)) {
            progressBar.setPlayProgress(0);
        }
        if (player != null && player.isPlaying()) {
            try {
                player.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        // Puts audio routing back to speaker and normal mode, stops proximity listening and frees
        // the wake lock; the player itself is freed just after.
        releaseResources();

        if (player != null) {
            player.release();
            player = null;
        }
        restoreVolume();
    }

    @Override
    public void onProximityChanged(boolean close) {
        // Ticks pause during the rebuild and restart at the end.
        if (timer != null && progressTask != null) {
            progressTask.cancel();
        }
        if (player != null && player.isPlaying()) {
            int curPos = player.getCurrentPosition();
            try {
                player.stop();
                player.release();
                // Restoring before raiseVolume below means the level it saves is the user's own
                // again.
                restoreVolume();
                player = null;
                player = new MediaPlayer();
                player.setDataSource(AppContext.getInstance(), Uri.fromFile(new File(
                        AttachmentPaths.audioDir, fileName)));
                if (close) {
                    player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                    audioManager.setSpeakerphoneOn(false);
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                } else {
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    audioManager.setSpeakerphoneOn(true);
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                }

                player.prepare();
                player.seekTo(curPos);
                // The listener was attached to the released player, so the new one needs it again.
                player.setOnCompletionListener(completionListener);
                raiseVolume();
                player.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                // A failed rebuild frees the new player and runs full teardown; returning skips
                // restarting the ticks.
                abortRebuild();
                return;
            } catch (IOException e) {
                e.printStackTrace();
                abortRebuild();
                return;
            }
        }
        
        // Also reached when nothing was playing; those ticks post only while a player is playing.
        if (timer != null) {
            if (progressTask != null) {
                progressTask.cancel();
            }
            progressTask = new ProgressTask();
            timer.schedule(progressTask, 0, 100);
        }
    }

    /**
     * Frees the half-built player itself, so stopAndRelease then finds player null and skips
     * stopping and freeing it.
     */
    private void abortRebuild() {
        if (player != null) {
            player.release();
            player = null;
        }
        stopAndRelease();
    }

    /**
     * Undoes only the routing, sensor and wake lock set up in preparePlayer; callers free the
     * player.
     */
    private void releaseResources() {
        if (audioFocus != null) {
            audioFocus.stopListening();
        }
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
        }
        if (wakeLock != null) {
            try {
                // Any exception from release is logged and ignored so teardown continues.
                wakeLock.release();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean hasSavedPosition(long msgId) {
        return savedPositions.containsKey(msgId);
    }

    /**
     * Returns the saved percent, or 0 when none, which preparePlayer treats as starting from the
     * beginning.
     */
    public static int getSavedPosition(long msgId) {
        return savedPositions.containsKey(msgId) ? savedPositions.get(msgId) : 0;
    }

    /**
     * Works like stopAndRelease but first saves the bar percent for the bound message and never
     * zeroes the bar, so a later play resumes there. Does nothing without an instance.
     */
    public static void savePositionAndStop() {
        if (instance != null) {
            // Saved even with no bar bound, as -1, which preparePlayer ignores.
            savedPositions.put(instance.messageId, getBarProgress());
            if (instance.timer != null && instance.progressTask != null) {
                instance.progressTask.cancel();
            }
            if (instance.playButton != null) {
                instance.updatePlayButton(0);
                if (instance.currentItem != null) {
                    instance.currentItem.stopMediaPlaying();
                }
            }
            if (instance.player != null && instance.player.isPlaying()) {
                try {
                    instance.player.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            instance.releaseResources();
            
            if (instance.player != null) {
                instance.player.release();
                instance.player = null;
            }
            instance.restoreVolume();
        }
    }

    public static boolean isPlayingMessage(long messageId) {
        if (instance == null)
            return false;
        // True only for the bound message while its player is actually playing.
        return (instance.messageId == messageId && instance.player != null && instance.player.isPlaying());
    }

    /**
     * AudioRecorder.start calls this before recording; it does nothing when no instance exists.
     */
    public static void stopCurrent() {
        if (instance != null) {
            instance.stopAndRelease();
        }
    }

    /**
     * Rebinds the singleton to a row view and bar without touching the player, and shows the pause
     * image (state 1).
     */
    public static void bindPlayer(View view, UserProgressBar bar) {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        instance.itemView = view;
        instance.playButton = (ImageButton)view.findViewById(R.id.audio_play_btn);

        AudioPlayer.progressBar = bar;
        if(view.getTag() instanceof MessageItem){
            instance.currentItem = (MessageItem)(view.getTag());
        }
        else if(view.getTag() instanceof InboxItemHolder){
            instance.currentItem = ((InboxItemHolder)(view.getTag())).message;
        }
        // If the tag is neither type, the previous currentItem is used, which is null on a fresh
        // instance.
        instance.messageId = instance.currentItem.getMsgId();
        instance.updatePlayButton(1);
    }

    /**
     * Plays the row's message after stopping anything already playing; isRequestedEarpiece picks
     * the earpiece route and showNotice allows the speaker notice toast. A missing or non-.amr
     * subject shows an unavailable toast and resets the row. A valid name whose file is absent
     * also starts a download, and a player that fails to prepare shows an error toast.
     */
    public static void playAudio(View view, UserProgressBar bar, boolean isRequestedEarpiece, boolean showNotice, MessageListItem listItem) {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        AudioPlayer.progressBar = bar;
        // Runs while the previous row's button and item are still bound, so those are reset, while
        // the bar reset hits the newly set bar.
        instance.stopAndRelease();
        try {
            instance.itemView = view;
            instance.playButton = (ImageButton)view.findViewById(R.id.audio_play_btn);
            // A null view or tag throws NullPointerException in this block, which is caught and
            // ends the call.
            instance.currentItem = ((MessageItem)view.getTag());
            instance.currentItem.startMediaPlaying();
            instance.messageId = instance.currentItem.getMsgId();
            instance.listItem = listItem;
            instance.updatePlayButton(1);
        } catch (NullPointerException e) {
            e.printStackTrace();
            return;
        }
        String subject = instance.currentItem.getSubject();
        // The subject holds the attachment's file name, e.g. UNREADvoice.amr, and only names
        // ending in .amr are played.
        if (subject == null || !subject.endsWith(".amr")) {
            Toast.makeText(instance.context, R.string.audio_attachment_unavailable,
                    Toast.LENGTH_SHORT).show();
            instance.updatePlayButton(0);
            instance.currentItem.stopMediaPlaying();
            return;
        }
        if (!FileUtils2.existsIn(subject, AttachmentPaths.audioDir)) {
            Toast.makeText(instance.context, R.string.audio_attachment_unavailable,
                    Toast.LENGTH_SHORT).show();
            instance.updatePlayButton(0);
            instance.currentItem.stopMediaPlaying();
            instance.currentItem.startDownload();
            return;
        }
        instance.preparePlayer(instance.context, subject, isRequestedEarpiece, showNotice);
        if (instance.player == null) {
            Toast.makeText(instance.context, R.string.audio_attachment_error, Toast.LENGTH_SHORT).show();
            instance.updatePlayButton(0);
            instance.currentItem.stopMediaPlaying();
            return;
        }
        
        instance.isRenamed = false;
        // A box-1 file whose name contains UNREAD loses its first six characters, the length of
        // UNREAD, e.g. UNREADvoice.amr becomes voice.amr.
        if (!instance.isNotUnread(instance.fileName)) {
            instance.isRenamed = true;
            String newName = instance.fileName.substring(6);
            instance.renameAudioFile(view, instance.fileName, newName);
        }
        // Attached after the rename decision, so completion sees the final isRenamed.
        instance.player.setOnCompletionListener(instance.completionListener);
        instance.startPlayer(instance.player);
    }

    /**
     * Follows the same checks as playAudio but prepares with false, false: music stream on the
     * speaker with proximity switching and no notice toast. It binds neither a play button nor a
     * listItem.
     */
    public static void playOnEarpiece(View view, UserProgressBar bar) {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        AudioPlayer.progressBar = bar;
        instance.stopAndRelease();
        try {
            instance.itemView = view;
            instance.currentItem = (MessageItem) instance.itemView.getTag();
            // A row without a tag returns here, after the previous playback has already been
            // stopped.
            if (instance.currentItem == null) {
                return;
            }
            instance.currentItem.startMediaPlaying();
            instance.messageId =  instance.currentItem.getMsgId();
        } catch (NullPointerException e) {
            e.printStackTrace();
            return;
        }
        String subject = instance.currentItem.getSubject();
        if (subject == null || !subject.endsWith(".amr")) {
            Toast.makeText(instance.context, R.string.audio_attachment_unavailable, Toast.LENGTH_SHORT).show();
            instance.currentItem.stopMediaPlaying();
            return;
        }
        if (!FileUtils2.existsIn(subject, AttachmentPaths.audioDir)) {
            Toast.makeText(instance.context, R.string.audio_attachment_unavailable, Toast.LENGTH_SHORT).show();
            instance.currentItem.stopMediaPlaying();
            instance.currentItem.startDownload();
            return;
        }
        instance.preparePlayer(instance.context, subject, false, false);
        if (instance.player == null) {
            Toast.makeText(instance.context, R.string.audio_attachment_error, Toast.LENGTH_SHORT).show();
            instance.currentItem.stopMediaPlaying();
            return;
        }

        instance.isRenamed = false;
        if (!instance.isNotUnread(instance.fileName)) {
            instance.isRenamed = true;
            String newName = instance.fileName.substring(6);
            instance.renameAudioFile(view, instance.fileName, newName);
        }
        instance.player.setOnCompletionListener(instance.completionListener);
        instance.startPlayer(instance.player);
    }

    /**
     * Full shutdown: it forgets every saved position, tears down playback, cancels the timer for
     * good and drops the singleton and static references, so the next play call builds a fresh
     * instance.
     */
    public static void release() {
        savedPositions.clear();
        if (instance != null) {
            instance.stopAndRelease();
            if (instance.timer != null) {
                instance.timer.cancel();
            }
            instance.context = null;
            if (instance.audioFocus != null) {
                instance.audioFocus.stopListening();
            }
            instance.audioFocus = null;
            instance.audioManager = null;
            instance.itemView = null;
            instance.currentItem = null;
            instance = null;
        }
        progressBar = null;
        uiHandler = null;
    }

}
