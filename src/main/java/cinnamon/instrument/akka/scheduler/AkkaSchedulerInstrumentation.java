package cinnamon.instrument.akka.scheduler;

import akka.actor.ActorSystem;
import akka.event.BusLogging;

import cinnamon.shaded.datastructure.Pair;

import com.typesafe.config.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import scala.concurrent.duration.FiniteDuration;

/**
 * Java API for Akka Scheduler instrumentation.
 *
 */
public abstract class AkkaSchedulerInstrumentation {

  /**
   * An empty message disables instrumentation silently. A non-empty one is logged at info level as
   * the reason.
   */
  public final static class DisabledException extends Exception {
    public DisabledException(String message) {
      super(message);
    }
  }

  /**
   * A hook returning this has nothing to carry forward. The ensemble relies on it being null to
   * skip allocating context arrays.
   */
  public static final Object EMPTY_CONTEXT = null;

  public static final String INSTRUMENTATIONS_SETTING = "akka.scheduler.instrumentations";

  /**
   * A missing setting yields an empty list, which selects the no-op instrumentation.
   */
  public static List<String> configuredInstrumentations(Config config) {
    return config.hasPath(INSTRUMENTATIONS_SETTING) ?
        config.getStringList(INSTRUMENTATIONS_SETTING) :
        Collections.emptyList();
  }

  public static AkkaSchedulerInstrumentation createFor(ActorSystem system) {
    return createFor(configuredInstrumentations(system.settings().config()), system);
  }

  /**
   * With zero names, the no-op class is used; with one, that class is used directly. With two or
   * more, the ensemble is used, and its create reads the setting again itself, because this list
   * is not passed on.
   */
  public static AkkaSchedulerInstrumentation createFor(List<String> requested, ActorSystem system) {
    switch (requested.size()) {
      case 0: return createFor("cinnamon.instrument.akka.scheduler.NoAkkaSchedulerInstrumentation", system);
      case 1: return createFor(requested.get(0), system);
      default: return createFor("cinnamon.instrument.akka.scheduler.AkkaSchedulerEnsemble", system);
    }
  }

  public static AkkaSchedulerInstrumentation createFor(String fqdn, ActorSystem system) {
    // The ActorSystem is the only argument offered to the target's static create method.
    List<Pair<Class<?>, Object>> parameters = Arrays.asList(Pair.of(ActorSystem.class, system));
    ClassLoader loader = system.systemImpl().dynamicAccess().classLoader();

    final BusLogging logging = new BusLogging(system.eventStream(), fqdn, AkkaSchedulerInstrumentation.class);

    java.util.function.Consumer<String> debug = (String message) -> logging.debug(message);
    AkkaSchedulerInstrumentation instrumentation = null;
    // The inner try falls back to the no-op instrumentation when creation fails. The outer try
    // catches failure of that fallback itself, logs an error and leaves null to be returned.
    try {
      try {
        instrumentation = createInstrumentation(loader, fqdn, parameters, debug);
      } catch (DisabledException disabled) {
        String reason = disabled.getMessage();
        // An empty reason means a silent disable, so nothing is logged.
        if (reason.length() > 0) logging.info("Akka Scheduler instrumentation is disabled. {}", reason);
        instrumentation = createNoInstrumentation(loader, debug);
      } catch (Throwable t) {
        logging.warning("Cannot create Akka Scheduler instrumentation. {}", t.getMessage());
        instrumentation = createNoInstrumentation(loader, debug);
      }
    } catch (Throwable t) {
      logging.error("Unable to create any Akka Scheduler instrumentation. {}", t.getMessage());
    }
    return instrumentation;
  }

  private static AkkaSchedulerInstrumentation createInstrumentation(ClassLoader classLoader, String fqdn, List<Pair<Class<?>, Object>> args, java.util.function.Consumer<String> debugInfo)
      throws Throwable {
    Optional<AkkaSchedulerInstrumentation> instrumentation = cinnamon.shaded.dynamic.Reflective.<AkkaSchedulerInstrumentation>callFirstStaticMethod(
        classLoader, fqdn, "create",
        args,
        AkkaSchedulerInstrumentation.class,
        debugInfo);
    if (instrumentation.isPresent()) return instrumentation.get();
    // A create method that yields nothing is turned into an exception, which lands in the warning
    // branch of createFor.
    throw new NoSuchMethodException(String.format("Cannot create %s with method [%s.create]", AkkaSchedulerInstrumentation.class.getSimpleName(), fqdn));
  }


  private static AkkaSchedulerInstrumentation createNoInstrumentation(ClassLoader classLoader, java.util.function.Consumer<String> debugInfo) throws Throwable {
    return createInstrumentation(classLoader, "cinnamon.instrument.akka.scheduler.NoAkkaSchedulerInstrumentation", Collections.emptyList(), debugInfo);
  }


  /**
   * Access the object by expected type.
   * @return this, if possible, otherwise null
   */
  @SuppressWarnings("unchecked")
  public <T> T access(Class<T> clazz) {
    // Unlike accessByClass, this is never overridden by the ensemble, so it only ever checks this
    // object itself.
    if (clazz.isInstance(this)) return (T) this;
    return null;
  }

  /**
   * Access the object by expected type.
   * @return this, if possible, otherwise null
   */
  @SuppressWarnings("unchecked")
  public <T> T accessByClass(Class<T> clazz) {
    if (clazz.isInstance(this)) return (T) this;
    return null;
  }

  /**
   * Checks whether current implementation instruments events.
   *
   * @return true if instrumentation is enabled, otherwise false.
   */
  public boolean isEnabled() { return true; }

  /**
   * Class names of the instrumentations this implementation depends on.
   * This enables {@link AkkaSchedulerEnsemble} to order the wrapped {@link AkkaSchedulerInstrumentation} instances
   * accordingly.
   *
   */
  public List<String> dependencies() { return Collections.emptyList(); }

  /**
   * @param delay The duration expected for the scheduling
   */
  public abstract Object scheduleOnceScheduled(FiniteDuration delay);

  /**
   * Invoked when the scheduled task starts running.
   *
   * @param context the scheduled context
   */
  public abstract Object scheduleOnceRunnableStarted(Object context);

  /**
   * Invoked when the scheduled task has been invoked.
   *
   * @param context the started context
   * @param thrown <code>null</code> if the runnable completed successfully; the occured exception if the runnable could not be executed
   */
  public abstract void scheduleOnceRunnableCompleted(Object context, Throwable thrown);

  public abstract void scheduleOnceRunnableCancelled(Object context);
}
