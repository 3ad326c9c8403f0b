/*
 * Static helpers that cancel coroutine work through kotlinx: a whole context's job with a given
 * cause, a single job, or only the children of a context's job.
 */
package coroutines;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

import java.util.concurrent.CancellationException;

/**
 * Static wrappers that forward every call to kotlinx JobKt and Job.
 */
public final class JobCancellationKt {

  public static final void cancelScope(CoroutineContext coroutineContext, CancellationException cause) {
    JobKt.cancel(coroutineContext, cause);
  }

  public static final void cancelJob(Job job) {
    // Passing null cancels without a specific cause.
    job.cancel((CancellationException) null);
  }
  public static final void cancelChildren(CoroutineContext coroutineContext) {
    // The context's own job keeps running; only its children are cancelled.
    JobKt.cancelChildren(coroutineContext, (CancellationException) null);
  }
}
