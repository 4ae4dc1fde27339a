/*
 * Checks that several names under INSTRUMENTATIONS_SETTING are combined into an Ensemble that
 * calls each member in turn and keeps a separate context for each. Second depends on First and
 * takes First's instance from the data registry during initialize, so First must be registered
 * before Second is initialized. CALLS records the order in which hooks run. A name that fails to
 * load is dropped, and a single remaining member is used directly.
 */
package cinnamon.instrument.akka;

import static cinnamon.instrument.akka.ActorInstrumentation.INSTRUMENTATIONS_SETTING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.DynamicAccess;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class EnsembleTest {

  /**
   * Static, so it outlives each test; it is cleared just before the recorded calls.
   */
  static final List<String> CALLS = new CopyOnWriteArrayList<>();

  /** Gives no context when told, so its slot stays empty. */
  public static class First extends EmptyActorInstrumentation {
    public static ActorInstrumentation create() {
      return new First();
    }

    @Override
    public Object actorReceived(ActorRef actor, Object msg, ActorRef sender, Object context) {
      CALLS.add("First received " + context);
      return "First:received";
    }

    @Override
    public void actorCompleted(ActorRef actor, Object msg, ActorRef sender, Object context) {
      CALLS.add("First completed " + context);
    }
  }

  public static class Second extends EmptyRemoteInstrumentation {
    First first;

    public static ActorInstrumentation create(DynamicAccess dynamicAccess, String systemName) {
      return new Second();
    }

    @Override
    public List<String> dependencies() {
      return Collections.singletonList(First.class.getName());
    }

    @Override
    public void initialize(DataRegistry registry) {
      // Finds the First the system created under its exact class; Optional.get throws if First was
      // not registered first.
      first = registry.getData(First.class).get();
    }

    @Override
    public Object actorTold(ActorRef actor, Object msg, ActorRef sender) {
      return "Second:told";
    }

    @Override
    public Object actorReceived(ActorRef actor, Object msg, ActorRef sender, Object context) {
      CALLS.add("Second received " + context);
      return "Second:received";
    }

    @Override
    public void actorCompleted(ActorRef actor, Object msg, ActorRef sender, Object context) {
      CALLS.add("Second completed " + context);
    }
  }

  @Test
  public void severalNamesAreCombinedAndEachMemberKeepsItsContext() {
    // Second is listed before First, yet First runs first below, as Second's dependency requires.
    ActorSystem system = new TestSystem(INSTRUMENTATIONS_SETTING, Second.class.getName(), First.class.getName()).system;
    ActorInstrumentation ensemble = ActorInstrumentation.get(system, ActorInstrumentation.class);
    assertTrue(ensemble instanceof Ensemble);
    First first = ActorInstrumentation.get(system, First.class);
    // Lookup by RemoteInstrumentation finds Second, the only member of that type.
    assertSame(first, ((Second) ActorInstrumentation.get(system, RemoteInstrumentation.class)).first);

    CALLS.clear();
    // The ensemble gathers each member's actorTold result into one context. Each member later sees
    // only its own part: First sees null and Second sees "Second:told".
    Object told = ensemble.actorTold(null, "message", null);
    ensemble.actorCompleted(null, "message", null, ensemble.actorReceived(null, "message", null, told));
    // Received hooks run in member order and completed hooks in reverse order. Each member gets
    // back the value it returned from actorReceived.
    assertEquals(Arrays.asList(
        "First received null", "Second received Second:told",
        "Second completed Second:received", "First completed First:received"), CALLS);
  }

  @Test
  public void aSingleMemberLeftIsReturnedUnwrapped() {
    // The unloadable name is dropped, which leaves First alone, so it is returned without an
    // Ensemble around it.
    ActorSystem system = new TestSystem(INSTRUMENTATIONS_SETTING, "no.such.Instrumentation", First.class.getName()).system;
    assertTrue(ActorInstrumentation.get(system, ActorInstrumentation.class) instanceof First);
  }
}
