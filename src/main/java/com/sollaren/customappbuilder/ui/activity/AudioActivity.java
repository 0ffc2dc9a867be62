/*
 * Records one mono AAC clip from the microphone, plays it back, lets the user delete and re-record
 * it, and returns the outcome to the caller in a result intent. Control runs through a four-value
 * mode field (RECORD, RECORDING, PLAY, PLAYBACK). The action button's click handler makes most
 * transitions, and onPause, the recorder and player listeners reuse it through performClick.
 * setUiMode maps each mode to view visibility and the keep-screen-on flag. A shared Handler runs
 * self-reposting timers for the mm:ss label, the seek bar and the amplitude meter. The file named
 * by audioFileName is recorded to, played, and deleted in onDestroy unless close saved it or an
 * existing clip is being edited.
 */
package com.sollaren.customappbuilder.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment;
import com.sollaren.customappbuilder.ui.view.AudioAmplitudeMeter;
import com.sollaren.customappbuilder.utilities.LocaleManager;
import com.sollaren.customappbuilder.utilities.PermissionManager;
import com.sollaren.customappbuilder.utilities.PermissionManagerListener;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.R;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages all the audio recording, playback, and deletion functions of the device.
 */
public class AudioActivity extends BaseFragmentActivity implements ISaveWork, ConfirmDialogFragment.Listener {

    /**
     * Start the editor with an existing audio file.
     */
    public static String AUDIO_FILE_NAME = "audio_file_name";
    /**
     * Set the duration of an existing audio file in milliseconds.
     */
    public static String AUDIO_DURATION = "audio_duration";
    /**
     * Set the upper bound of audio duration in milliseconds.
     */
    public static String MAX_AUDIO_DURATION = "max_audio_duration";
    /**
     * If the user clicks Delete on an existing audio file, this will be true.
     */
    public static String EXISTING_AUDIO_DELETED = "existing_audio_deleted";
    /**
     * Put the editor into a read-only mode and hide the delete button.
     */
    public static String READ_ONLY = "read_only";
    /**
     * The result of the audio editor.
     */
    public static String RESULT = "result";
    /**
     * Values placed under the RESULT extra; the activity result code itself is always
     * Activity.RESULT_OK, so the caller tells save from cancel only by this extra.
     */
    public static int RESULT_SAVE = 0;
    public static int RESULT_CANCEL = 1;
    /**
     * Provides a temp audio file name that a new recording is made to once an existing recording is deleted.
     */
    public static String TEMP_AUDIO_FILE_NAME = "temp_audio_file_name";
    /**
     * The previously decrypted audio file name. This file needs to be deleted when the audio editor is destroyed.
     */
    public static String TEMP_DECRYPTED_AUDIO_FILE_NAME = "temp_decrypted_audio_file_name";

    /**
     * Used to confirm that the existing audio file should be deleted when the Delete button is tapped.
     */
    public static final int DIALOG_ID_AUDIO_DELETE = 1;

    /**
     * The default max recording time = 2 minutes.
     */
    private static final int MAX_DEFAULT_AUDIO_DURATION = 120 * 1000;
    /**
     * Every 250ms seems a smooth update rate.
     */
    private static final int MODE_TIMER_UPDATE_RATE = 250;
    /**
     * Seems a smooth update for height of the amplitude bars.
     */
    private static final int AUDIO_AMPLITUDE_METER_UPDATE_RATE = 100;
    /**
     * Applied to MediaRecorder.getMaxAmplitude() before it reaches the meter: 3 on Android N (API
     * 24) and later, 1 before, so a raw reading of 5000 becomes 15000 on N.
     */
    private static final int AUDIO_AMPLITUDE_MULTIPLIER = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? 3 : 1);
    /**
     * Bits per second for the AAC encoder; used with one channel and the sampling rate below in
     * startRecording.
     */
    private static final int AUDIO_ENCODING_BIT_RATE = 32000;
    /**
     * Sampling rate in Hz passed to MediaRecorder.setAudioSamplingRate.
     */
    private static final int AUDIO_SAMPLING_RATE = 11025;

    /**
     * Transitions made by the click handler: RECORD to RECORDING, RECORDING to PLAY (or back to
     * RECORD when the clip is too short or the stop fails), PLAY to PLAYBACK and PLAYBACK to PLAY.
     */
    private static final int MODE_RECORD = 0;
    private static final int MODE_RECORDING = 1;
    /**
     * A recording is available and ready to be played from the current audioFileName.
     */
    private static final int MODE_PLAY = 2;
    /**
     * The player is running; only in this mode do seek bar drags move the playback position.
     */
    private static final int MODE_PLAYBACK = 3;

    private static final Logger Log = LoggerFactory.getLogger(AudioActivity.class);

    /**
     * The audio file name initially passed in via the intent.
     */
    private String audioFileName;
    /**
     * Temporary decrypted copy of the audio file, which will be deleted when the activity is destroyed.
     */
    private String tempDecryptedAudioFileName;
    /**
     * A new recording made after deleting an existing one goes to this temporary file, so the original is not touched.
     */
    private String tempAudioFileName;
    /**
     * The duration (length of the audio file that is being recorded or played). 
     */
    private int audioDuration;
    /**
     * The max duration of a recording, passed in via the intent.
     */
    private int maxAudioDuration;
    /**
     * Only hides the Delete button in PLAY mode; recording is still reachable from RECORD mode.
     */
    private boolean readOnly;
    /**
     * Becomes true when an existing clip is deleted through the confirm dialog; kept across
     * restore and reported to the caller on cancel.
     */
    private boolean existingAudioDeleted;
    /**
     * Created in onCreate before the first requestPermissions call; onRequestPermissionsResult
     * forwards to it, so it must exist before any permission result arrives.
     */
    private PermissionManager permissionManager;

    // Views
    private ViewGroup meterSeekContainer;
    private ViewGroup bottomNavBar;
    private TextView recordingLabel;
    private TextView modeLabel;
    private AudioAmplitudeMeter audioAmplitudeMeter;
    private SeekBar audioSeekbar;
    private TextView timerLabel;
    private ImageView audioAction;
    private Button deleteButton;
    private Button saveButton;
    private Button cancelButton;
    private Button doneButton;

    /**
     * Starts in RECORD; onCreate switches to PLAY when a positive duration is known.
     */
    private int mode = MODE_RECORD;
    /**
     * Used to assess whether we should show the Done button instead of the Save button.
     */
    private boolean editExistingAudio;
    /**
     * Non-null only between startRecording and stopRecording; the amplitude runnable stops once
     * this is null.
     */
    private MediaRecorder mediaRecorder;
    /**
     * Non-null only between startPlaying and stopPlaying, which releases it and clears the field.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Created on first use by either updater and shared by both, so both runnables run on the same
     * looper thread as the click handler.
     */
    private Handler handler;
    /**
     * Reset by startElapsedTimeUpdater at each start; computeAudioDuration measures the recording
     * length from it.
     */
    private long startElapsedRealtime;
    /**
     * Timestamp of the previous timer tick, so each tick adds only the time since the last one.
     */
    private long lastElapsedRealtime;
    /**
     * The total cumulative realtime elapsed.
     */
    private long elapsedRealtimeTotal;
    /**
     * Label colors resolved once in onCreate so setUiMode can switch them without resource
     * lookups.
     */
    private int darkGray;
    private int green;
    private int red;
    /**
     * If the user does not tap Save or Cancel, we will delete the audio file as a result of the activity being discarded.
     */
    private boolean deleteAudioFile = true;

    /**
     * The length of a recording is taken from elapsed wall-clock time since
     * startElapsedTimeUpdater, not from the recorder, and capped at the maximum. Example: started
     * at 10000, now 14500, max 120000 gives 4500; an elapsed 121000 gives 120000.
     */
    private int computeAudioDuration() {
        int realtime = (int) (SystemClock.elapsedRealtime() - startElapsedRealtime);
        realtime = Math.min(realtime, maxAudioDuration);
        return realtime;
    }

    /**
     * Builds the result for the caller and finishes. The decrypted temp name is always returned.
     * On save the temp name, current file name and duration go back and deleteAudioFile is
     * cleared, so onDestroy keeps the file; on cancel only the deleted flag is added.
     */
    private void close(int returnValue) {
        Intent intent = new Intent();
        intent.putExtra(TEMP_DECRYPTED_AUDIO_FILE_NAME, tempDecryptedAudioFileName);
        if (returnValue == RESULT_SAVE) {
            intent.putExtra(TEMP_AUDIO_FILE_NAME, tempAudioFileName);
            intent.putExtra(AUDIO_FILE_NAME, audioFileName);
            intent.putExtra(AUDIO_DURATION, audioDuration);
            // Indicate that the file should persist.
            deleteAudioFile = false;
        } else {
            intent.putExtra(EXISTING_AUDIO_DELETED, existingAudioDeleted);
        }
        intent.putExtra(RESULT, returnValue);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Removes whatever file audioFileName names now, which after a confirmed delete is the temp
     * file rather than the original; a missing file is skipped. Runs before each recording, after
     * a too-short or failed recording and from onDestroy.
     */
    private void deleteAudioFile() {
        File file = new File(audioFileName);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Skips a null or empty name; onDestroy runs it on every exit, saved or not.
     */
    private void deleteTempDecryptedAudioFile() {
        if (!TextUtils.isEmpty(tempDecryptedAudioFileName)) {
            File file = new File(tempDecryptedAudioFileName);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Always reports false through ISaveWork.
     */
    @Override
    public boolean canSaveWork() {
        return false;
    }

    /**
     * Only the delete dialog is handled. The positive answer resets to RECORD with duration 0 and
     * a timer of 00:00 over the maximum (00:00 / 02:00 with the default), then points
     * audioFileName at the temp file so the original on disk is untouched. Clearing
     * editExistingAudio makes PLAY show Save instead of Done and lets onDestroy delete the new
     * temp recording if it is not saved.
     */
    @Override
    public void dialogPositive(int id, Object userData) {
        switch (id) {
            case DIALOG_ID_AUDIO_DELETE:
                // Start a new recording.
                audioDuration = 0;
                mode = MODE_RECORD;
                setUiMode(mode);
                updateTimerLabel(0, maxAudioDuration);
                // Record into the temp file; the existing recording is only flagged as deleted.
                audioFileName = tempAudioFileName;
                // The deleted flag is raised only when the clip being deleted was the original;
                // deleting a fresh recording leaves it as it was.
                if (editExistingAudio) {
                    existingAudioDeleted = editExistingAudio;
                }
                editExistingAudio = false;
                break;
            default:
        }
    }

    /**
     * Keep leaves mode, file name and flags unchanged.
     */
    @Override
    public void dialogNegative(int id, Object userData) {
    }

    /**
     * Because super is not called, the back key never finishes the activity, so leaving normally
     * goes through close.
     */
    @Override
    public void onBackPressed() {
        // The system back button is disabled; the user has to make a selection.
    }

    /**
     * Reapplies the culture selected in DataAccess after each configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        LocaleManager.setLocale(this, DataAccess.getInstance().getSelectedCulture());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hide title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Set the view.
        setContentView(R.layout.activity_audio);
        Intent intent = getIntent();
        audioFileName = intent.getStringExtra(AUDIO_FILE_NAME);
        tempDecryptedAudioFileName = intent.getStringExtra(TEMP_DECRYPTED_AUDIO_FILE_NAME);
        tempAudioFileName = intent.getStringExtra(TEMP_AUDIO_FILE_NAME);
        readOnly = intent.getBooleanExtra(AudioActivity.READ_ONLY, false);
        // On restore, a positive duration resumes in PLAY mode. Otherwise the mode stays RECORD,
        // because onPause has already stopped any recording. editExistingAudio is rebuilt from
        // the intent duration and the deleted flag.
        if (savedInstanceState != null) {
            // We are being restored.
            audioDuration = savedInstanceState.getInt(AUDIO_DURATION, 0);
            // A positive saved duration means a clip exists, so the restored screen opens in PLAY.
            if (audioDuration > 0) {
                mode = MODE_PLAY;
            }
            existingAudioDeleted = savedInstanceState.getBoolean(EXISTING_AUDIO_DELETED, false);
            // The original clip is still being edited only if the caller supplied a duration and
            // it was not deleted; for example an intent duration of 5000 with the flag false gives
            // true.
            editExistingAudio = intent.getIntExtra(AUDIO_DURATION, 0) > 0 && !existingAudioDeleted;
            // Restored from state because dialogPositive may have switched the name to the temp
            // file.
            audioFileName = savedInstanceState.getString(AUDIO_FILE_NAME);
        } else {
            // Fresh start: a positive duration from the caller means an existing clip, which
            // starts in PLAY and shows Done instead of Save.
            audioDuration = intent.getIntExtra(AUDIO_DURATION, 0);
            if (audioDuration > 0) {
                // We are editing an existing audio file.
                mode = MODE_PLAY;
                editExistingAudio = true;
            }
        }
        // Read on both paths; without the extra the cap is MAX_DEFAULT_AUDIO_DURATION, 120000 ms.
        maxAudioDuration = intent.getIntExtra(MAX_AUDIO_DURATION, MAX_DEFAULT_AUDIO_DURATION);
        Log.debug("Audio amplitude multiplier={}", AUDIO_AMPLITUDE_MULTIPLIER);
        // Computed the colors.
        Resources resources = getResources();
        darkGray = resources.getColor(R.color.black_65);
        green = resources.getColor(R.color.audio_green);
        red = resources.getColor(R.color.audio_red);
        // Wire the UI.

        recordingLabel = (TextView) findViewById(R.id.audio_label_recording);
        audioAmplitudeMeter = (AudioAmplitudeMeter) findViewById(R.id.audio_amplitude_meter);
        timerLabel = (TextView) findViewById(R.id.audio_label_timer);
        audioSeekbar = (SeekBar) findViewById(R.id.audio_seekbar);

        audioAction = (ImageView) findViewById(R.id.audio_button_action);
        modeLabel = (TextView) findViewById(R.id.audio_label_mode);
        bottomNavBar = (ViewGroup) findViewById(R.id.audio_bottom_nav_bar);
        deleteButton = (Button) findViewById(R.id.audio_button_delete);
        saveButton = (Button) findViewById(R.id.audio_button_save);
        cancelButton = (Button) findViewById(R.id.audio_button_cancel);
        doneButton = (Button) findViewById(R.id.audio_button_done);

        meterSeekContainer = (ViewGroup) findViewById(R.id.audio_meter_seek_container);

        // Delete only asks for confirmation; the change happens in dialogPositive.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteConfirmDialog();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close(RESULT_SAVE);
            }
        });
        // Cancel closes without saving; close still reports the deleted flag.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close(RESULT_CANCEL);
            }
        });
        // Done is visible only while an existing clip is being edited, and returns the same cancel
        // result as Cancel, leaving that clip in place.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close(RESULT_CANCEL);
            }
        });
        // The central state machine: each tap moves mode one step, and onPause and the recorder
        // and player listeners call performClick to reuse these same transitions.
        audioAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode == MODE_RECORD) {

                    // Without microphone permission the request is shown again and mode stays
                    // RECORD, so the next tap retries.
                    if (!PermissionManager.checkPermission(AudioActivity.this, Manifest.permission.RECORD_AUDIO)) {
                        requestPermissions();
                        return;
                    }

                    // Start a recording.
                    if (startRecording()) {
                        mode = MODE_RECORDING;
                        setUiMode(mode);
                        startElapsedTimeUpdater();
                        startAudioAmplitudeMeterUpdater();
                    }
                } else if (mode == MODE_RECORDING) {
                    // Stop the recording.
                    if (stopRecording()) {
                        // The recorder has already stopped, so the clock is read here; a recording
                        // ended by the maximum-duration event caps at maxAudioDuration.
                        audioDuration = computeAudioDuration();
                        // Shorter clips are thrown away: 800 ms returns to RECORD and deletes the
                        // file, 1500 ms moves to PLAY with a label of 00:00 / 00:01.
                        if (audioDuration >= 1000) {
                            // Audio duration is at least one second - save what we have.
                            mode = MODE_PLAY;
                            setUiMode(mode);
                            updateTimerLabel(0, audioDuration);
                            if (Utilities.isFeaturePhone()) {
                                saveButton.requestFocus();
                            }
                        } else {
                            // Delete the audio file.
                            Log.error("audioAction.OnClickListener(): Audio duration {} is less than 1 second - discarding", audioDuration);
                            mode = MODE_RECORD;
                            audioDuration = 0;
                            setUiMode(mode);
                            deleteAudioFile();
                        }
                    } else {
                        // Stop failed; stopRecording has already released the recorder, and the
                        // file is deleted on its exception and permission paths.
                        mode = MODE_RECORD;
                        audioDuration = 0;
                        setUiMode(mode);
                    }
                } else if (mode == MODE_PLAY) {
                    // PLAYBACK starts only if the player was created and started; its timer counts
                    // up to audioDuration.
                    if (startPlaying()) {
                        mode = MODE_PLAYBACK;
                        setUiMode(mode);
                        startElapsedTimeUpdater();
                    }
                } else if (mode == MODE_PLAYBACK) {
                    // Stops and releases the player; the label goes back to zero over the clip
                    // length.
                    stopPlaying();
                    mode = MODE_PLAY;
                    setUiMode(mode);
                    updateTimerLabel(0, audioDuration);
                }
            }
        });
        // Only user drags during playback move the player, and elapsedRealtimeTotal is set to the
        // same position so the next timer tick counts on from there; dragging to 30000 shows
        // 00:30.
        audioSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && mode == MODE_PLAYBACK && mediaPlayer != null) {
                    elapsedRealtimeTotal = progress;
                    mediaPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Initial screen: for an existing 45000 ms clip the label reads 00:00 / 00:45, otherwise
        // zero over the maximum.
        setUiMode(mode);
        updateTimerLabel(0, audioDuration > 0 ? audioDuration : maxAudioDuration);

        permissionManager = new PermissionManager(this);
        // Asks for the microphone on every creation, including restores after rotation.
        requestPermissions();
    }

    /**
     * deleteAudioFile is true unless close saved the file or onPause cleared it. An existing clip
     * being edited is never deleted here, and the decrypted temp copy is removed on every path.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (deleteAudioFile) {
            // User has moved away from the activity without tapping the save button.
            if (!editExistingAudio) {
                deleteAudioFile();
            }
        }
        deleteTempDecryptedAudioFile();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the flag first keeps the file through a destroy that follows the pause, such as
        // a rotation. The click then stops recording or playback through the normal path, so a
        // stopped recording lands in PLAY and its duration is saved for restore; a clip under one
        // second is still deleted by that click.
        if (mode == MODE_RECORDING || mode == MODE_PLAYBACK) {
            deleteAudioFile = false;  // Keep the audio file when the activity is destroyed.

            // Stop the recording or playback.
            audioAction.performClick();
        }
    }

    /**
     * PermissionManager matches results to the listeners given in requestPermissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Redirect requested permissions to PermissionManager.
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * On screen rotation, save the audio state so that it is restored in onCreate().
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Mode is not saved; onCreate derives it from the saved duration.
        super.onSaveInstanceState(outState);
        outState.putInt(AUDIO_DURATION, audioDuration);
        outState.putBoolean(EXISTING_AUDIO_DELETED, existingAudioDeleted);
        // Keeps a switch to the temp file across rotation, since the intent still holds the
        // original name.
        outState.putString(AUDIO_FILE_NAME, audioFileName);
    }

    /**
     * Requests only RECORD_AUDIO. A denial shows a message, a never-ask-again denial shows a
     * message and opens the app settings, and success only logs; the last argument is the
     * rationale message resource.
     */
    private void requestPermissions() {


        String[] permission = new String[]{
                Manifest.permission.RECORD_AUDIO
        };
        permissionManager.requestPermissions(permission,
                new PermissionManagerListener() {
                    @Override
                    public void onDenied(String permissionsRequested, String permissionsDenied) {
                        Log.debug(
                                "PermissionManager.onDenied(): permissionsRequested={}, permissionsDenied={}",
                                permissionsRequested,
                                permissionsDenied);
                        Utilities.showMessage(AudioActivity.this, getString(R.string.required_permissions_message_2));
                    }

                    @Override
                    public void onNeverAskAgain(String permissionsRequested, String permissionsDenied) {
                        Log.debug(
                                "PermissionManager.onNeverAskAgain(): permissionsRequested={}, permissionsDenied={}",
                                permissionsRequested,
                                permissionsDenied);
                        Utilities.showMessage(AudioActivity.this, getString
                                (R.string.required_permissions_message_audio));
                        permissionManager.showAppSettings();
                    }

                    @Override
                    public void onSuccess(String permissionsApproved) {
                        Log.debug("PermissionManager.onSuccess(): permissionsApproved={}", permissionsApproved);

                    }
                }, R.string.required_permissions_message);
    }

    /**
     * Every branch sets the same views, so the screen depends only on the mode passed, not on the
     * one before. Keep-screen-on is added only for RECORDING and PLAYBACK and cleared for the
     * other two; an unknown mode changes nothing.
     */
    private void setUiMode(int mode) {
        switch (mode) {
            case MODE_RECORD:
                recordingLabel.setVisibility(View.INVISIBLE);
                meterSeekContainer.setVisibility(View.INVISIBLE);
                audioAmplitudeMeter.setVisibility(View.GONE);
                audioSeekbar.setVisibility(View.GONE);
                timerLabel.setVisibility(View.VISIBLE);
                timerLabel.setTextColor(darkGray);
                audioAction.setVisibility(View.VISIBLE);
                audioAction.setImageResource(R.drawable.ic_audio_handset_record_96w);
                modeLabel.setVisibility(View.VISIBLE);
                modeLabel.setText(R.string.record);
                bottomNavBar.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.GONE);
                saveButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
                doneButton.setVisibility(View.GONE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            case MODE_RECORDING:
                recordingLabel.setVisibility(View.VISIBLE);
                recordingLabel.setText(R.string.recording);
                meterSeekContainer.setVisibility(View.VISIBLE);
                audioAmplitudeMeter.setVisibility(View.VISIBLE);
                audioSeekbar.setVisibility(View.GONE);
                timerLabel.setVisibility(View.VISIBLE);
                timerLabel.setTextColor(green);
                audioAction.setVisibility(View.VISIBLE);
                audioAction.setImageResource(R.drawable.ic_audio_handset_stop_96w);
                modeLabel.setVisibility(View.VISIBLE);
                modeLabel.setText(R.string.stop);
                bottomNavBar.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                saveButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                doneButton.setVisibility(View.GONE);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            case MODE_PLAY:
                recordingLabel.setVisibility(View.INVISIBLE);
                meterSeekContainer.setVisibility(View.INVISIBLE);
                audioAmplitudeMeter.setVisibility(View.GONE);
                audioSeekbar.setVisibility(View.GONE);
                timerLabel.setVisibility(View.VISIBLE);
                // Set to red if the audio length == maxAudioDuration.
                if (audioDuration >= maxAudioDuration) {
                    timerLabel.setTextColor(red);
                } else {
                    timerLabel.setTextColor(darkGray);
                }
                audioAction.setVisibility(View.VISIBLE);
                audioAction.setImageResource(R.drawable.ic_audio_handset_play_96w);
                modeLabel.setVisibility(View.VISIBLE);
                modeLabel.setText(R.string.play);
                bottomNavBar.setVisibility(View.VISIBLE);
                // Read-only hides Delete; Save and Done are mutually exclusive, with Done shown
                // only while the original clip is still the one being edited.
                deleteButton.setVisibility((readOnly ? View.GONE : View.VISIBLE));
                saveButton.setVisibility((editExistingAudio ? View.GONE : View.VISIBLE));
                cancelButton.setVisibility(View.GONE);
                doneButton.setVisibility((editExistingAudio ? View.VISIBLE : View.GONE));
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            case MODE_PLAYBACK:
                recordingLabel.setVisibility(View.VISIBLE);
                recordingLabel.setText(R.string.playback);
                meterSeekContainer.setVisibility(View.VISIBLE);
                audioAmplitudeMeter.setVisibility(View.GONE);
                audioSeekbar.setVisibility(View.VISIBLE);
                timerLabel.setVisibility(View.VISIBLE);
                timerLabel.setTextColor(darkGray);
                audioAction.setVisibility(View.VISIBLE);
                audioAction.setImageResource(R.drawable.ic_audio_handset_stop_96w);
                modeLabel.setVisibility(View.VISIBLE);
                modeLabel.setText(R.string.stop);
                bottomNavBar.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                saveButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                doneButton.setVisibility(View.GONE);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            default:
        }
    }

    /**
     * The dialog answers through dialogPositive or dialogNegative with DIALOG_ID_AUDIO_DELETE;
     * Delete is the positive button and Keep the negative one.
     */
    private void showDeleteConfirmDialog() {
        ConfirmDialogFragment.newInstance(
                DIALOG_ID_AUDIO_DELETE,
                R.string.audio_delete_confirm,
                R.string.delete,
                R.string.keep,
                null)
                .show(fragmentManager, ConfirmDialogFragment.class.getName());
    }

    /**
     * Update the AudioAmplitudeMeter.
     */
    private void startAudioAmplitudeMeterUpdater() {
        if (handler == null) {
            handler = new Handler();
        }
        // First sample after 100 ms, then reposts every 100 ms while the recorder exists and mode
        // is RECORDING; the chain stops after stopRecording clears the recorder or the mode
        // changes. getMaxAmplitude returns the peak since the previous call, so each bar reflects
        // about the last 100 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mediaRecorder != null) {
                    int amplitude = mediaRecorder.getMaxAmplitude() * AUDIO_AMPLITUDE_MULTIPLIER;
                    audioAmplitudeMeter.setAmplitude(amplitude);
                    if (mode == MODE_RECORDING) {
                        handler.postDelayed(this, AUDIO_AMPLITUDE_METER_UPDATE_RATE);
                    }
                }
            }
        }, AUDIO_AMPLITUDE_METER_UPDATE_RATE);
    }

    /**
     * Used for time and SeekBar updates.
     */
    private void startElapsedTimeUpdater() {
        // Reset before the first tick; computeAudioDuration later subtracts this start time.
        startElapsedRealtime = SystemClock.elapsedRealtime();
        if (handler == null) {
            handler = new Handler();
        }
        // This local hides the field: the cap while recording, the clip length while playing. The
        // runnable captures it, so the label reads 00:07 / 02:00 while recording and 00:07 / 00:45
        // while playing a 45000 ms clip.
        final long maxAudioDuration = (mode == MODE_RECORDING ? this.maxAudioDuration : audioDuration);
        updateTimerLabel(0, maxAudioDuration);
        if (mode == MODE_PLAYBACK) {
            updateSeekBar(0, maxAudioDuration);
        }
        lastElapsedRealtime = SystemClock.elapsedRealtime();
        // Each session counts from zero; the seek bar listener may overwrite this total during
        // playback.
        elapsedRealtimeTotal = 0;
        // Ticks about every 250 ms but adds the measured time since the last tick, so late
        // callbacks do not make the label fall behind. The chain ends at the first tick after mode
        // leaves RECORDING and PLAYBACK.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (mode == MODE_RECORDING || mode == MODE_PLAYBACK) {
                    long currentElapsedRealtime = SystemClock.elapsedRealtime();
                    long elapsedRealtime = currentElapsedRealtime - lastElapsedRealtime;
                    lastElapsedRealtime = currentElapsedRealtime;
                    elapsedRealtimeTotal += elapsedRealtime;
                    updateTimerLabel(elapsedRealtimeTotal, maxAudioDuration);
                    if (mode == MODE_PLAYBACK) {
                        updateSeekBar(elapsedRealtimeTotal, maxAudioDuration);
                    }
                    handler.postDelayed(this, MODE_TIMER_UPDATE_RATE);
                }
            }
        }, MODE_TIMER_UPDATE_RATE);
    }

    private boolean startPlaying() {
        try {
            // MediaPlayer.create returns an already prepared player, or null on failure; the null
            // case throws NullPointerException at the next call, which the catch below handles.
            mediaPlayer = MediaPlayer.create(AudioActivity.this, Uri.parse(audioFileName));
            // End of the clip taps the action button, which in PLAYBACK stops and returns to PLAY.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    audioAction.performClick();
                }
            });
            // Info events are only logged; returning true marks them handled.
            mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    Log.error("mediaPlayer.OnInfoListener(): what={}, extra={}", what, extra);
                    return true;
                }
            });
            // An error shows a message and taps the button to stop; returning true keeps
            // MediaPlayer from also calling the completion listener.
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Utilities.showMessage(AudioActivity.this, getString(R.string.audio_playback_error));
                    Log.error("mediaPlayer.OnErrorListener(): what={}, extra={}", what, extra);
                    audioAction.performClick();
                    return true;
                }
            });
            mediaPlayer.start();
            return true;
        } catch (IllegalStateException | NullPointerException e) {
            Utilities.showMessage(AudioActivity.this, getString(R.string.audio_playback_error));
            Log.error("startPlaying(): ", e);
            // Releases a player that was created before the failure.
            stopPlaying();
        }
        return false;
    }

    /**
     * If successful, then in recording mode; otherwise in stopped mode.
     *
     * @return true if the recording was started
     */
    private boolean startRecording() {
        // Checked again here because the button handler is not the only possible caller state;
        // without permission a message is shown and nothing is created.
        if (PermissionManager.checkPermission(this, Manifest.permission.RECORD_AUDIO)) {
            try {
                // Removes an earlier recording at the same path before writing a new one.
                deleteAudioFile();
                mediaRecorder = new MediaRecorder();
                // MediaRecorder needs this order: audio source, then output format, then encoder
                // and output file, all before prepare and start.
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mediaRecorder.setAudioChannels(1);
                mediaRecorder.setAudioEncodingBitRate(AUDIO_ENCODING_BIT_RATE);
                mediaRecorder.setAudioSamplingRate(AUDIO_SAMPLING_RATE);
                mediaRecorder.setOutputFile(audioFileName);
                // At the cap the recorder stops on its own and reports
                // MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, which the listener below turns into a
                // stop tap.
                mediaRecorder.setMaxDuration(maxAudioDuration);
                mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                    @Override
                    public void onInfo(MediaRecorder mr, int what, int extra) {
                        // Every info event is logged at error level; only the maximum-duration
                        // event changes state.
                        Log.error("mediaRecorder.OnInfoListener(): what={}, extra={}", what, extra);
                        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                            // Max duration reached - stop the recording.
                            audioAction.performClick();
                        }
                    }
                });
                // A recorder error shows a message and taps the button, so the stop path releases
                // the recorder.
                mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                    @Override
                    public void onError(MediaRecorder mr, int what, int extra) {
                        Utilities.showMessage(AudioActivity.this, getString(R.string.audio_recording_error));
                        Log.error("mediaRecorder.OnErrorListener(): what={}, extra={}", what, extra);
                        audioAction.performClick();
                    }
                });
                mediaRecorder.prepare();
                mediaRecorder.start();
                return true;
            } catch (IllegalStateException | IllegalArgumentException | IOException e) {
                Utilities.showMessage(AudioActivity.this, getString(R.string.audio_recording_error));
                Log.error("startRecording(): ", e);
            }
        } else {
            Utilities.showMessage(AudioActivity.this, getString(R.string.microphone_permission_denied));
            Log.error("startRecording(): Microphone permission denied");
        }
        // Runs on both failure paths to release any half-configured recorder; returning false
        // leaves mode at RECORD.
        stopRecording();
        return false;
    }

    /**
     * Smart stop.
     *
     * @return If true, then mediaPlayer was stopped.
     */
    private boolean stopPlaying() {
        // The finally block releases and clears the player even when stop throws, so no player
        // outlives this call. Returns true only if stop succeeded.
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                return true;
            } catch (IllegalStateException e) {
                Log.error("stopPlaying(): ", e);
            } finally {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
        return false;
    }

    /**
     * Smart stop.
     *
     * @return If true, then mediaRecorder was stopped.
     */
    private boolean stopRecording() {
        // Returns true only when stop succeeds. A revoked permission or a stop with no recorded
        // data deletes the file and returns false; in every case where a recorder exists, finally
        // resets, releases and clears it.
        if (mediaRecorder != null) {
            try {
                if (!PermissionManager.checkPermission(this, Manifest.permission.RECORD_AUDIO)) {
                    Log.error("stopRecording(): Microphone permission denied");
                    deleteAudioFile();
                    return false;
                }
                mediaRecorder.stop();
                return true;
            } catch (IllegalStateException e) {
                // MediaRecorder.stop throws IllegalStateException when no valid data has been
                // recorded yet.
                Log.error("stopRecording(): Trying to stop recording before anything has been recorded");
                // mediaRecorder.stop() throws if nothing has been recorded yet.
                deleteAudioFile();
            } finally {
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder = null;
            }
        }
        return false;
    }

    /**
     * Both values are milliseconds cast to int; for example progress 30000 with max 45000 puts the
     * thumb two thirds along.
     */
    private void updateSeekBar(long elapsedRealtime, long maxAudioDuration) {
        int progress = (int) elapsedRealtime;
        audioSeekbar.setProgress(progress);
        audioSeekbar.setMax((int) maxAudioDuration);
    }

    /**
     * Formats the elapsed and max time as "mm:ss / mm:ss".
     *
     * @param elapsedRealtime in milliseconds
     */
    private void updateTimerLabel(long elapsedRealtime, long maxAudioDuration) {
        // Integer division truncates: 75500 ms becomes 1 minute and 15 seconds, and 120000 ms
        // becomes 2 minutes and 0 seconds, giving 01:15 / 02:00. Locale.US keeps Latin digits
        // whatever culture is selected, and minutes past 99 just widen the field.
        long totalMinutes = elapsedRealtime / (60 * 1000);
        long totalSeconds = elapsedRealtime % (60 * 1000) / 1000;
        long maxMinutes = maxAudioDuration / (60 * 1000);
        long maxSeconds = maxAudioDuration % (60 * 1000) / 1000;
        String label = String.format(
                Locale.US,
                "%02d:%02d / %02d:%02d",
                totalMinutes,
                totalSeconds,
                maxMinutes,
                maxSeconds);
        timerLabel.setText(label);
    }

}
