package app.torteria;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Runs the post-update handling of {@link UpdateCheck} once the package has
 * been replaced. MY_PACKAGE_REPLACED is a manifest-receivable broadcast, so
 * this fires even if the app process is not running when the replace completes.
 */
public class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent intent) {
        if (intent == null) return;
        // Any other action is ignored.
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;
        // Assigned first so the icon is set by the time afterReplaced runs.
        UpdateCheck.SMALL_ICON = R.drawable.ic_bell;
        UpdateCheck.afterReplaced(c);
    }
}
