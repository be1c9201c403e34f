/*
 * Runs AutoUpdates.check as an asynchronous scheduled job, finishing without reschedule on
 * callback; a stopped job asks to be rescheduled.
 */
package local.orderpopup;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class AutoUpdateJob extends JobService {
  @Override public boolean onStartJob(JobParameters parameters) {
    AutoUpdates.check(this, false, () -> jobFinished(parameters, false));
    return true;
  }

  @Override public boolean onStopJob(JobParameters parameters) {
    return true;
  }
}
