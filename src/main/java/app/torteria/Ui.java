/*
 * Builds the app's Android views in code: a fixed dark palette, dp-to-pixel conversion and factory
 * methods that return styled text views, rows, columns and scroll containers ready to add to a
 * parent. Most builders start from text() and end with pressable(), so text size, padding and
 * minimum sizes follow the shared scale k while corner radii stay unscaled. Sizes are computed
 * when a view is built, so changing k affects only views created afterwards. Stepper is a
 * self-contained row whose buttons clamp, store and redisplay its own value.
 */
package app.torteria;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * The shared view factory for {@link MainActivity}: the colour palette, dp
 * sizing, the rounded-rect/ripple box, and the button/chip/card builders.
 * Carries no state beyond the palette and the current scale.
 */
final class Ui {
    /** Dark palette. */
    static final int BG = Color.parseColor("#0F1419");
    static final int CARD = Color.parseColor("#1B232C");
    static final int CARD_OFF = Color.parseColor("#151B22");
    static final int BTN = Color.parseColor("#2A3440");
    static final int TEXT = Color.parseColor("#E8EAED");
    static final int DIM = Color.parseColor("#9AA5B1");
    static final int ACCENT = Color.parseColor("#64B5F6");
    static final int GOOD = Color.parseColor("#4CD98A");
    static final int WARN = Color.parseColor("#FFB300");
    static final int BAD = Color.parseColor("#FF7A7A");

    /** Text-size multiplier; also scales {@link #dp}. */
    static float k = 1f;

    private Ui() {}

    /** dp → px, scaled by {@link #k} so layout grows/shrinks with the text scale. */
    static int dp(Context c, float v) {
        // Example: k = 1.2, v = 10, density 2.0 gives round(24.0) = 24 px; at k = 1, v = 14,
        // density 1.5 gives 21 px.
        return Math.round(k * v * c.getResources().getDisplayMetrics().density);
    }
    /** Unscaled dp → px, for values that must not follow the text scale. */
    static int dpFixed(Context c, float v) {
        // Same conversion without k, so v = 10 at density 2.0 is 20 px whatever the text scale.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }
    /**
     * Each call returns a new drawable with a solid fill, so views never share one background
     * instance.
     */
    static GradientDrawable round(int color, float radiusDp, Context c) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dpFixed(c, radiusDp)); // chrome radius, unscaled
        return g;
    }
    /** Applies a rounded ripple background (click halo) to a view. */
    static View pressable(View v, int color, float radiusDp, Context c) {
        // With a null mask the ripple is clipped to the rounded fill beneath it. The ripple colour
        // is a translucent white over that fill.
        v.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.parseColor("#44FFFFFF")),
                round(color, radiusDp, c), null));
        // Making the view clickable lets press state drive the ripple, even for cards and badges
        // that get no listener here.
        v.setClickable(true);
        return v;
    }

    static TextView text(Context c, CharSequence t, float sp, int color, boolean bold) {
        TextView v = new TextView(c);
        v.setText(t);
        // The float overload reads the size as sp, so k = 1.25 turns 16 into 20 sp.
        v.setTextSize(k * sp);
        v.setTextColor(color);
        // Keeps the view's current typeface family and only adds bold.
        if (bold) v.setTypeface(v.getTypeface(), Typeface.BOLD);
        return v;
    }

    /**
     * Weight 0 keeps the given size; a width of 0 with weight 1 takes the row's leftover space, as
     * the header title does.
     */
    static LinearLayout.LayoutParams lp(int w, int h, float weight) {
        return new LinearLayout.LayoutParams(w, h, weight);
    }

    static LinearLayout.LayoutParams lpMargin(Context c, int w, int h, float weight,
                                              int l, int t, int r, int b) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h, weight);
        // Margins are given in dp and go through the scaled dp(), so they grow with k.
        p.setMargins(dp(c, l), dp(c, t), dp(c, r), dp(c, b));
        return p;
    }

    /** Touch-friendly rounded button. */
    static TextView button(Context c, CharSequence text, int bg, int fg,
                                   View.OnClickListener l) {
        TextView b = text(c, text, 15, fg, true);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12));
        // A 44 dp minimum keeps the button an easy touch target even for short labels.
        b.setMinHeight(dp(c, 44));
        pressable(b, bg, 10, c);
        b.setOnClickListener(l);
        return b;
    }

    /** A recoloured drawable as an ImageView. */
    static ImageView icon(Context c, int drawableRes, int color) {
        ImageView iv = new ImageView(c);
        iv.setImageResource(drawableRes);
        // SRC_IN keeps the drawable's alpha and replaces its colours, so one resource can be
        // tinted to any palette colour.
        iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return iv;
    }

    /** Icon-only header/strip button — transparent chrome (as {@link #headButton}). */
    static LinearLayout iconButton(Context c, int drawableRes, int size, View.OnClickListener l) {
        LinearLayout b = new LinearLayout(c);
        b.setGravity(Gravity.CENTER);
        b.addView(icon(c, drawableRes, TEXT), new LinearLayout.LayoutParams(
                dp(c, size), dp(c, size)));
        pressable(b, Color.TRANSPARENT, 22, c);
        b.setOnClickListener(l);
        // The icon may be smaller than the 44 dp minimum; the outer box keeps the touch area
        // large. A fixed 22 dp radius on a 44 dp box gives a circle at k = 1.
        b.setMinimumWidth(dp(c, 44));
        b.setMinimumHeight(dp(c, 44));
        return b;
    }

    /** A selectable chip. */
    static TextView chip(Context c, CharSequence label, boolean selected, View.OnClickListener l) {
        // Selected chips get black bold text on ACCENT; unselected ones get normal TEXT on BTN.
        TextView ch = text(c, label, 14, selected ? Color.BLACK : TEXT, selected);
        ch.setGravity(Gravity.CENTER);
        // Single line: a wrapping label would double a chip's height.
        ch.setSingleLine(true);
        ch.setPadding(dp(c, 10), dp(c, 8), dp(c, 10), dp(c, 8));
        ch.setMinHeight(dp(c, 40));
        pressable(ch, selected ? ACCENT : BTN, 20, c);
        ch.setOnClickListener(l);
        return ch;
    }

    static LinearLayout card(Context c, int bg) {
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(c, 14), dp(c, 10), dp(c, 14), dp(c, 10));
        // The card is clickable with a ripple, but callers attach any listener themselves.
        pressable(col, bg, 12, c);
        return col;
    }

    /** The badge text for an account, else "?". */
    static String badgeText(Data.Account a) {
        // A null account shows "?", matching the ACCENT fallback colour in badge().
        return a == null ? "?" : a.badge();
    }

    /** Parses a colour string, or returns the fallback if it cannot be parsed. */
    static int parseColor(String css, int fallback) {
        // Any exception from parsing, such as an unknown format, yields the fallback instead of
        // propagating.
        try { return Color.parseColor(css); } catch (Exception e) { return fallback; }
    }

    /** A rounded initial badge in the account's colour. */
    static TextView badge(Context c, Data.Account a, int px) {
        TextView b = text(c, badgeText(a), 15, Color.BLACK, true);
        b.setGravity(Gravity.CENTER);
        b.setMinWidth(dp(c, px));
        b.setMinHeight(dp(c, px));
        // The radius is px/2 in unscaled dp, while the size uses the scaled dp(). At k = 1 and px
        // = 36 this is an 18 dp radius on a 36 dp box, a circle. At k = 1.5 the box is 54 dp, so
        // it becomes a rounded square.
        pressable(b, a == null ? ACCENT : parseColor(a.color, ACCENT), px / 2f, c);
        return b;
    }

    /** Screen header: optional back arrow + title + trailing actions. */
    static LinearLayout header(MainActivity act, CharSequence title, boolean back, View... actions) {
        LinearLayout h = new LinearLayout(act);
        h.setGravity(Gravity.CENTER_VERTICAL);
        // The back arrow brings its own touch target, so the left inset is smaller with it.
        h.setPadding(dp(act, back ? 4 : 16), dp(act, 8), dp(act, 8), dp(act, 4));
        if (back) {
            // The back arrow calls the activity's onBackPressed(), so it behaves like the system
            // back action.
            h.addView(iconButton(act, R.drawable.ic_back_arrow, 24, v -> act.onBackPressed()),
                    lp(WRAP_CONTENT, WRAP_CONTENT, 0));
        }
        TextView t = text(act, title, 20, TEXT, true);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 gives the title all space left after the actions, and a long
        // title is cut with an ellipsis rather than pushing them off.
        h.addView(t, lp(0, WRAP_CONTENT, 1));
        // The actions are added in argument order after the title; an empty varargs array adds
        // nothing.
        for (View a : actions) h.addView(a, lp(WRAP_CONTENT, WRAP_CONTENT, 0));
        return h;
    }

    /** Icon-only header button. */
    static TextView headButton(Context c, String glyph, View.OnClickListener l) {
        // The glyph string is drawn as 20 sp text, so it scales with k like other text.
        TextView b = text(c, glyph, 20, TEXT, true);
        b.setGravity(Gravity.CENTER);
        b.setMinWidth(dp(c, 44));
        b.setMinHeight(dp(c, 44));
        pressable(b, Color.TRANSPARENT, 22, c);
        b.setOnClickListener(l);
        return b;
    }

    static ScrollView scroll(Context c, View v) {
        ScrollView s = new ScrollView(c);
        // The child matches the width but wraps its height, so it can grow taller than the screen
        // and scroll.
        s.addView(v, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return s;
    }

    static LinearLayout column(Context c) {
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        // There is no top padding; the first heading supplies its own 18 dp top inset.
        col.setPadding(dp(c, 16), 0, dp(c, 16), dp(c, 24));
        return col;
    }

    static TextView heading(Context c, CharSequence s) {
        TextView h = text(c, s, 16, ACCENT, true);
        h.setPadding(0, dp(c, 18), 0, dp(c, 4));
        return h;
    }

    static TextView note(Context c, CharSequence s) {
        return text(c, s, 13, DIM, false);
    }

    /** A −/+ number row. */
    static final class Stepper extends LinearLayout {
        /**
         * Callers read the current value here. Writing the field directly does not refresh the
         * label, because only change() and the constructor call show().
         */
        int value;
        private final int min, max, step;
        private final String unit;
        private final Runnable onChange;
        private final TextView val;

        Stepper(Context c, CharSequence label, int value, int min, int max, int step,
                String unit, Runnable onChange) {
            super(c);
            this.value = value; this.min = min; this.max = max; this.step = step;
            this.unit = unit; this.onChange = onChange;
            setGravity(Gravity.CENTER_VERTICAL);
            addView(text(c, label, 15, TEXT, false), lp(0, WRAP_CONTENT, 1));
            addView(button(c, "\u2212", BTN, TEXT, v -> change(-step)),
                    lp(dp(c, 48), WRAP_CONTENT, 0));
            val = text(c, "", 15, TEXT, true);
            val.setGravity(Gravity.CENTER);
            addView(val, lp(dp(c, 84), WRAP_CONTENT, 0));
            addView(button(c, "+", BTN, TEXT, v -> change(step)),
                    lp(dp(c, 48), WRAP_CONTENT, 0));
            // Shows the initial value before any button is pressed.
            show();
        }

        private void change(int delta) {
            // Clamps to [min, max]. With value 95, step 10 and max 100, pressing + gives 100;
            // pressing again gives 100 again, so the method returns without calling onChange.
            int nv = Math.max(min, Math.min(max, value + delta));
            if (nv == value) return;
            value = nv;
            show();
            if (onChange != null) onChange.run();
        }

        private void show() {
            // unit is a format pattern that takes value as its argument, e.g. "%d min" shows "30
            // min". It must hold a conversion that accepts an int.
            val.setText(String.format(Locale.getDefault(), unit, value));
        }
    }

}
