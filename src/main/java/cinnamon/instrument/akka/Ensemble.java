/*
 * Combines several actor instrumentations into one by passing each hook on to every member, held
 * in a fixed array. create loads the configured members, orders them by their dependencies and
 * initializes them over one shared registry. It then returns a lone survivor unwrapped, or an
 * Ensemble of all survivors. Hooks that return a context gather the members' results into an array
 * indexed by member position. The hooks that later take that context split it again, so member i
 * gets back only what it returned.
 */
package cinnamon.instrument.akka;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.DynamicAccess;
import akka.dispatch.MessageDispatcher;
import akka.dispatch.sysmsg.SystemMessage;
import akka.event.BusLogging;
import akka.event.EventStream;
import akka.event.Logging;
import akka.event.LoggingAdapter;

import cinnamon.shaded.datastructure.Lists;

import com.typesafe.config.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Instrumentation class that combines several actor
 * instrumentations and calls each of them in turn.
 */
public class Ensemble extends ActorInstrumentation {

  /**
   * Creates every instrumentation named under akka.instrumentations and keeps the enabled ones,
   * ordered by their dependencies(). They are initialized in that order over one registry, into
   * which each member that initialized is put, so a member finds those it depends on. A member
   * whose initialize fails is dropped. If none is left, this throws DisabledException with an
   * empty message, so create falls back to NoActorInstrumentation without logging a reason.
   */
  public static ActorInstrumentation create(DynamicAccess dynamicAccess, String systemName, Config config, EventStream eventStream,
                                            ActorMetadata actorMetadata, DispatcherMetadata dispatcherMetadata) throws DisabledException {
    LoggingAdapter log = new BusLogging(eventStream, Ensemble.class.getName(), Ensemble.class);
    // With the setting absent the list is empty, no member survives, and create ends by throwing
    // DisabledException below.
    List<String> requested = config.hasPath(INSTRUMENTATIONS_SETTING) ?
        config.getStringList(INSTRUMENTATIONS_SETTING) :
        Collections.emptyList();
    List<ActorInstrumentation> include = new LinkedList<>();
    for (String requestedClassName: requested) {
      // A class that fails to load comes back as NoActorInstrumentation. Its isEnabled() is false,
      // so it is dropped here.
      ActorInstrumentation instrumentation = create(requestedClassName, dynamicAccess, systemName, config, eventStream, actorMetadata, dispatcherMetadata);
      if (instrumentation.isEnabled()) {
        include.add(instrumentation);
      }
    }

    DataRegistry registry = new DataRegistryImpl();
    List<ActorInstrumentation> instrumentations = new LinkedList<>();
    // Dependency names are matched only against the runtime class names of the enabled members, so
    // a dependency dropped above is skipped rather than failing. For members A and B where A lists
    // B's class name, B is placed and initialized first.
    for (ActorInstrumentation instrumentation: Lists.topologicalSortByClassName(include, ActorInstrumentation::dependencies)) {
      // initialize sees the registry as it stands, holding only the members placed before this
      // one. An empty result leaves the member out of both the registry and the ensemble.
      initialize(log, instrumentation, registry).ifPresent(initialized -> {
        registry.putData(initialized);
        instrumentations.add(initialized);
      });
    }

    if (instrumentations.isEmpty()) {
      throw new DisabledException("");
    } else if (instrumentations.size() == 1) {
      // A single member is returned as is, so its hooks run without the array and access checks
      // only that member.
      return instrumentations.get(0);
    } else {
      return new Ensemble(instrumentations);
    }
  }

  /**
   * The order is the dependency order from create when built there. Every hook indexes contexts by
   * this position, so it must not change after construction.
   */
  private final ActorInstrumentation[] instrumentations;
  private final int length;
  /**
   * Shared by every call that is handed EMPTY_CONTEXT, so each member reads EMPTY_CONTEXT from its
   * own slot. Nothing here writes to it after the fill.
   */
  private final Object[] emptyContexts;

  public Ensemble(List<ActorInstrumentation> instrumentations) {
    this.length = instrumentations.size();
    this.instrumentations = new ActorInstrumentation[length];
    // toArray fills the presized array in list order. An empty list would give an ensemble whose
    // hooks do nothing, a case create never builds.
    instrumentations.toArray(this.instrumentations);

    this.emptyContexts = new Object[length];
    Arrays.fill(emptyContexts, EMPTY_CONTEXT);
  }

  /**
   * The ensemble itself is checked first, then each member in order. The first non-null result
   * wins, so a member of the kind asked for is found inside the ensemble.
   */
  @Override
  public <T> T access(Class<T> kind) {
    T result = super.access(kind);
    // The loop stops at the first member whose access returns non-null, so with two members of the
    // same kind the earlier one wins.
    for (int i = 0; result == null && i < length; i ++) {
      result = instrumentations[i].access(kind);
    }
    return result;
  }

  /**
   * Accepts only EMPTY_CONTEXT or an array built by collect in this same ensemble. Any other
   * object fails the cast, and an array shorter than length fails at the index.
   */
  private Object[] getContexts(Object context) {
    if (context == EMPTY_CONTEXT) return this.emptyContexts;
    else return (Object[]) context;
  }

  /**
   * Puts member i's context into its slot. The array is allocated only when a member returns a
   * context, so if every member returns EMPTY_CONTEXT the result stays null, which equals
   * EMPTY_CONTEXT.
   */
  private Object[] collect(Object[] snapshot, int i, Object internal) {
    // With three members where only member 2 returns context c, the result is {null, null, c}.
    // Members 0 and 1 later get null from their slots.
    if (internal != EMPTY_CONTEXT) {
      if (snapshot == null) {
        snapshot = new Object[length];
      }
      snapshot[i] = internal;
    }
    return snapshot;
  }

  // Hooks without a context, and the received and applied hooks that start processing, visit the
  // members in order, so a member starts after those it depends on; the other hooks that take a
  // context visit them in reverse. Member i is always handed its own slot.

  @Override
  public void systemStarted(ActorSystem system) {
    // No loop here catches exceptions, so a member that throws keeps the members after it from
    // seeing that call.
    for (int i = 0; i < length; i ++) {
      instrumentations[i].systemStarted(system);
    }
  }

  @Override
  public void systemShutdown(ActorSystem system) {
    for (int i = 0; i < length; i ++) {
      instrumentations[i].systemShutdown(system);
    }
  }

  @Override
  public void dispatcherCreated(MessageDispatcher dispatcher) {
    for (int i = 0; i < length; i ++) {
      instrumentations[i].dispatcherCreated(dispatcher);
    }
  }

  @Override
  public void dispatcherStarted(MessageDispatcher dispatcher, ActorSystem system, ExecutorService executor) {
    for (int i = 0; i < length; i ++) {
      instrumentations[i].dispatcherStarted(dispatcher, system, executor);
    }
  }

  @Override
  public void dispatcherStopped(MessageDispatcher dispatcher) {
    for (int i = 0; i < length; i ++) {
      instrumentations[i].dispatcherStopped(dispatcher);
    }
  }

  @Override
  public void dispatcherUpdateEntries(MessageDispatcher dispatcher, long value) {
    for (int i = 0; i < length; i ++) {
      instrumentations[i].dispatcherUpdateEntries(dispatcher, value);
    }
  }

  /**
   * Each member is handed the runnable the member before it returned.
   */
  @Override
  public Runnable dispatcherExecute(MessageDispatcher dispatcher, ExecutorService executor, Runnable runnable) {
    // With members A and B, A gets the original runnable and B gets what A returned, so the
    // executor is handed B's result.
    Runnable result = runnable;
    for (int i = 0; i < length; i ++) {
      result = instrumentations[i].dispatcherExecute(dispatcher, executor, result);
    }
    return result;
  }

  @Override
  public Object systemMessageSent(ActorRef actor, SystemMessage message) {
    // Starts null so nothing is allocated when no member has a context to carry. The value
    // returned is what getContexts later splits, so it must reach the context-taking hooks
    // unchanged.
    Object[] snapshot = null;
    for (int i = 0; i < length; i ++) {
      snapshot = collect(snapshot, i, instrumentations[i].systemMessageSent(actor, message));
    }
    return snapshot;
  }

  @Override
  public Object systemMessageReceived(ActorRef actor, SystemMessage sysMsg, Object context) {
    // Each member receives the slot it filled in the producing hook and returns a new context into
    // a fresh snapshot. The incoming array is left untouched.
    Object[] contexts = getContexts(context);
    Object[] snapshot = null;
    for (int i = 0; i < length; i ++) {
      snapshot = collect(snapshot, i, instrumentations[i].systemMessageReceived(actor, sysMsg, contexts[i]));
    }
    return snapshot;
  }

  @Override
  public void systemMessageCompleted(ActorRef actor, SystemMessage sysMsg, Object context) {
    Object[] contexts = getContexts(context);
    // Runs from the last member back to the first, so a member finishes before any member it
    // depends on.
    for (int i = length - 1; i >= 0; i --) {
      instrumentations[i].systemMessageCompleted(actor, sysMsg, contexts[i]);
    }
  }

  @Override
  public void actorCreated(ActorRef actor, MessageDispatcher dispatcher) {
    for (int i = 0; i < length; i ++) {
      instrumentations[i].actorCreated(actor, dispatcher);
    }
  }

  @Override
  public void actorStarted(ActorRef actor) {
    for (int i = 0; i < length; i ++) {
      instrumentations[i].actorStarted(actor);
    }
  }

  @Override
  public void actorStopped(ActorRef actor) {
    for (int i = 0; i < length; i ++) {
      instrumentations[i].actorStopped(actor);
    }
  }

  @Override
  public void actorScheduled(ActorRef actor, MessageDispatcher dispatcher) {
    for (int i = 0; i < length; i ++) {
      instrumentations[i].actorScheduled(actor, dispatcher);
    }
  }

  @Override
  public void actorRunning(ActorRef actor, MessageDispatcher dispatcher) {
    for (int i = 0; i < length; i ++) {
      instrumentations[i].actorRunning(actor, dispatcher);
    }
  }

  @Override
  public void actorIdle(ActorRef actor, MessageDispatcher dispatcher) {
    for (int i = 0; i < length; i ++) {
      instrumentations[i].actorIdle(actor, dispatcher);
    }
  }

  @Override
  public Object actorTold(ActorRef actor, Object msg, ActorRef sender) {
    // Collected the same way as systemMessageSent. The resulting array is what the context-taking
    // actor hooks below split by member index.
    Object[] snapshot = null;
    for (int i = 0; i < length; i ++) {
      snapshot = collect(snapshot, i, instrumentations[i].actorTold(actor, msg, sender));
    }
    return snapshot;
  }

  @Override
  public void actorMessageDropped(ActorRef actor, Object msg, ActorRef sender, Object context) {
    Object[] contexts = getContexts(context);
    for (int i = length - 1; i >= 0; i --) {
      instrumentations[i].actorMessageDropped(actor, msg, sender, contexts[i]);
    }
  }

  @Override
  public Object actorReceived(ActorRef actor, Object msg, ActorRef sender, Object context) {
    Object[] contexts = getContexts(context);
    Object[] snapshot = null;
    for (int i = 0; i < length; i ++) {
      snapshot = collect(snapshot, i, instrumentations[i].actorReceived(actor, msg, sender, contexts[i]));
    }
    return snapshot;
  }

  @Override
  public void actorCompleted(ActorRef actor, Object msg, ActorRef sender, Object context) {
    Object[] contexts = getContexts(context);
    for (int i = length - 1; i >= 0; i --) {
      instrumentations[i].actorCompleted(actor, msg, sender, contexts[i]);
    }
  }

  @Override
  public void deadLetterEnqueued(ActorRef actor, Object msg, ActorRef sender, Object context) {
    Object[] contexts = getContexts(context);
    for (int i = length - 1; i >= 0; i --) {
      instrumentations[i].deadLetterEnqueued(actor, msg, sender, contexts[i]);
    }
  }

  @Override
  public Object actorStashed(ActorRef actor, Object msg, ActorRef sender, Object context) {
    Object[] contexts = getContexts(context);
    Object[] snapshot = null;
    // This hook returns a new context yet runs in reverse. The snapshot is still indexed by member
    // position, so the visiting order does not change which slot a member fills.
    for (int i = length - 1; i >= 0; i --) {
      snapshot = collect(snapshot, i, instrumentations[i].actorStashed(actor, msg, sender, contexts[i]));
    }
    return snapshot;
  }

  @Override
  public void actorUnstashed(ActorRef actor, Object msg, Object context, boolean okToUnbecome) {
    Object[] contexts = getContexts(context);
    for (int i = length - 1; i >= 0; i --) {
      instrumentations[i].actorUnstashed(actor, msg, contexts[i], okToUnbecome);
    }
  }

  @Override
  public void actorStashCleared(ActorRef actor, int size) {
    for (int i = 0; i < length; i ++) {
      instrumentations[i].actorStashCleared(actor, size);
    }
  }

  /**
   * Runs forward like actorReceived, while routerActorCompleted below splits its context in
   * reverse.
   */
  @Override
  public Object routerActorReceived(ActorRef actor, Object msg, Object context) {
    Object[] contexts = getContexts(context);
    Object[] snapshot = null;
    for (int i = 0; i < length; i ++) {
      snapshot = collect(snapshot, i, instrumentations[i].routerActorReceived(actor, msg, contexts[i]));
    }
    return snapshot;
  }

  @Override
  public void routerActorCompleted(ActorRef actor, Object msg, Object context) {
    Object[] contexts = getContexts(context);
    for (int i = length - 1; i >= 0; i --) {
      instrumentations[i].routerActorCompleted(actor, msg, contexts[i]);
    }
  }

  @Override
  public Object bufferForeachStarted() {
    // Builds a context from nothing, like actorTold. The buffer hooks below expect such an array
    // or EMPTY_CONTEXT as their context argument.
    Object[] snapshot = null;
    for (int i = 0; i < length; i ++) {
      snapshot = collect(snapshot, i, instrumentations[i].bufferForeachStarted());
    }
    return snapshot;
  }

  @Override
  public Object bufferElementApplied(Object context, ActorRef actor, Object element) {
    // Each member reads its own slot and returns a new context, collected into a fresh snapshot.
    // The incoming array stays as it was.
    Object[] contexts = getContexts(context);
    Object[] snapshot = null;
    for (int i = 0; i < length; i ++) {
      snapshot = collect(snapshot, i, instrumentations[i].bufferElementApplied(contexts[i], actor, element));
    }
    return snapshot;
  }

  @Override
  public void bufferElementCompleted(Object context, ActorRef actor, Object element) {
    Object[] contexts = getContexts(context);
    for (int i = length - 1; i >= 0; i --) {
      instrumentations[i].bufferElementCompleted(contexts[i], actor, element);
    }
  }

  @Override
  public void bufferForeachCompleted(Object context) {
    Object[] contexts = getContexts(context);
    for (int i = length - 1; i >= 0; i --) {
      instrumentations[i].bufferForeachCompleted(contexts[i]);
    }
  }

  @Override
  public Object bufferElementAppended(Object context, ActorRef actor) {
    Object[] contexts = getContexts(context);
    Object[] snapshot = null;
    // Reverse like actorStashed, and the result is again indexed by member position.
    for (int i = length - 1; i >= 0; i --) {
      snapshot = collect(snapshot, i, instrumentations[i].bufferElementAppended(contexts[i], actor));
    }
    return snapshot;
  }

  /**
   * The event hooks take no context, so members see them in dependency order with nothing to
   * split.
   */
  @Override
  public void eventUnhandled(ActorRef actor, Object msg, ActorRef sender) {
    for (int i = 0; i < length; i ++) {
      instrumentations[i].eventUnhandled(actor, msg, sender);
    }
  }

  @Override
  public void eventDeadLetter(ActorRef actor, Object msg, ActorRef sender) {
    for (int i = 0; i < length; i ++) {
      instrumentations[i].eventDeadLetter(actor, msg, sender);
    }
  }

  @Override
  public void eventLogWarning(Logging.Warning warn) {
    for (int i = 0; i < length; i ++) {
      instrumentations[i].eventLogWarning(warn);
    }
  }

  @Override
  public void eventLogError(Logging.Error err) {
    for (int i = 0; i < length; i ++) {
      instrumentations[i].eventLogError(err);
    }
  }

  /**
   * The same reason object goes to every member in turn. A member that throws keeps the later
   * members from seeing it.
   */
  @Override
  public void eventActorFailure(ActorRef actor, Throwable reason) {
    for (int i = 0; i < length; i ++) {
      instrumentations[i].eventActorFailure(actor, reason);
    }
  }
}
