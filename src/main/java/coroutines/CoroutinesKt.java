package coroutines;

import base.Unit;
import continuation.Continuation;
import continuation.CoroutineContext;
import functions.SuspendBlock;
import kotlinx.coroutines.CoroutineStart;

/**
 * Static entry points that forward their arguments unchanged to CommandHost.
 */
public final class CoroutinesKt {
  public static final Job launch(
      CoroutineScope receiver,
      CoroutineContext context,
      CoroutineStart start,
      SuspendBlock<? super CoroutineScope, ? super Continuation<? super Unit>, ?> block) {
    return CommandHost.launch(receiver, context, start, block);
  }

  // Same as launch, with the extra mask and marker arguments.
  public static Job launchDefault(
      CoroutineScope receiver,
      CoroutineContext context,
      CoroutineStart start,
      SuspendBlock block,
      int mask,
      Object marker) {
    return CommandHost.launchDefault(receiver, context, start, block, mask, marker);
  }
}
