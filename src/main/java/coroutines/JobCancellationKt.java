package coroutines;

import continuation.CoroutineContext;

import java.util.concurrent.CancellationException;

/**
 * Static wrappers that forward every call unchanged to CancellationOps.
 */
public final class JobCancellationKt {

  public static final void cancelScope(CoroutineContext coroutineContext, CancellationException cause) {
    CancellationOps.cancelScope(coroutineContext, cause);
  }

  public static final void cancelJob(Job job) {
    CancellationOps.cancelJob(job);
  }
  public static final void cancelChildren(CoroutineContext coroutineContext) {
    CancellationOps.cancelChildren(coroutineContext);
  }
}
