/*
 * Checks the pass-through defaults of the two empty bases and the disabled instrumentation: each
 * hands back the task and the context it was given, and gives null where it has no context of its
 * own. The ask hooks of the AskPatternActorInstrumentation found on a system with no names also
 * give null.
 */
package cinnamon.instrument.akka;

import static cinnamon.instrument.akka.ActorInstrumentation.INSTRUMENTATIONS_SETTING;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import akka.util.Timeout;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import scala.concurrent.duration.FiniteDuration;

public class EmptyInstrumentationTest {

  @Test
  public void theEmptyBasesHandBackWhatTheRuntimeKeeps() {
    Runnable task = () -> {};
    Object context = "context";
    for (ActorInstrumentation empty : Arrays.asList(new EmptyActorInstrumentation() {}, new EmptyRemoteInstrumentation() {}, NoActorInstrumentation.create())) {
      // The same Runnable comes back, not a wrapper around it.
      assertSame(task, empty.dispatcherExecute(null, null, task));
      assertSame(context, empty.actorStashed(null, "message", null, context));
      assertNull(empty.actorReceived(null, "message", null, context));
    }

    AskPatternActorInstrumentation ask = ActorInstrumentation.get(new TestSystem(INSTRUMENTATIONS_SETTING).system, AskPatternActorInstrumentation.class);
    Timeout timeout = new Timeout(new FiniteDuration(1, TimeUnit.SECONDS));
    assertNull(ask.actorAsked(null, "question", timeout));
    assertNull(ask.actorAskSending(null, "question", timeout, context));
  }
}
