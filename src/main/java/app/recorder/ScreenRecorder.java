/*
 * Records a virtual display into a 3GP file with MediaRecorder: H.264 video, plus AAC microphone
 * audio when requested, stopping at a maximum duration in seconds. computeVideoSize picks even
 * frame dimensions, and setupRecorder prepares the recorder and points the given VirtualDisplay at
 * its input surface. Recorder info and error events become numeric states, which notifyState
 * forwards to the single errorListener. Calls go constructor, setErrorListener, prepare, start,
 * then stop, which releases the recorder, so another recording needs a new prepare.
 */
package app.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.display.VirtualDisplay;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.DisplayMetrics;

import app.logging.Logger;
import app.report.Reporter;

import java.io.IOException;

public class ScreenRecorder {
    public int width = 0;
    public int height = 0;
    public int duration;
    public String outputPath;
    public MediaRecorder recorder;
    /**
     * Receives states rather than MediaRecorder codes: 3 max duration, 4 max file size, 5 media
     * server died, 6 anything else.
     */
    public MediaRecorder.OnErrorListener errorListener;

    public ScreenRecorder( int width, int height, String outputPath, int duration) {
        this.outputPath = outputPath;
        this.duration = duration;
        this.width = width;
        this.height = height;
    }

    public static int[] computeVideoSize(DisplayMetrics metrics) {
        Logger.warn("before: ", metrics.widthPixels, metrics.heightPixels);
        int scaledWidth = 1280;
        int scaledHeight = 1280;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // Before Android 11 the raw screen size is used; for example, 1080x2339 becomes
            // 1080x2340 after the even rounding below.
            scaledWidth = metrics.widthPixels;
            scaledHeight = metrics.heightPixels;
        } else {
            // From Android 11 on, the longer side is scaled to 1280 (1920 on dense screens)
            if (metrics.scaledDensity >= 3.0f) {
                scaledWidth = 1920;
                scaledHeight = 1920;
            }

            if (metrics.widthPixels > metrics.heightPixels) {
                // Keeps the aspect ratio by dividing the short side by the long side's scale
                // factor: a portrait 1080x2400 at density 2.75 gives width 1080 / (2400 / 1280) =
                // 576 and height 1280.
                scaledHeight = (int) (metrics.heightPixels / (metrics.widthPixels / (double) scaledWidth));
            } else {
                scaledWidth = (int) (metrics.widthPixels / (metrics.heightPixels / (double) scaledHeight));
            }

        }
        // Adding the remainder rounds an odd dimension up to the next even number, which the H.264
        // encoder needs.
        scaledWidth += scaledWidth % 2;
        scaledHeight += scaledHeight % 2;
        Logger.warn("after: ", scaledWidth, scaledHeight);
        return new int[]{scaledWidth, scaledHeight};
    }

    @SuppressLint("WrongConstant")
    public final void setupRecorder(Context context, boolean isAudio, VirtualDisplay display) throws IOException {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            recorder = new MediaRecorder(context);
        } else {
            recorder = new MediaRecorder();
        }

        if (isAudio) {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
        // MediaRecorder requires sources before the output format, and encoders, size and rate
        // after it; reordering these calls makes them throw.
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        // Duration is in seconds and MediaRecorder expects milliseconds; reaching it raises the
        // info event handled in onRecorderInfo.
        recorder.setMaxDuration(this.duration * 1000);
        recorder.setOutputFile(outputPath);
        recorder.setVideoSize(width, height);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        if (isAudio) {
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }
        // Bit rate grows with area: 576x1280 gives 3,686,400 bits per second.
        recorder.setVideoEncodingBitRate(5 * width * height);
        recorder.setVideoFrameRate(20);
        recorder.prepare();
        // The input surface exists only after prepare, so this must follow it.
        display.setSurface(recorder.getSurface());
        recorder.setOnInfoListener((recorder, what, extra) -> onRecorderInfo(recorder, what, extra));
        recorder.setOnErrorListener((recorder, what, extra) -> onRecorderError(recorder, what, extra));
    }
    public void prepare(Context context, boolean isAudio, VirtualDisplay display) throws IOException {
        setupRecorder(context, isAudio, display);
    }

    private void onRecorderInfo(MediaRecorder recorder, int what, int extra) {
        Logger.info("mediarecorder info", what, extra);
        // Starts at 3, the value kept for the max-duration event.
        int state = 3;
        switch (what) {
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                break;
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED: state = 4;
                break;
            default:
                state = 6;
                Reporter.report("MediaRecorder Info what=" + what + ",Extra=" + extra, 2);
        }
        notifyState(state);
    }

    private void onRecorderError(MediaRecorder recorder, int what, int extra) {
        Logger.error("mediarecorder err", what, extra);
        Reporter.report("MediaRecorder Error what=" + what + ",Extra=" + extra, 2);
        if (what == MediaRecorder.MEDIA_ERROR_SERVER_DIED) {
            notifyState(5);
        } else {
            notifyState(6);
        }
    }

    public final void notifyState(int state) {
        if (errorListener != null) {
            // The state travels in the what argument with a null recorder, so listeners must not
            // use the recorder parameter.
            errorListener.onError(null, state, 0);
        }
    }

    public ScreenRecorder setErrorListener(MediaRecorder.OnErrorListener listener) {
        this.errorListener = listener;
        return this;
    }

    public static void setVolumeToHalf(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Integer division: a maximum of 15 sets volume 7, and FLAG_SHOW_UI shows the system
        // volume bar.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, AudioManager.FLAG_SHOW_UI);
    }

    public static void setVolumeToThird(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 3, AudioManager.FLAG_SHOW_UI);
    }

    public void start() {
        // Valid only after prepare; otherwise recorder is null.
        recorder.start();
    }

    public void stop() {
        try {
            // Listeners are detached first so events raised while stopping do not reach
            // errorListener as states.
            recorder.setOnErrorListener(null);
            recorder.setOnInfoListener(null);
            recorder.stop();
        } catch (Exception e) {
            // Stop throws when nothing usable was recorded; the failure is logged and reported but
            // not rethrown.
            Logger.error(e);
            Reporter.report("MediaRecord Stop " + e.getMessage(), 2);
        }
        // Runs even after a failed stop, so the native recorder is always freed.
        recorder.release();
    }

}
