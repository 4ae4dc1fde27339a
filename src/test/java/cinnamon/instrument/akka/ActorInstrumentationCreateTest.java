/*
 * Checks how the actor system turns the class names under INSTRUMENTATIONS_SETTING into its
 * instrumentation. Each named class is created through a static create method and then initialized
 * with a data registry. The nested classes cover the outcomes: a success, a create that throws
 * DisabledException, an initialize that throws, and a create with no usable signature. Each
 * failure leaves the disabled instrumentation in place and is reported as a log event on the
 * system's event stream, which TestSystem collects for the assertions.
 */
package cinnamon.instrument.akka;

import static cinnamon.instrument.akka.ActorInstrumentation.INSTRUMENTATIONS_SETTING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import akka.actor.DynamicAccess;
import akka.event.Logging;

import java.util.Collections;

import org.junit.Test;

public class ActorInstrumentationCreateTest {

  /**
   * Keeps what creation and initialization handed it. Of its two create overloads, the test
   * expects the one taking DynamicAccess and the system name to be chosen, because systemName then
   * holds "test" instead of null.
   */
  public static class Recording extends EmptyActorInstrumentation {
    final String systemName;
    DataRegistry registry;

    Recording(String systemName) {
      this.systemName = systemName;
    }

    public static ActorInstrumentation create() {
      return new Recording(null);
    }

    public static ActorInstrumentation create(DynamicAccess dynamicAccess, String systemName) {
      return new Recording(systemName);
    }

    @Override
    public void initialize(DataRegistry registry) {
      this.registry = registry;
    }
  }

  /**
   * Its create refuses through DisabledException; the system reports the reason at info level
   * instead of as a warning.
   */
  public static class Disabled extends EmptyActorInstrumentation {
    public static ActorInstrumentation create() throws DisabledException {
      throw new DisabledException("reason");
    }
  }

  public static class FailingInitialize extends EmptyActorInstrumentation {
    public static ActorInstrumentation create() {
      return new FailingInitialize();
    }

    @Override
    public void initialize(DataRegistry registry) {
      throw new IllegalStateException("boom");
    }
  }

  /**
   * The only create takes an Integer, an argument the system does not supply, so creation fails
   * with a warning.
   */
  public static class NoFittingCreate extends EmptyActorInstrumentation {
    public static ActorInstrumentation create(Integer unused) {
      return new NoFittingCreate();
    }
  }

  /**
   * Starts a system whose config lists the given class names; with none, the setting is absent.
   */
  private static TestSystem start(String... names) {
    return new TestSystem(INSTRUMENTATIONS_SETTING, names);
  }

  @Test
  public void noNameGivesTheDisabledInstrumentationWithoutWarning() {
    TestSystem test = start();
    // assertSame expects NoActorInstrumentation.create to hand back the same instance on every
    // call.
    assertSame(NoActorInstrumentation.create(), test.system.instrumentation());
    assertFalse(test.system.instrumentation().isEnabled());
    assertEquals(Collections.emptyList(), test.messages(Logging.Warning.class));
  }

  @Test
  public void oneNameIsCreatedWithTheLongestFittingArgumentsAndInitialized() {
    TestSystem test = start(Recording.class.getName());
    Recording recording = (Recording) test.system.instrumentation();
    // "test" is the system name TestSystem uses, which reached create through its second
    // parameter.
    assertEquals("test", recording.systemName);
    assertTrue(recording.registry instanceof DataRegistryImpl);
    assertEquals(Collections.emptyList(), test.messages(Logging.Warning.class));
  }

  @Test
  public void failuresFallBackToTheDisabledInstrumentationAndAreLogged() {
    TestSystem missing = start("no.such.Instrumentation");
    assertSame(NoActorInstrumentation.create(), missing.system.instrumentation());
    // A class that cannot be loaded gives one warning: the fixed prefix, then the exception's
    // message, which here is the class name.
    assertEquals(Collections.singletonList("Cannot create actor instrumentation. no.such.Instrumentation"),
        missing.messages(Logging.Warning.class));

    TestSystem noFittingCreate = start(NoFittingCreate.class.getName());
    assertSame(NoActorInstrumentation.create(), noFittingCreate.system.instrumentation());
    // Only the start of the message is compared, up to the bracketed method name; the rest is not
    // fixed by this test.
    assertTrue(noFittingCreate.messages(Logging.Warning.class).get(0)
        .startsWith("Cannot create actor instrumentation. Could not create ActorInstrumentation with method [" + NoFittingCreate.class.getName() + ".create]"));

    TestSystem disabled = start(Disabled.class.getName());
    assertSame(NoActorInstrumentation.create(), disabled.system.instrumentation());
    // Disabled produces exactly one info event carrying the exception's message, and no warning.
    assertEquals(Collections.singletonList("Actor instrumentation is disabled. reason"), disabled.messages(Logging.Info.class));
    assertEquals(Collections.emptyList(), disabled.messages(Logging.Warning.class));

    TestSystem failingInitialize = start(FailingInitialize.class.getName());
    assertSame(NoActorInstrumentation.create(), failingInitialize.system.instrumentation());
    // An exception from initialize is logged with the class name in brackets, then the exception's
    // message.
    assertEquals(Collections.singletonList("Unable to initialize actor instrumentation: [" + FailingInitialize.class.getName() + "]. boom"),
        failingInitialize.messages(Logging.Warning.class));
  }
}
