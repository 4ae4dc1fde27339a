/*
 * Checks how an actor instrumentation is found again after a test system creates it from the class
 * names under INSTRUMENTATIONS_SETTING. It can be looked up by its exact class or a supertype,
 * either on the system or from the instrumentation itself. It also checks that the current actor
 * context is bound to one thread, and that the data registry keys entries by exact class. Systems
 * without names, or that are not extended, must report no instrumentation rather than throw.
 */
package cinnamon.instrument.akka;

import static cinnamon.instrument.akka.ActorInstrumentation.INSTRUMENTATIONS_SETTING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import akka.actor.ActorContext;
import akka.actor.ActorSystem;
import akka.actor.ExtendedActorSystem;
import akka.event.EventStream;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class ActorInstrumentationAccessTest {

  /**
   * Its create builds a new instance on each call, so the assertSame checks below show that the
   * system keeps one instance and returns it each time.
   */
  public static class Found extends EmptyActorInstrumentation {
    public static ActorInstrumentation create() {
      return new Found();
    }
  }

  @Test
  public void theInstrumentationIsFoundAgainOnItsSystem() {
    ActorSystem system = new TestSystem(INSTRUMENTATIONS_SETTING, Found.class.getName()).system;
    ActorInstrumentation found = ActorInstrumentation.get(system, Found.class);
    // A supertype finds the same instance. This holds for access on the system with the base
    // interface and for get on the instrumentation with its empty base class.
    assertSame(found, ActorInstrumentation.access(system, ActorInstrumentation.class));
    assertSame(found, found.get(EmptyActorInstrumentation.class));
    assertTrue(ActorInstrumentation.exists(system, Found.class));
    assertTrue(ActorInstrumentation.isEnabled(system));
    // RemoteInstrumentation is not configured, so exists is false and access gives null. get
    // throws IllegalArgumentException, whose message uses the simple class name in brackets.
    assertFalse(ActorInstrumentation.exists(system, RemoteInstrumentation.class));
    assertNull(found.access(RemoteInstrumentation.class));
    try {
      ActorInstrumentation.get(system, RemoteInstrumentation.class);
      fail();
    } catch (IllegalArgumentException e) {
      assertEquals("Trying to access non-existent instrumentation [RemoteInstrumentation]", e.getMessage());
    }

    // With no names the setting is left out of the config, and the system counts as not enabled.
    assertFalse(ActorInstrumentation.isEnabled(new TestSystem(INSTRUMENTATIONS_SETTING).system));
    // An ActorSystem that is not an ExtendedActorSystem, whose systemImpl returns null; access
    // must give null and isEnabled false instead of throwing.
    ActorSystem notExtended = new ActorSystem() {
      public Settings settings() { return null; }
      public EventStream eventStream() { return null; }
      public ExtendedActorSystem systemImpl() { return null; }
    };
    assertNull(ActorInstrumentation.access(notExtended, ActorInstrumentation.class));
    assertFalse(ActorInstrumentation.isEnabled(notExtended));
  }

  @Test
  public void theCurrentActorContextBelongsToTheThreadThatSetIt() throws InterruptedException {
    ActorContext context = new ActorContext() {};
    ActorInstrumentation.setCurrentActorContext(context);
    // The reference starts out holding the context, so reading null afterwards proves the other
    // thread wrote its own, empty, view.
    AtomicReference<ActorContext> seenByOtherThread = new AtomicReference<>(context);
    Thread other = new Thread(() -> seenByOtherThread.set(ActorInstrumentation.getCurrentActorContext()));
    other.start();
    other.join();
    assertNull(seenByOtherThread.get());
    assertSame(context, ActorInstrumentation.getCurrentActorContext());
    // Clearing removes the context from this thread, so later tests that run on it do not see the
    // context.
    ActorInstrumentation.clearCurrentActorContext();
    assertNull(ActorInstrumentation.getCurrentActorContext());
  }

  @Test
  public void theDataRegistryKeepsOneEntryPerExactClass() {
    ActorInstrumentation.DataRegistry registry = new DataRegistryImpl();
    // The second call returns the first list instead of a new one. Asking for List finds nothing,
    // because only ArrayList was registered.
    List<String> first = registry.getOrRegisterNew(ArrayList.class, ArrayList::new);
    assertSame(first, registry.getOrRegisterNew(ArrayList.class, ArrayList::new));
    assertSame(first, registry.getData(ArrayList.class).get());
    assertFalse(registry.getData(List.class).isPresent());
    List<String> second = new ArrayList<>();
    // putData files the object under its runtime class, ArrayList, and replaces the earlier entry.
    registry.putData(second);
    assertSame(second, registry.getData(ArrayList.class).get());
  }
}
