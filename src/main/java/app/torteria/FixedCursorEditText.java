/*
 * Replaces EditText's caret with a bar painted over the normal text. Selection and focus changes
 * invalidate the view, and onDraw paints the bar at the caret's line only while the view is
 * focused and nothing is selected. setTextColor keeps the bar in the text colour.
 */
package app.torteria;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.widget.EditText;

/// EditText that hides the stock cursor and instead draws its own bar, in the text colour, at the caret
/// while focused and nothing is selected.
public class FixedCursorEditText extends EditText {
  private final Paint bar = new Paint();

  public FixedCursorEditText(Context c) {
    super(c);
    setCursorVisible(false); // the caret is drawn in onDraw instead
    bar.setColor(getCurrentTextColor());
  }

  @Override public void setTextColor(int c) { super.setTextColor(c); bar.setColor(c); }

  @Override protected void onSelectionChanged(int selStart, int selEnd) {
    super.onSelectionChanged(selStart, selEnd);
    invalidate();
  }

  @Override protected void onFocusChanged(boolean focused, int dir, Rect prev) {
    super.onFocusChanged(focused, dir, prev);
    invalidate();
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    Layout layout = getLayout();
    int pos = getSelectionStart();
    // No bar without a layout, without focus, or while a range is selected.
    if (layout == null || !isFocused() || pos < 0 || pos != getSelectionEnd()) return;
    int line = layout.getLineForOffset(pos);
    // Layout coordinates exclude padding, so the view's left and top paddings are added.
    float x = layout.getPrimaryHorizontal(pos) + getCompoundPaddingLeft();
    float top = layout.getLineTop(line) + getExtendedPaddingTop();
    float bottom = layout.getLineBottom(line) + getExtendedPaddingTop();
    // Two density-independent pixels wide, and never under 2 pixels.
    float width = Math.max(2f, getResources().getDisplayMetrics().density * 2f);
    canvas.drawRect(x, top, x + width, bottom, bar);
  }
}
