/*
 * Counts elapsed seconds from start on a java.util.Timer thread, posts each count to onTick on the
 * main looper, and stops once the count reaches the given maximum. The static helpers format
 * seconds as mm:ss or hh:mm:ss.
 */
package app.recorder;

import android.os.Handler;
import android.os.Looper;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ElapsedTimer {

    public Timer timer = new Timer();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public long startMillis;
    public int duration;

    public void onTick(int elapsedSeconds) {
        throw null;
    }

    /**
     * Values of 3600 and above use hours: 3725 gives 01:02:05, while 125 gives 02:05.
     */
    public static String formatElapsed(int seconds) {
        return seconds >= 3600 ? formatHours(seconds) : formatMinutes(seconds);
    }

    public static String formatHours(int seconds) {
        int withinHour = seconds % 3600;
        int h = seconds / 3600;
        int m = withinHour / 60;
        int s = withinHour % 60;
        return String.format(Locale.CHINESE, "%02d:%02d:%02d", h, m, s);
    }

    public static String formatMinutes(int seconds) {
        int m = seconds / 60;
        int s = seconds % 60;
        return String.format(Locale.CHINESE, "%02d:%02d", m, s);
    }

    public void start(int maxSeconds, int interval) {
        duration = maxSeconds;
        startMillis = System.currentTimeMillis();
        // The first tick runs immediately, then once every interval seconds. A cancelled
        // java.util.Timer cannot be scheduled again, so start works only once per instance.
        timer.scheduleAtFixedRate(task, 0L, interval * 1000L);
    }

    public void stop() {
        timer.cancel();
        task.cancel();
    }


    public TimerTask task = new TimerTask() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            int elapsed = (int) ((now - startMillis) / 1000);
            handler.post(() -> onTick(elapsed));
            if (elapsed >= duration) {
                stop();
            }
        }
    };
}
