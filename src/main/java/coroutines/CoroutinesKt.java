package coroutines;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

/**
 * Static entry points that forward their arguments to BuildersKt.launch.
 */
public final class CoroutinesKt {
  public static final Job launch(
      CoroutineScope receiver,
      CoroutineContext context,
      CoroutineStart start,
      Function2<? super CoroutineScope, ? super Continuation<? super Unit>, ?> block) {
    return BuildersKt.launch(receiver, context, start, block);
  }

  // Same as launch, with the extra mask and marker arguments: bit 1 takes the empty context,
  // bit 2 the default start.
  public static Job launchDefault(
      CoroutineScope receiver,
      CoroutineContext context,
      CoroutineStart start,
      Function2 block,
      int mask,
      Object marker) {
    return BuildersKt.launch(receiver, (mask & 1) != 0 ? EmptyCoroutineContext.INSTANCE : context, (mask & 2) != 0 ? CoroutineStart.DEFAULT : start, block);
  }
}
