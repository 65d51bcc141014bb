package app.torteria;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * The sound and vibration engine of the alarm clock, run as a foreground service.
 * Sound cascade: the alarm ringtone, the default alarm, notification and ringtone sounds,
 * then a repeating ToneGenerator beep as the last resort. Everything plays on the
 * USAGE_ALARM attributes. A safety timer stops the sound on its own after ten minutes.
 */
public class AlarmService extends Service {
    /** Give up after ten minutes. */
    private static final long GIVE_UP_MS = 10L * 60L * 1000L;

    /**
     * Every sound path shares these attributes, so the player, ringtone and vibration all follow
     * the alarm volume and the alarm rules.
     */
    private static final AudioAttributes ALARM = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();

    private MediaPlayer player;
    private Ringtone ringtone;
    private ToneGenerator tone;
    private AudioFocusRequest focus;
    private PowerManager.WakeLock wake;
    private boolean sounding;
    /**
     * giveUp stops only the sound and vibration; the service itself keeps running.
     */
    private final Runnable giveUp = this::stopSound;
    // The repeating beep, the last-resort sound.
    private final Runnable beep = new Runnable() {
        @Override
        public void run() {
            if (tone == null) return;
            // Each 900 ms tone is reposted every 1500 ms, leaving 600 ms of silence. The loop ends
            // when tone is null or the callback is removed.
            try { tone.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 900); } catch (RuntimeException ignored) {}
            Lib.MAIN.postDelayed(this, 1500);
        }
    };

    /**
     * True from onCreate until onDestroy. volatile lets other threads read the current value.
     */
    static volatile boolean alive;

    @Override
    public void onCreate() {
        super.onCreate();
        alive = true;
    }

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        try {
            Notification n = Alarms.ringNotification(this);
            if (Build.VERSION.SDK_INT >= 29) {
                // API 29 and later take the foreground service type.
                startForeground(Alarms.RING_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(Alarms.RING_ID, n);
            }
        } catch (RuntimeException e) {
            // No foreground start: at least post the alarm notification,
            // then let this service go (START_NOT_STICKY prevents a restart loop).
            String[] ring = Alarms.ringing(this);
            if (ring != null) Alarms.post(this, ring[0], ring[1], true);
            stopSelf();
            return START_NOT_STICKY;
        }
        // The ringing check comes only after startForeground, so the start obligation is met even
        // when the service is about to stop.
        if (Alarms.ringing(this) == null) {
            // Stopped in the meantime: nothing left to ring.
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        startSound();
        // A restart may deliver a null intent; i is never read, so that is harmless.
        return START_STICKY; // the system may restart us if the service gets killed
    }

    @Override
    public void onDestroy() {
        stopSound();
        alive = false;
        super.onDestroy();
    }

    private void startSound() {
        // Repeated start commands must not stack extra players or wake locks.
        if (sounding) return;
        sounding = true;
        // Keep the CPU alive while the alarm sounds (released in stopSound, with a
        // timeout that covers the give-up).
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "app.torteria:alarm");
                // 600,000 + 30,000 = 630,000 ms, so the lock lapses on its own even if stopSound
                // never runs.
                wake.acquire(GIVE_UP_MS + 30_000L);
            }
        } catch (RuntimeException ignored) {}
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am != null) {
            // A silent alarm stream would mean a soundless alarm: raise the ALARM stream
            // to 60% when it reads zero. Only the alarm stream is touched.
            try {
                if (am.getStreamVolume(AudioManager.STREAM_ALARM) == 0) {
                    // With a maximum of 7, round(4.2) gives 4. With a maximum of 1, round(0.6)
                    // gives 1. The max(1) guarantees the result is never 0. Flag 0 shows no volume
                    // UI.
                    am.setStreamVolume(AudioManager.STREAM_ALARM,
                            Math.max(1, Math.round(am.getStreamMaxVolume(AudioManager.STREAM_ALARM) * 0.6f)), 0);
                }
            } catch (RuntimeException ignored) {}
            try {
                focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(ALARM)
                        .build();
                am.requestAudioFocus(focus);
            } catch (RuntimeException e) {
                // With focus null, stopSound skips abandoning focus.
                focus = null;
            }
        }
        // Short-circuit evaluation: the first source that actually starts playing wins, and the
        // rest are never tried.
        boolean ok = playUri(alarmUri())
                || playUri(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
                || playUri(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                || playUri(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        if (!ok) startBeep();
        vibrate(true);
        // The safety timer; stopSound removes it again.
        Lib.MAIN.postDelayed(giveUp, GIVE_UP_MS);
    }

    private Uri alarmUri() {
        // The alarm ringtone set in the system settings.
        try {
            return RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private boolean playUri(Uri uri) {
        if (uri == null) return false;
        try {
            MediaPlayer mp = new MediaPlayer();
            try {
                mp.setAudioAttributes(ALARM);
                mp.setDataSource(this, uri);
                mp.setLooping(true);
                mp.prepare();
                mp.start();
            } catch (Exception e) {
                mp.release();
                // A URI the player rejects is tried as a Ringtone instead; only that result
                // counts.
                return playRingtone(uri); // a URI the player does not take: the Ringtone path below
            }
            player = mp;
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    // Ringtone playback with the alarm attributes; looping only exists on API 28+.
    private boolean playRingtone(Uri uri) {
        try {
            Ringtone r = RingtoneManager.getRingtone(this, uri);
            if (r == null) return false;
            r.setAudioAttributes(ALARM);
            // Before API 28 the ringtone plays once and does not loop.
            if (Build.VERSION.SDK_INT >= 28) r.setLooping(true);
            r.play();
            ringtone = r;
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private void startBeep() {
        try {
            // Volume 100 is the top of ToneGenerator's 0–100 scale, played on the alarm stream.
            tone = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
            Lib.MAIN.post(beep);
        } catch (RuntimeException e) {
            tone = null;
        }
    }

    // Vibrates in a repeating pattern, or cancels the vibration.
    private void vibrate(boolean on) {
        try {
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (v == null) return;
            if (!on) {
                v.cancel();
                return;
            }
            if (v.hasVibrator()) {
                // Wait 0, then on 700, off 500, on 700, off 500, on 700, off 1500, for a 4600 ms
                // cycle. Repeat index 0 loops the whole pattern.
                long[] pattern = {0, 700, 500, 700, 500, 700, 1500};
                v.vibrate(VibrationEffect.createWaveform(pattern, 0), ALARM);
            }
        } catch (RuntimeException ignored) {}
    }

    private void stopSound() {
        Lib.MAIN.removeCallbacks(giveUp);
        // Removing beep before releasing tone stops the loop from reposting itself; beep also
        // returns early once tone is null.
        Lib.MAIN.removeCallbacks(beep);
        // Clearing this lets a later start command ring again.
        sounding = false;
        if (player != null) {
            try { player.stop(); } catch (RuntimeException ignored) {}
            player.release();
            player = null;
        }
        if (ringtone != null) {
            try { ringtone.stop(); } catch (RuntimeException ignored) {}
            ringtone = null;
        }
        if (tone != null) {
            try { tone.release(); } catch (RuntimeException ignored) {}
            tone = null;
        }
        vibrate(false);
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am != null && focus != null) {
            try { am.abandonAudioFocusRequest(focus); } catch (RuntimeException ignored) {}
            focus = null;
        }
        if (wake != null) {
            // The timeout may already have released the lock, hence the isHeld check.
            try { if (wake.isHeld()) wake.release(); } catch (RuntimeException ignored) {}
            wake = null;
        }
    }
}
