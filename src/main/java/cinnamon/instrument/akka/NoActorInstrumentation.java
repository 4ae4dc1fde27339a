/*
 * Supplies the disabled actor instrumentation as one shared instance: create always returns the
 * same object, isEnabled reports false, and each ask-pattern hook returns EMPTY_CONTEXT or does
 * nothing.
 */
package cinnamon.instrument.akka;

import akka.actor.ActorRef;
import akka.util.Timeout;

public final class NoActorInstrumentation extends EmptyActorInstrumentation implements AskPatternActorInstrumentation {

  /**
   * Created once at class initialization; because the constructor is private, no other instance
   * can exist.
   */
  private static final ActorInstrumentation INSTANCE = new NoActorInstrumentation();

  public static ActorInstrumentation create() { return INSTANCE; }

  private NoActorInstrumentation() {}

  @Override
  public boolean isEnabled() { return false; }

  /**
   * Each ask hook drops its target, message and timeout, so timed-out and failed asks leave no
   * trace either.
   */
  @Override
  public Object actorAsked(ActorRef target, Object message, Timeout timeout) { return EMPTY_CONTEXT; }

  @Override
  public Object actorAskSending(ActorRef target, Object message, Timeout timeout, Object context) {
    return EMPTY_CONTEXT;
  }

  @Override
  public void actorAskSent(ActorRef target, Object message, Timeout timeout, Object context) {}

  @Override
  public void actorAskCompleted(ActorRef target, Object message, Timeout timeout, boolean timedOut, Object context) {}

  @Override
  public void actorAskFailed(ActorRef target, Object message, Timeout timeout, boolean timedOut, Object context, Throwable exception) {}

  @Override
  public void actorAskTimedOut(ActorRef target, Object message, Timeout timeout, Object context) {}
}
