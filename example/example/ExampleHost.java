/*
 * Drives an instrumentation by hand in the order the actor runtime would: it builds a system from
 * key=value arguments, then walks a dispatcher, an actor message, a stash, a dead letter, an ask,
 * a remote round trip and scheduled tasks through the hooks. Each hook that returns a context has
 * that context passed into the matching later hook, as the runtime threads it. The ask and remote
 * sections run only when access finds an instrumentation of that kind.
 */
package example;

import akka.actor.Actor;
import akka.actor.ActorContext;
import akka.actor.ActorRef;
import akka.actor.ActorRefWithCell;
import akka.actor.Address;
import akka.actor.Deploy;
import akka.actor.ExtendedActorSystem;
import akka.actor.Props;
import akka.dispatch.MessageDispatcher;
import akka.routing.RoutedActorRef;
import akka.util.Timeout;

import cinnamon.instrument.akka.ActorInstrumentation;
import cinnamon.instrument.akka.AskPatternActorInstrumentation;
import cinnamon.instrument.akka.ClusterEventLabel;
import cinnamon.instrument.akka.RemoteInstrumentation;
import cinnamon.instrument.akka.UniqueAddress;
import cinnamon.instrument.akka.scheduler.AkkaSchedulerInstrumentation;

import com.typesafe.config.Config;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import scala.collection.immutable.Set$;
import scala.concurrent.duration.FiniteDuration;

/**
 * Plays the actor runtime's part: starts a system with the settings given as arguments
 * (for example akka.instrumentations=example.PrintingRemoteInstrumentation) and sends the events
 * the runtime would send through the instrumentations it got.
 */
public final class ExampleHost {

  static final class Worker implements Actor {}

  public static void main(String[] args) throws Exception {
    Map<String, List<String>> settings = new HashMap<>();
    for (String arg : args) {
      // Each argument must contain '='. The key is the text before the first one and the value is
      // split on commas, so a=x,y maps a to [x, y]. Without '=', indexOf gives -1 and substring
      // throws.
      int equals = arg.indexOf('=');
      settings.put(arg.substring(0, equals), Arrays.asList(arg.substring(equals + 1).split(",")));
    }
    ExtendedActorSystem system = new ExtendedActorSystem("example", new Config(settings));
    ActorInstrumentation instrumentation = system.instrumentation();
    System.out.println("host: the system got " + instrumentation.getClass().getName() + ", enabled: " + ActorInstrumentation.isEnabled(system));
    instrumentation.systemStarted(system);

    MessageDispatcher dispatcher = new MessageDispatcher();
    ExecutorService executor = Executors.newSingleThreadExecutor();
    instrumentation.dispatcherCreated(dispatcher);
    instrumentation.dispatcherStarted(dispatcher, system, executor);
    // get() blocks until the wrapped runnable has run, so its output appears before the actor
    // events.
    executor.submit(instrumentation.dispatcherExecute(dispatcher, executor, () -> System.out.println("host: a runnable ran on the dispatcher"))).get();
    executor.shutdown();

    ActorRef worker = new ActorRefWithCell(new Props(Worker.class, new Deploy(Set$.MODULE$.apply("example"))));
    ActorRef router = new RoutedActorRef(new Props(Worker.class, new Deploy(Set$.MODULE$.empty())));
    instrumentation.actorCreated(worker, dispatcher);
    instrumentation.actorCreated(router, dispatcher);

    Object told = instrumentation.actorTold(worker, "hello", router);
    // Set before actorReceived and cleared after actorCompleted, so hooks that read the current
    // actor context see it only while the message is processed.
    ActorInstrumentation.setCurrentActorContext(new ActorContext() {});
    Object received = instrumentation.actorReceived(worker, "hello", router, told);
    instrumentation.actorCompleted(worker, "hello", router, received);
    ActorInstrumentation.clearCurrentActorContext();

    // The context actorTold returns for "later" goes into actorStashed, and the stash's result
    // goes into actorUnstashed.
    Object stashed = instrumentation.actorStashed(worker, "later", router, instrumentation.actorTold(worker, "later", router));
    instrumentation.actorUnstashed(worker, "later", stashed, false);

    ActorRef deadLetters = new ActorRef() {};
    instrumentation.deadLetterEnqueued(deadLetters, "lost", worker, instrumentation.actorTold(deadLetters, "lost", worker));
    instrumentation.eventDeadLetter(deadLetters, "lost", worker);

    AskPatternActorInstrumentation ask = ActorInstrumentation.access(system, AskPatternActorInstrumentation.class);
    if (ask != null) {
      Timeout timeout = new Timeout(new FiniteDuration(1, TimeUnit.SECONDS));
      Object promise = ask.actorAskSending(worker, "question", timeout, ask.actorAsked(worker, "question", timeout));
      ask.actorAskSent(worker, "question", timeout, promise);
      ask.actorAskCompleted(worker, "question", timeout, false, promise);
      System.out.println("host: an ask went through " + ask.getClass().getName() + ", its context: " + promise);
    }

    RemoteInstrumentation remote = ActorInstrumentation.access(system, RemoteInstrumentation.class);
    if (remote != null) {
      Object context = remote.remoteActorTold(worker, "remote hello", router);
      ByteBuffer envelope = ByteBuffer.allocate(256);
      remote.remoteSerializeContext(context, envelope);
      // position() is the count of bytes the serializer wrote. The printer writes one long, so
      // this is 8.
      remote.remoteMessageSent(context, "remote hello", envelope.position(), 0);
      // flip sets the limit to that count and the position back to zero, so deserialization reads
      // from the start and limit() gives its size.
      envelope.flip();
      Object read = remote.remoteDeserializeContext(envelope, envelope.limit());
      remote.remoteMessageReceived(worker, "remote hello", router, read, envelope.limit(), 0);
      Address self = new Address("akka", "example", "localhost", 2552);
      UniqueAddress member = new UniqueAddress(new Address("akka", "example", "localhost", 2553), 2L);
      remote.clusterMemberEvent(self, member, ClusterEventLabel.MEMBER_UP, 1, "Up", "Up");
    }

    AkkaSchedulerInstrumentation scheduler = AkkaSchedulerInstrumentation.createFor(system);
    System.out.println("host: the scheduler got " + scheduler.getClass().getName());
    // The scheduled context feeds started, whose result feeds completed. The null throwable there
    // stands for a normal finish.
    Object started = scheduler.scheduleOnceRunnableStarted(scheduler.scheduleOnceScheduled(new FiniteDuration(100, TimeUnit.MILLISECONDS)));
    System.out.println("host: a scheduled task ran");
    scheduler.scheduleOnceRunnableCompleted(started, null);
    // A second task's context goes straight to cancelled, without started or completed.
    scheduler.scheduleOnceRunnableCancelled(scheduler.scheduleOnceScheduled(new FiniteDuration(1, TimeUnit.SECONDS)));

    instrumentation.systemShutdown(system);
  }
}
