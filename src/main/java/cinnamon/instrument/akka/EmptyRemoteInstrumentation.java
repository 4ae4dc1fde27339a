/*
 * Supplies do-nothing bodies for the actor, dispatcher, event, remote and cluster hooks below, so
 * a concrete subclass only overrides the hooks it needs. Hooks that return a context hand back
 * EMPTY_CONTEXT, except actorStashed, which passes its incoming context through. Void hooks ignore
 * their arguments. The remote defaults report NO_IDENTIFIER and no serialization timing, and they
 * neither write nor read context bytes, so envelopes get nothing from this class. The class stays
 * abstract, so it is only used through a subclass.
 */
package cinnamon.instrument.akka;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Address;
import akka.dispatch.MessageDispatcher;
import akka.dispatch.sysmsg.SystemMessage;
import akka.event.Logging;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * Empty no-op remote instrumentation.
 */
public abstract class EmptyRemoteInstrumentation extends RemoteInstrumentation {

  // base

  public void systemStarted(ActorSystem system) {}

  public void systemShutdown(ActorSystem system) {}

  public void dispatcherCreated(MessageDispatcher dispatcher) {}

  public void dispatcherStarted(MessageDispatcher dispatcher, ActorSystem system, ExecutorService executor) {}

  public void dispatcherStopped(MessageDispatcher dispatcher) {}

  public void dispatcherUpdateEntries(MessageDispatcher dispatcher, long entries) {}

  /**
   * Hands back the same runnable, so the dispatcher executes the caller's task with no wrapper and
   * no per-task bookkeeping.
   */
  public Runnable dispatcherExecute(MessageDispatcher dispatcher, ExecutorService executor, Runnable runnable) {
    return runnable;
  }

  /**
   * Context-returning hooks like this one give back EMPTY_CONTEXT, so a caller that threads the
   * result into a later hook passes on no tracking state.
   */
  public Object systemMessageSent(ActorRef ref, SystemMessage message) {
    return EMPTY_CONTEXT;
  }

  public Object systemMessageReceived(ActorRef ref, SystemMessage message, Object context) {
    return EMPTY_CONTEXT;
  }

  public void systemMessageCompleted(ActorRef ref, SystemMessage message, Object context) {}

  public void actorCreated(ActorRef ref, MessageDispatcher dispatcher) {}

  public void actorStarted(ActorRef ref) {}

  public void actorStopped(ActorRef ref) {}

  public void actorScheduled(ActorRef ref, MessageDispatcher dispatcher) {}

  public void actorRunning(ActorRef ref, MessageDispatcher dispatcher) {}

  public void actorIdle(ActorRef ref, MessageDispatcher dispatcher) {}

  public Object actorTold(ActorRef ref, Object message, ActorRef sender) {
    return EMPTY_CONTEXT;
  }

  public void actorMessageDropped(ActorRef ref, Object message, ActorRef sender, Object context) {}

  public Object actorReceived(ActorRef ref, Object message, ActorRef sender, Object context) {
    return EMPTY_CONTEXT;
  }

  public void actorCompleted(ActorRef ref, Object message, ActorRef sender, Object context) {}

  public void deadLetterEnqueued(ActorRef ref, Object message, ActorRef sender, Object context) {}

  /**
   * Unlike the other context hooks, this one returns the context it was given, so a stashed
   * message keeps the context it arrived with instead of having it replaced by EMPTY_CONTEXT.
   */
  public Object actorStashed(ActorRef ref, Object message, ActorRef sender, Object context) {
    return context;
  }

  public void actorUnstashed(ActorRef ref, Object message, Object context, boolean needsEnqueueing) {}

  public void actorStashCleared(ActorRef ref, int stashSize) {}

  public Object routerActorReceived(ActorRef ref, Object message, Object context) {
    return EMPTY_CONTEXT;
  }

  public void routerActorCompleted(ActorRef ref, Object message, Object context) {}

  public Object bufferElementAppended(Object buffer, ActorRef ref) {
    return EMPTY_CONTEXT;
  }

  // BufferElement

  /**
   * {@inheritDoc}
   */
  public Object bufferForeachStarted() {
    // The buffer traversal hooks start and finish with EMPTY_CONTEXT and do no work per element.
    return EMPTY_CONTEXT;
  }

  /**
   * {@inheritDoc}
   */
  public Object bufferElementApplied(Object buffer, ActorRef ref, Object context) {
    return EMPTY_CONTEXT;
  }

  /**
   * {@inheritDoc}
   */
  public void bufferElementCompleted(Object buffer, ActorRef ref, Object context) {}

  /**
   * {@inheritDoc}
   */
  public void bufferForeachCompleted(Object context) {}

  @Override
  public void eventUnhandled(ActorRef ref, Object message, ActorRef sender) {}

  @Override
  public void eventDeadLetter(ActorRef ref, Object message, ActorRef sender) {}

  @Override
  public void eventLogWarning(Logging.Warning warning) {}

  @Override
  public void eventLogError(Logging.Error error) {}

  @Override
  public void eventActorFailure(ActorRef ref, Throwable failure) {}

  // Remote

  @Override
  public int remoteIdentifier() {
    // Reports NO_IDENTIFIER, which is 0, as this side's remote identifier.
    return NO_IDENTIFIER;
  }

  @Override
  public boolean remoteSerializationTimingEnabled() {
    // With this false, the timeInNanos arguments to remoteMessageSent and remoteMessageReceived
    // carry no meaningful serialization time, as their contract states.
    return false;
  }

  /**
   * {@inheritDoc}
   */
  public Object remoteActorTold(ActorRef ref, Object message, ActorRef sender) {
    // Remote sends start with EMPTY_CONTEXT, and remoteSerializeContext below writes nothing into
    // the outgoing buffer.
    return EMPTY_CONTEXT;
  }

  /**
   * {@inheritDoc}
   */
  public Object remoteSystemMessageSent(ActorRef ref, SystemMessage message) {
    return EMPTY_CONTEXT;
  }

  /**
   * {@inheritDoc}
   */
  public void remoteSerializeContext(Object context, ByteBuffer bytes) {}

  /**
   * {@inheritDoc}
   */
  public void remoteMessageSent(Object context, Object message, int messageSize, long timeInNanos) {}

  /**
   * {@inheritDoc}
   */
  public Object remoteDeserializeContext(ByteBuffer bytes, int bytesSize) {
    // Reads nothing from bytes, ignores bytesSize and leaves the buffer position where it was,
    // returning EMPTY_CONTEXT as the received context.
    return EMPTY_CONTEXT;
  }

  /**
   * {@inheritDoc}
   */
  public void remoteMessageReceived(ActorRef ref, Object message, ActorRef sender, Object context, int messageSize, long timeInNanos) {}

  /**
   * {@inheritDoc}
   */
  public Object remoteMessageDispatch(ActorRef ref, Object message, ActorRef sender, Object context) {
    // Returns EMPTY_CONTEXT whatever context arrives, so remoteMessageCompleted gets no tracking
    // state from a caller that uses this result.
    return EMPTY_CONTEXT;
  }

  /**
   * {@inheritDoc}
   */
  public void remoteMessageCompleted(ActorRef ref, Object message, ActorRef sender, Object context) {}

  /**
   * {@inheritDoc}
   */
  public void remoteNodeQuarantined(Address localAddress, Address remoteAddress, long remoteUid, String reason) {}

  /**
   * Phi accrual heartbeats are ignored, and neither phi nor its threshold is recorded.
   */
  @Override
  public void remotePhiAccrualValue(Address address, Address memberAddress, double phi, double phiThreshold) {}

  // Cluster

  @Override
  public void clusterCurrentState(ActorSystem system, Address selfAddress, Map<UniqueAddress, String> members, Set<Address> unreachable, Address leader) {}

  /**
   * The cluster, singleton and sharding hooks from here to the end read none of their arguments,
   * including the sets and maps passed in, and keep no references to them.
   */
  @Override
  public void clusterDomainEvent(Address selfAddress, Address remoteAddress, String selfStatus, String remoteStatus) {}

  @Override
  public void clusterMemberEvent(Address selfAddress, UniqueAddress memberAddress, String event, long selfUpVersion, String memberStatus, String selfStatus) {}

  @Override
  public void splitBrainResolverDecision(Address selfUniqueAddress, String decision, Set<akka.actor.Address> allMembers, Set<akka.actor.Address> allUnreachableMembers) {}

  @Override
  public void clusterSingletonEvent(Address selfAddress, String event, String localStatus, String remoteStatus) {}

  @Override
  public void shardRegionStarted(Address selfAddress, ActorRef ref, String shardTypeName, boolean isCoordinator) {}

  @Override
  public void shardRegionStopped(Address selfAddress, ActorRef ref, String shardTypeName, boolean isCoordinator) {}

  @Override
  public void shardRegionMessageDelivered(Address selfAddress, ActorRef ref, String entityId) {}

  @Override
  public void clusterNodeUnableToJoin(Address address, Set<Address> seedNodes, int retry) {}

  @Override
  public void shardRetrieved(Address selfAddress, String shardTypeName, ActorRef actorRef, String shardId) {}

  @Override
  public void shardStopped(Address selfAddress, String shardId, String shardRegionPath) {}

  @Override
  public void shardEntityUpdates(Address selfAddress, ActorRef sender, String entityId, String updateState, long timeInNanos) {}
}
