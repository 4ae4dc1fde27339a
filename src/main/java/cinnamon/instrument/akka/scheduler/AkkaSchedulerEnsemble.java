/*
 * Combines several scheduler instrumentations into one and fans each hook out to every member.
 * create builds the enabled instrumentations named in config, sorts them by their dependencies and
 * wraps them only when two or more remain. The combined context is an array with one slot per
 * member, left as EMPTY_CONTEXT (null) when no member returned a context.
 */
package cinnamon.instrument.akka.scheduler;

import akka.actor.ActorSystem;

import cinnamon.shaded.datastructure.Lists;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import scala.concurrent.duration.FiniteDuration;

/**
 * Instrumentation class that combines several scheduler
 * instrumentations and calls each of them in turn.
 */
public class AkkaSchedulerEnsemble extends AkkaSchedulerInstrumentation {

  public static AkkaSchedulerInstrumentation create(ActorSystem system) throws DisabledException {
    List<String> requested = configuredInstrumentations(system.settings().config());
    List<AkkaSchedulerInstrumentation> include = new LinkedList<>();
    for (String requestedClassName: requested) {
      AkkaSchedulerInstrumentation instrumentation = createFor(requestedClassName, system);
      if (instrumentation.isEnabled()) {
        include.add(instrumentation);
      }
    }

    // Members are ordered by their dependencies() class names. scheduleOnceScheduled and
    // scheduleOnceRunnableStarted visit them in this order; the completed and cancel hooks visit
    // them in reverse.
    List<AkkaSchedulerInstrumentation> instrumentations = Lists.topologicalSortByClassName(include, AkkaSchedulerInstrumentation::dependencies);

    if (instrumentations.isEmpty()) {
      // The empty message makes createFor fall back to the no-op instrumentation without logging a
      // disabled reason.
      throw new DisabledException("");
    } else if (instrumentations.size() == 1) {
      // One member needs no fan-out, so that instrumentation is returned itself rather than
      // wrapped.
      return instrumentations.get(0);
    } else {
      return new AkkaSchedulerEnsemble(instrumentations);
    }
  }

  private final AkkaSchedulerInstrumentation[] instrumentations;
  private final int length;
  /**
   * Holds one EMPTY_CONTEXT slot per member; getContexts hands it out and it is only ever read.
   */
  private final Object[] emptyContexts;

  public AkkaSchedulerEnsemble(List<AkkaSchedulerInstrumentation> instrumentations) {
    this.length = instrumentations.size();
    this.instrumentations = new AkkaSchedulerInstrumentation[length];
    instrumentations.toArray(this.instrumentations);

    this.emptyContexts = new Object[length];
    Arrays.fill(emptyContexts, EMPTY_CONTEXT);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T accessByClass(Class<T> clazz) {
    // The ensemble itself is checked first; otherwise the first member in sorted order whose own
    // accessByClass matches wins. getAll, by contrast, collects every match.
    if (clazz.isInstance(this)) return (T) this;
    for (int i = 0; i < length; i ++) {
      T result = instrumentations[i].accessByClass(clazz);
      if (result != null) return result;
    }
    return null;
  }

  public <T> List<T> getAll(Class<T> clazz) {
    List<T> result = new LinkedList<>();
    for (int i = 0; i < length; i ++) {
      T element = instrumentations[i].accessByClass(clazz);
      if (element != null) result.add(element);
    }
    return result;
  }

  private final Object[] getContexts(Object context) {
    // Precondition: context is either EMPTY_CONTEXT or an array of this ensemble's length built by
    // the hooks below. For example, with two members null becomes {null, null}.
    if (context == EMPTY_CONTEXT) return this.emptyContexts;
    else return (Object[]) context;
  }

  @Override
  public Object scheduleOnceScheduled(FiniteDuration duration) {
    // Allocated only when a member returns a non-null context. With three members where only the
    // second returns X, the result is {null, X, null}; if none return one, null (EMPTY_CONTEXT) is
    // returned.
    Object[] snapshot = null;
    for (int i = 0; i < length; i ++) {
      Object internal = instrumentations[i].scheduleOnceScheduled(duration);
      if (internal != null) {
        if (snapshot == null) {
          snapshot = new Object[length];
        }
        snapshot[i] = internal;
      }
    }
    return snapshot;
  }

  @Override
  public Object scheduleOnceRunnableStarted(Object context) {
    Object[] contexts = getContexts(context);
    Object[] snapshot = null;
    for (int i = 0; i < length; i ++) {
      Object internal = instrumentations[i].scheduleOnceRunnableStarted(contexts[i]);
      if (internal != null) {
        if (snapshot == null) {
          snapshot = new Object[length];
        }
        snapshot[i] = internal;
      }
    }
    return snapshot;
  }

  @Override
  public void scheduleOnceRunnableCompleted(Object context, Throwable thrown) {
    Object[] contexts = getContexts(context);
    // Runs back to front, so the member started first in the forward loops finishes last.
    for (int i = length - 1; i >= 0; i --) {
      instrumentations[i].scheduleOnceRunnableCompleted(contexts[i], thrown);
    }
  }

  @Override
  public void scheduleOnceRunnableCancelled(Object context) {
    Object[] contexts = getContexts(context);
    for (int i = length - 1; i >= 0; i --) {
      instrumentations[i].scheduleOnceRunnableCancelled(contexts[i]);
    }
  }
}
