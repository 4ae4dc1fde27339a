/*
 * Logs each actor-runtime event it gets to standard output with a printer: prefix. actorCreated
 * attaches a name such as actor-1 or router-2 to the actor's metadata, and the other hooks read it
 * back through name. One shared message counter supplies the context for local and remote tells.
 * The context passes unchanged through received, stash and completion, and on the remote path it
 * crosses the envelope as a single long.
 */
package example;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Address;
import akka.actor.DynamicAccess;
import akka.dispatch.MessageDispatcher;
import akka.event.EventStream;

import cinnamon.instrument.akka.ActorInstrumentation;
import cinnamon.instrument.akka.ActorMetadata;
import cinnamon.instrument.akka.DispatcherMetadata;
import cinnamon.instrument.akka.EmptyRemoteInstrumentation;
import cinnamon.instrument.akka.UniqueAddress;

import com.typesafe.config.Config;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;

/**
 * Prints each event it gets. It names actors in their metadata, marks dispatchers with an
 * identity, and carries its context, a message number, in the remote envelope.
 */
public class PrintingRemoteInstrumentation extends EmptyRemoteInstrumentation {
  private final ActorMetadata actorMetadata;
  private final DispatcherMetadata dispatcherMetadata;
  /**
   * Counts created actors and routers together, so their names share one sequence.
   */
  private long actors;
  /**
   * Numbers both local and remote tells in one sequence. The latest value is the context handed
   * out.
   */
  private long messages;

  public PrintingRemoteInstrumentation(ActorMetadata actorMetadata, DispatcherMetadata dispatcherMetadata) {
    this.actorMetadata = actorMetadata;
    this.dispatcherMetadata = dispatcherMetadata;
  }

  /**
   * Takes the six values Ensemble.create receives and keeps only the two metadata objects.
   */
  public static ActorInstrumentation create(DynamicAccess dynamicAccess, String systemName, Config config, EventStream eventStream,
                                            ActorMetadata actorMetadata, DispatcherMetadata dispatcherMetadata) {
    return new PrintingRemoteInstrumentation(actorMetadata, dispatcherMetadata);
  }

  private static void print(String event) {
    System.out.println("printer: " + event);
  }

  private String name(ActorRef actor) {
    // Refs that cannot hold metadata print as a fixed label. Otherwise the String attached in
    // actorCreated is read back.
    return actorMetadata.canHaveMetadata(actor) ? (String) actorMetadata.extractFrom(actor) : "a ref without cell";
  }

  @Override
  public void systemStarted(ActorSystem system) { print("system started"); }

  @Override
  public void systemShutdown(ActorSystem system) { print("system shut down"); }

  @Override
  public void dispatcherCreated(MessageDispatcher dispatcher) {
    dispatcherMetadata.attachIdentityTo(dispatcher, "dispatcher-1");
    // Reads back the identity just attached, so this prints dispatcher-1.
    print("dispatcher created, marked " + dispatcherMetadata.extractIdentityFrom(dispatcher));
  }

  @Override
  public void dispatcherStarted(MessageDispatcher dispatcher, ActorSystem system, ExecutorService executor) {
    print(dispatcherMetadata.extractIdentityFrom(dispatcher) + " started");
  }

  @Override
  public Runnable dispatcherExecute(MessageDispatcher dispatcher, ExecutorService executor, Runnable runnable) {
    // The identity is read once when wrapping, not each time the task runs.
    Object identity = dispatcherMetadata.extractIdentityFrom(dispatcher);
    return () -> {
      print("running a task on " + identity);
      runnable.run();
    };
  }

  @Override
  public void actorCreated(ActorRef actor, MessageDispatcher dispatcher) {
    String kind = actorMetadata.isRouter(actor) ? "router-" : "actor-";
    // Pre-increment makes numbering start at 1. In the host the worker becomes actor-1 and the
    // router router-2.
    actorMetadata.attachTo(actor, kind + (++actors));
    print("created " + name(actor) + " of " + actorMetadata.actorClass(actor).getSimpleName() + " tagged " + ActorMetadata.getActorTags(actor)
        + " on " + dispatcherMetadata.extractIdentityFrom(dispatcher));
  }

  @Override
  public Object actorTold(ActorRef actor, Object message, ActorRef sender) {
    print(name(actor) + " told " + message + " by " + name(sender) + ", context " + (++messages));
    // The new count is the context, for example 1 for the first tell. The same number comes back
    // in actorReceived and actorCompleted when the caller threads it through.
    return messages;
  }

  @Override
  public Object actorReceived(ActorRef actor, Object message, ActorRef sender, Object context) {
    // Reports whether the caller set the current actor context. The host sets it just before this
    // call.
    print(name(actor) + " received " + message + ", context " + context + ", current actor context set: " + (ActorInstrumentation.getCurrentActorContext() != null));
    // Returned unchanged so actorCompleted prints the same number.
    return context;
  }

  @Override
  public void actorCompleted(ActorRef actor, Object message, ActorRef sender, Object context) {
    print(name(actor) + " completed " + message + ", context " + context);
  }

  @Override
  public Object actorStashed(ActorRef actor, Object message, ActorRef sender, Object context) {
    print(name(actor) + " stashed " + message + ", context " + context);
    return context;
  }

  @Override
  public void actorUnstashed(ActorRef actor, Object message, Object context, boolean okToUnbecome) {
    print(name(actor) + " unstashed " + message + ", context " + context);
  }

  @Override
  public void deadLetterEnqueued(ActorRef actor, Object message, ActorRef sender, Object context) {
    print("dead letter " + message + " enqueued, context " + context);
  }

  @Override
  public void eventDeadLetter(ActorRef actor, Object message, ActorRef sender) {
    print("dead letter " + message + " from " + name(sender));
  }

  @Override
  public Object remoteActorTold(ActorRef actor, Object message, ActorRef sender) {
    print("remote " + name(actor) + " told " + message + ", context " + (++messages));
    // Boxed as a Long, which the cast in remoteSerializeContext needs.
    return messages;
  }

  @Override
  public void remoteSerializeContext(Object context, ByteBuffer bytes) {
    // Writes 8 bytes at the buffer's position. A context that is not a Long throws
    // ClassCastException.
    bytes.putLong((Long) context);
    print("context " + context + " written to the envelope");
  }

  @Override
  public void remoteMessageSent(Object context, Object message, int messageSize, long timeInNanos) {
    print("remote " + message + " sent, " + messageSize + " bytes of context");
  }

  @Override
  public Object remoteDeserializeContext(ByteBuffer bytes, int bytesSize) {
    // Reads the 8 bytes back from the current position. bytesSize is not used.
    long context = bytes.getLong();
    print("context " + context + " read from the envelope");
    return context;
  }

  @Override
  public void remoteMessageReceived(ActorRef actor, Object message, ActorRef sender, Object context, int messageSize, long timeInNanos) {
    print("remote " + message + " received by " + name(actor) + ", context " + context);
  }

  @Override
  public void clusterMemberEvent(Address selfAddress, UniqueAddress memberAddress, String event, long upVersion, String memberStatus, String selfStatus) {
    print("cluster " + event + " of " + memberAddress + " seen by " + selfAddress);
  }
}
