/*
 * Loads the bundled terms text and shows it in a scrollable, selectable dialog.
 */
package app.torteria;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/// Terms-of-use reader. The text lives in assets/LICENSE.txt and its {CONTACT} placeholder is filled
/// with R.string.contact_email.
final class License {
  private License() {}

  /**
   * Reads the whole asset as UTF-8 and fills the placeholder; any failure, such as a missing
   * asset, yields an empty string and so an empty dialog body.
   */
  static String text(Context c) {
    try (InputStream in = c.getAssets().open("LICENSE.txt")) {
      var out = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      int n;
      while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
      return new String(out.toByteArray(), StandardCharsets.UTF_8)
          .replace("{CONTACT}", c.getString(R.string.contact_email));
    } catch (Exception e) {
      return "";
    }
  }

  static void show(Activity a) {
    var body = new TextView(a);
    body.setText(text(a));
    body.setTextSize(15f);
    body.setTextColor(Color.parseColor("#E0E0E0"));
    body.setLineSpacing(0, 1.15f);
    body.setTextIsSelectable(true);
    // Converts 20 dp to pixels; density 2 gives 40 px at the sides and 20 px at top and bottom.
    int pad = Math.round(20 * a.getResources().getDisplayMetrics().density);
    body.setPadding(pad, pad / 2, pad, pad / 2);
    var scroll = new ScrollView(a);
    scroll.addView(body);
    // Uses the same theme constant as Dlg.builder.
    new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
        .setTitle("Terms of use")
        .setView(scroll)
        .setPositiveButton(a.getString(android.R.string.ok), null)
        .show();
  }
}
