package cinnamon.instrument.akka.scheduler;

/**
 * Empty dummy {@link AkkaSchedulerInstrumentation} for applications that should not receive instrumentation.
 *
 */
public final class NoAkkaSchedulerInstrumentation extends EmptyAkkaSchedulerInstrumentation {

  /**
   * One shared instance is returned by every call to create().
   */
  private static final AkkaSchedulerInstrumentation INSTANCE = new NoAkkaSchedulerInstrumentation();

  public static AkkaSchedulerInstrumentation create() { return INSTANCE; }

  private NoAkkaSchedulerInstrumentation() {}

  /**
   * Because this reports false, AkkaSchedulerEnsemble.create leaves this instance out of the
   * members it combines.
   */
  @Override
  public boolean isEnabled() { return false; }
}
