package app.torteria;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The alarm clock's wiring. FIRE arrives when an alarm is due; SNOOZE and SNOOZED carry
 * the original strings and the loud flag; DISMISS ends the ringing.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent i) {
        // Intents without an action are ignored.
        if (i == null || i.getAction() == null) return;
        switch (i.getAction()) {
            case Alarms.ACT_FIRE:
                // A missing "at" extra arrives as 0.
                Alarms.onFire(c, i.getLongExtra("at", 0));
                break;
            case Alarms.ACT_SNOOZE:
                // Missing strings become "", so Alarms never receives a null. The loud flag
                // defaults to false.
                Alarms.snooze(c, nz(i.getStringExtra("title")), nz(i.getStringExtra("text")),
                        i.getBooleanExtra("loud", false));
                break;
            case Alarms.ACT_SNOOZED:
                Alarms.snoozed(c, nz(i.getStringExtra("title")), nz(i.getStringExtra("text")),
                        i.getBooleanExtra("loud", false));
                break;
            case Alarms.ACT_DISMISS:
                Alarms.dismiss(c);
                break;
            // Unknown actions do nothing.
            default: break;
        }
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
