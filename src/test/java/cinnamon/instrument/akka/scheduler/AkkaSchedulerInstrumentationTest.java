/*
 * Checks how AkkaSchedulerInstrumentation.createFor builds a system's scheduler instrumentation
 * from the names under its INSTRUMENTATIONS_SETTING. No name gives the disabled instance, one name
 * gives that class's instance, and several give an AkkaSchedulerEnsemble ordered by dependencies.
 * Recording logs each hook into CALLS, which is cleared before every test. Each hook returns a
 * label that the next hook of the same member receives as its context, so the recorded lines show
 * which member saw which context, and in what order.
 */
package cinnamon.instrument.akka.scheduler;

import static cinnamon.instrument.akka.scheduler.AkkaSchedulerInstrumentation.INSTRUMENTATIONS_SETTING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import akka.actor.ActorSystem;
import akka.event.Logging;

import cinnamon.instrument.akka.TestSystem;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

import scala.concurrent.duration.FiniteDuration;

public class AkkaSchedulerInstrumentationTest {

  static final List<String> CALLS = new CopyOnWriteArrayList<>();

  abstract static class Recording extends AkkaSchedulerInstrumentation {
    /**
     * Appends "Name event" plus the context if there is one, and returns "Name:event". For
     * example, Base scheduling records "Base scheduled" and returns "Base:scheduled".
     */
    private String record(String event, Object context) {
      String name = getClass().getSimpleName();
      CALLS.add(name + " " + event + (context == null ? "" : " " + context));
      return name + ":" + event;
    }

    @Override
    public Object scheduleOnceScheduled(FiniteDuration delay) {
      return record("scheduled", null);
    }

    @Override
    public Object scheduleOnceRunnableStarted(Object context) {
      return record("started", context);
    }

    @Override
    public void scheduleOnceRunnableCompleted(Object context, Throwable thrown) {
      record("completed", context);
    }

    @Override
    public void scheduleOnceRunnableCancelled(Object context) {
      record("cancelled", context);
    }
  }

  public static class Base extends Recording {
    /**
     * Base's create takes the ActorSystem while Dependent's takes nothing; the test expects
     * createFor to accept both forms.
     */
    public static AkkaSchedulerInstrumentation create(ActorSystem system) {
      return new Base();
    }
  }

  public static class Dependent extends Recording {
    public static AkkaSchedulerInstrumentation create() {
      return new Dependent();
    }

    @Override
    public List<String> dependencies() {
      return Collections.singletonList(Base.class.getName());
    }
  }

  @Before
  public void clearCalls() {
    CALLS.clear();
  }

  private static AkkaSchedulerInstrumentation createFor(String... names) {
    return AkkaSchedulerInstrumentation.createFor(new TestSystem(INSTRUMENTATIONS_SETTING, names).system);
  }

  @Test
  public void noNameOrOneNameIsCreatedDirectly() {
    assertSame(NoAkkaSchedulerInstrumentation.create(), createFor());
    assertTrue(createFor(Base.class.getName()) instanceof Base);
  }

  @Test
  public void severalNamesAreOrderedByDependenciesAndEachMemberKeepsItsContext() {
    // Dependent is listed first, with an unloadable name between the two.
    TestSystem test = new TestSystem(INSTRUMENTATIONS_SETTING, Dependent.class.getName(), "no.such.Scheduler", Base.class.getName());
    AkkaSchedulerInstrumentation ensemble = AkkaSchedulerInstrumentation.createFor(test.system);
    assertTrue(ensemble instanceof AkkaSchedulerEnsemble);
    // The unloadable name is dropped with one warning: the fixed prefix, then the class-not-found
    // message.
    assertEquals(Collections.singletonList("Cannot create Akka Scheduler instrumentation. no.such.Scheduler"), test.messages(Logging.Warning.class));

    FiniteDuration delay = new FiniteDuration(10, TimeUnit.MILLISECONDS);
    // A task that starts and completes: scheduled and started run in member order, completed in
    // reverse order.
    ensemble.scheduleOnceRunnableCompleted(ensemble.scheduleOnceRunnableStarted(ensemble.scheduleOnceScheduled(delay)), null);
    // A task cancelled before it starts: cancelled also runs in reverse order, and each member
    // gets its own scheduled context.
    ensemble.scheduleOnceRunnableCancelled(ensemble.scheduleOnceScheduled(delay));
    assertEquals(Arrays.asList(
        "Base scheduled", "Dependent scheduled",
        "Base started Base:scheduled", "Dependent started Dependent:scheduled",
        "Dependent completed Dependent:started", "Base completed Base:started",
        "Base scheduled", "Dependent scheduled",
        "Dependent cancelled Dependent:scheduled", "Base cancelled Base:scheduled"), CALLS);
  }
}
