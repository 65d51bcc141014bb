/*
 * Shows a full-screen alarm page over the lock screen and keeps it in step with Alarms. render
 * reads the ringing alarm from Alarms.ringing, rebuilds the whole view tree from it, and finishes
 * the activity once that returns null. The activity listens to Alarms only between onStart and
 * onStop, and renders again in onStart so it picks up any change made while it was stopped. Snooze
 * and Stop only call into Alarms and do not close the screen themselves.
 */
package app.torteria;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * The alarm screen. Opens over the lock screen and shows the note's own text with the
 * Stop button at the bottom. Finishes itself the moment no alarm is ringing anymore.
 */
public class AlarmActivity extends Activity implements Alarms.Listener {
    /**
     * The container that render clears and refills; it is null until onCreate builds it.
     */
    private FrameLayout root;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // setShowWhenLocked and setTurnScreenOn exist from API 27; older versions get the same
        // effect from window flags.
        if (Build.VERSION.SDK_INT >= 27) {
            // Over the lock screen and wake the screen.
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setBackgroundDrawable(new ColorDrawable(Ui.BG));

        // The display mode: tablets get the bigger controls.
        String screen = Store.data(this).screen;
        // Ui.k is a shared scale factor and must be set before render: "tablet" always gives 1.15,
        // "auto" gives 1.15 only when the smallest width is at least 600 dp, and any other value
        // gives 1.
        Ui.k = screen.equals("tablet")
                || (screen.equals("auto")
                    && getResources().getConfiguration().smallestScreenWidthDp >= 600) ? 1.15f : 1f;

        root = new FrameLayout(this);
        root.setBackgroundColor(Ui.BG);
        // Keep the content clear of the system bars and the display cutout.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            // The insets are consumed after being applied as padding, so child views do not pad
            // for them again.
            return WindowInsetsCompat.CONSUMED;
        });
        setContentView(root);
        // Asks for insets to be dispatched so the listener runs and sets the first padding.
        ViewCompat.requestApplyInsets(root);
        render();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Alarms.addListener(this);
        render();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Alarms.removeListener(this);
    }

    @Override
    public void ringingChanged() {
        render();
    }

    private void render() {
        // Skips the work when the root does not exist yet or the activity is already finishing.
        if (root == null || isFinishing()) return;
        // ring[0] is the title and ring[1] the note text; a null array means nothing is ringing
        // anymore.
        String[] ring = Alarms.ringing(this);
        if (ring == null) {
            finish();
            return;
        }
        // The tree is rebuilt from scratch each time, so repeated renders never stack duplicate
        // views.
        root.removeAllViews();
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(Ui.dp(this, 24), Ui.dp(this, 48),
                Ui.dp(this, 24), Ui.dp(this, 24));

        TextView icon = Ui.text(this, "\u23f0", 72, Ui.ACCENT, true);
        icon.setGravity(Gravity.CENTER);
        col.addView(icon, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        TextView heading = Ui.text(this, ring[0], 34, Color.WHITE, true);
        heading.setGravity(Gravity.CENTER);
        col.addView(heading, Ui.lpMargin(this, MATCH_PARENT, WRAP_CONTENT, 0, 0, 8, 0, 20));

        // The note's own text, line by line.
        for (String line : ring[1].split("\n")) {
            // An empty note still yields one empty line, because split returns the whole string
            // when it finds no separator.
            TextView l = Ui.text(this, line, 22, Ui.TEXT, false);
            l.setGravity(Gravity.CENTER);
            col.addView(l, Ui.lpMargin(this, MATCH_PARENT, WRAP_CONTENT, 0, 0, 6, 0, 6));
        }

        // Air above the buttons.
        col.addView(new View(this), new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

        // Snooze for 10 minutes, loud again when it fires.
        final String sleepTitle = ring[0];
        // Title and text are captured as finals for the lambda, so snooze gets exactly the strings
        // shown when this view was built.
        final String sleepText = ring[1];
        TextView sleep = Ui.button(this,
                getString(R.string.note_snooze, Alarms.SNOOZE_MIN), Ui.BTN, Ui.TEXT,
                v -> Alarms.snooze(this, sleepTitle, sleepText, true));
        // Button text scales with Ui.k: on a tablet Snooze is 20 × 1.15 = 23 and Stop 24 × 1.15 =
        // 27.6.
        sleep.setTextSize(20 * Ui.k);
        col.addView(sleep, Ui.lpMargin(this, MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, 0, 12));
        // Stop only asks Alarms to dismiss; the screen closes when a later render finds
        // Alarms.ringing returning null.
        TextView stop = Ui.button(this, getString(R.string.alarm_stop),
                Ui.BAD, Color.WHITE, v -> Alarms.dismiss(this));
        stop.setTextSize(24 * Ui.k);
        stop.setPadding(Ui.dp(this, 14), Ui.dp(this, 26),
                Ui.dp(this, 14), Ui.dp(this, 26));
        col.addView(stop, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        root.addView(col, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }
}
