/*
 * A clickable text span that, when clicked, sends its fixed action code to a SpanActionHandler
 * along with a new Bundle holding its span id.
 */
package accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * 可点击Span, 用于处理A11y操作
 */
public final class ActionSpan extends ClickableSpan {
  private final int spanId;
  private final SpanActionHandler handler;
  private final int action;

  public ActionSpan(int spanId, SpanActionHandler handler, int action) {
    this.spanId = spanId;
    this.handler = handler;
    this.action = action;
  }

  @Override
  public void onClick(View widget) {
    Bundle arg = new Bundle();
    // The handler receives the span id under this key in the action arguments.
    arg.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", spanId);
    handler.performAction(action, arg);
  }
}
