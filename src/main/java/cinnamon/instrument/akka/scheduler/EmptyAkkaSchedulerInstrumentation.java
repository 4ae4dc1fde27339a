/*
 * Gives each of the four scheduler hooks a no-op body. The scheduled and started hooks return
 * EMPTY_CONTEXT, which is null, while the completed and cancelled hooks ignore their context and
 * any thrown exception.
 */
package cinnamon.instrument.akka.scheduler;

import scala.concurrent.duration.FiniteDuration;

/**
 * Base instrumentation class with no-op implementations of all events.
 */
public abstract class EmptyAkkaSchedulerInstrumentation extends AkkaSchedulerInstrumentation {


  @Override
  public Object scheduleOnceScheduled(FiniteDuration delay) {
    return EMPTY_CONTEXT;
  }

  @Override
  public Object scheduleOnceRunnableStarted(Object context) {
    return EMPTY_CONTEXT;
  }

  @Override
  public void scheduleOnceRunnableCompleted(Object context, Throwable thrown) { }

  @Override
  public void scheduleOnceRunnableCancelled(Object context) { }

}
