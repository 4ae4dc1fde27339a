package cinnamon.instrument.akka;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Address;
import akka.dispatch.sysmsg.SystemMessage;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;

/**
 * Handling remote and cluster events and measurements in Akka.
 */
public abstract class RemoteInstrumentation extends ActorInstrumentation {

  // base

  public static final int NO_IDENTIFIER = 0;

  /**
   * An absent serialized context is marked by null, not by a zero-length array. Test it with a
   * null check; reading its length would throw.
   */
  public static final byte[] EMPTY_SERIALIZED_CONTEXT = null;


  // Remote

  /**
   * @return unique identifier for remote connection
   */
  public abstract int remoteIdentifier();

  /**
   * @return true if serialization of remote messages should be measured.
   */
  public abstract boolean remoteSerializationTimingEnabled();

  /**
   * Invoked when a message is told to a remote actor.
   *
   * @param ref Remote actor to be told.
   * @param message The message to be told.
   * @param sender The sender actor.
   * @return a {@link ActorInstrumentation} context
   */
  public abstract Object remoteActorTold(ActorRef ref, Object message, ActorRef sender);

  /**
   * Invoked when a system message is sent to a remote actor.
   *
   * @param ref The recipient of the system message.
   * @param message The system message being sent.
   * @return a {@link ActorInstrumentation} context
   */
  public abstract Object remoteSystemMessageSent(ActorRef ref, SystemMessage message);

  /**
   * Invoked before the envelope with metadata is sent. The implementation might write its context data to the {@code bytes} if target and source instrumentation have the same {@link #remoteIdentifier()}.
   *
   * @param context {@link ActorInstrumentation} context
   * @param bytes {@link ByteBuffer} to write context information to.
   */
  public abstract void remoteSerializeContext(Object context, ByteBuffer bytes);

  /**
   * Invoked after the envelope with metadata is sent.
   *
   * @param context {@link ActorInstrumentation} context
   * @param message The message being send
   * @param messageSize The size of the message including metadata
   * @param timeInNanos The time it took to serialize the message.
   * 'timeInNanos' only meaningful if {@link #remoteSerializationTimingEnabled()} has been called and returned true.
   */
  public abstract void remoteMessageSent(Object context, Object message, int messageSize, long timeInNanos);

  /**
   * Invoked when the envelope is read in. The implementation might read context data from the {@code bytes} if the input data and instrumentation have the same {@link #remoteIdentifier()}.
   *
   * @param bytes The {@link ByteBuffer} where the context should be read from.
   * @param bytesSize The size (limit) of the {@code bytes}
   * @return A context of the context data.
   */
  public abstract Object remoteDeserializeContext(ByteBuffer bytes, int bytesSize);

  /**
   * Invoked when the received message has been deserialized.
   *
   * @param ref The message recipient
   * @param message The message received
   * @param sender The message sender
   * @param context The context
   * @param messageSize The size of the message including metadata
   * @param timeInNanos The time it took to deserialize the message.
   * 'timeInNanos' only meaningful if {@link #remoteSerializationTimingEnabled()} has been called and returned true.
   */
  public abstract void remoteMessageReceived(ActorRef ref, Object message, ActorRef sender, Object context, int messageSize, long timeInNanos);

  /**
   * Invoked when the {@code MessageDispatcher} starts processing the message.
   *
   * @param ref The message recipient
   * @param message The message received
   * @param sender The message sender
   * @param context The context
   */
  public abstract Object remoteMessageDispatch(ActorRef ref, Object message, ActorRef sender, Object context);

  /**
   * Invoked when the {@code MessageDispatcher} is done processing the message. This may invoked also when the context is empty.
   *
   * @param ref The message recipient
   * @param message The message received
   * @param sender The message sender
   * @param context The context
   */
  public abstract void remoteMessageCompleted(ActorRef ref, Object message, ActorRef sender, Object context);

  /**
   * Invoked when the remote ActorSystem is quarantined
   *
   * @param selfAddress the {@link Address} of the actor system receiving the event
   * @param quarantineAddress the {@link Address} of the remote actor system being quarantined
   * @param actorSystemUid the unique id of the actor system being quarantined
   * @param reason the reason of the quarantine
   */
  public abstract void remoteNodeQuarantined(Address selfAddress, Address quarantineAddress, long actorSystemUid, String reason);

  /**
   * Invoked when an heartbeat is received form another cluster member.
   *
   * @param selfAddress the {@link Address} of the actor system receiving the heartbeat
   * @param memberAddress the {@link Address} of the actor system that sent the heartbeat
   * @param phi the current Phi value
   * @param phiThreshold the current Phi threshold
   */
  public abstract void remotePhiAccrualValue(Address selfAddress, Address memberAddress, double phi, double phiThreshold);


  // Cluster

  /**
   * Invoked when a new cluster node state is snapshotted.
   *
   * @param system the relative ActorSystem
   * @param selfAddress the {@link Address} of the cluster node receiving the event
   * @param members list of members in the cluster and associated status
   * @param unreachable list of unreachable members in the cluster
   * @param leader cluster leader address
   */
  public abstract void clusterCurrentState(ActorSystem system, Address selfAddress, Map<UniqueAddress, String> members, Set<Address> unreachable, Address leader);

  /**
   * Invoked when a the membership states of a cluster node changes.
   *
   * @param selfAddress the {@link Address} of the cluster node receiving the event
   * @param memberAddress the {@link Address} of the member changing state
   * @param selfStatus the new cluster node status
   * @param memberStatus the new member status
   */
  public abstract void clusterDomainEvent(Address selfAddress, Address memberAddress, String selfStatus, String memberStatus);

  /**
   * Invoked when a the membership states of a cluster node changes.
   *
   * @param selfAddress the {@link Address} of the cluster node receiving the event
   * @param memberUniqueAddress the {@link UniqueAddress} of the member changing state
   * @param eventType the type of event being received
   * @param memberUpVersion the member's 'upVersion'
   * @param memberStatus the new member status
   * @param selfStatus the new cluster node status
   */
  public abstract void clusterMemberEvent(Address selfAddress, UniqueAddress memberUniqueAddress, String eventType, long memberUpVersion, String memberStatus, String selfStatus);

  /**
   * Invoked when the split brain resolver makes a decision.
   *
   * @param selfUniqueAddress the {@link akka.actor.Address} of the cluster node receiving the event
   * @param decision the decision of the split brain resolver
   * @param allMembers all members in the cluster
   * @param allUnreachableMembers all currently unreachable
   */
  public abstract void splitBrainResolverDecision(Address selfUniqueAddress, String decision, Set<akka.actor.Address> allMembers, Set<akka.actor.Address> allUnreachableMembers);

  /**
   * Invoked when a new cluster singleton event is received.
   *
   * @param selfAddress the {@link Address} of the cluster node receiving the event
   * @param eventType     the type of event
   * @param manager       the path fo the {@link akka.cluster.singleton.ClusterSingletonManager}
   * @param managerStatus current status of the manager
   */
  public abstract void clusterSingletonEvent(Address selfAddress, String eventType, String manager, String managerStatus);

  /**
   * Invoked when a new {@link akka.cluster.sharding.ShardRegion} is started.
   *
   * @param selfAddress the {@link Address} of the cluster node receiving the event
   * @param ref {@link akka.cluster.sharding.ShardCoordinator} ref
   * @param shardTypeName region type name
   * @param isCoordinator true when the shard is hosting the coordinator
   */
  public abstract void shardRegionStarted(Address selfAddress, ActorRef ref, String shardTypeName, boolean isCoordinator);

  /**
   * Invoked when a new {@link akka.cluster.sharding.ShardRegion} is stopped.
   *
   * @param selfAddress the {@link Address} of the cluster node receiving the event
   * @param ref {@link akka.cluster.sharding.ShardCoordinator} ref
   * @param shardTypeName region type name
   * @param isCoordinator true when the shard is hosting the coordinator
   */
  public abstract void shardRegionStopped(Address selfAddress, ActorRef ref, String shardTypeName, boolean isCoordinator);

  /**
   * Invoked when a message is forwarded to the possibly remote shard host.
   *
   * @param selfAddress the {@link Address} of the cluster node receiving the event
   * @param shardRegionPath the {@link akka.cluster.sharding.ShardRegion} path
   * @param shardId the shard id
   */
  public abstract void shardRegionMessageDelivered(Address selfAddress, ActorRef shardRegionPath, String shardId);

  /**
   * Invoked when a Cluster node is unable to join the cluster when initializing the system.
   *
   * @param selfAddress the {@link Address} of the cluster node receiving the event
   * @param seedNodes the {@link Address}es of the seed nodes
   * @param retry retry count
   */
  public abstract void clusterNodeUnableToJoin(Address selfAddress, Set<akka.actor.Address> seedNodes, int retry);

  /**
   * Invoked when the shard with shardId is retrieved.
   *
   * @param selfAddress the {@link Address} of the cluster node receiving the event
   * @param shardTypeName the shard type name
   * @param supervisor the supervisor name
   * @param shardId the shard id retrieved
   */
  public abstract void shardRetrieved(Address selfAddress, String shardTypeName, ActorRef supervisor, String shardId);

  /**
   * Invoked when the shard with shardId is stopped.
   *
   * @param selfAddress the {@link Address} of the cluster node receiving the event
   * @param shardId the shard id stopped
   * @param stopEntityPath the stop entity path
   */
  public abstract void shardStopped(Address selfAddress, String shardId, String stopEntityPath);

  /**
   * Invoked when the shard's state is updated.
   *
   * @param selfAddress the {@link Address} of the cluster node receiving the event
   * @param sender the entity actor ref
   * @param entityId entityId
   * @param updateState updated state
   * @param updateTime time of the state update
   */
  public abstract void shardEntityUpdates(Address selfAddress, ActorRef sender, String entityId, String updateState, long updateTime);
}
