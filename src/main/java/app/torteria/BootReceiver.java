/*
 * On any broadcast that has an action, re-arms the next reminder alarm and reschedules the mail
 * check.
 */
package app.torteria;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent i) {
        if (i == null || i.getAction() == null) return;
        Alarms.reschedule(c);
        MailWatch.schedule(c);
    }
}
