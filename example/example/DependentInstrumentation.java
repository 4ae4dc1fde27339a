/*
 * Declares a dependency on the printing instrumentation, reports at initialize whether the
 * registry already holds it, and gives each told message its own string context, which comes back
 * unchanged through received and completed.
 */
package example;

import akka.actor.ActorRef;

import cinnamon.instrument.akka.ActorInstrumentation;
import cinnamon.instrument.akka.EmptyActorInstrumentation;

import java.util.Collections;
import java.util.List;

/**
 * Depends on PrintingRemoteInstrumentation, finds it in the registry while it initializes, and
 * keeps its own context for each message.
 */
public class DependentInstrumentation extends EmptyActorInstrumentation {

  public static ActorInstrumentation create() {
    return new DependentInstrumentation();
  }

  private static void print(String event) {
    System.out.println("dependent: " + event);
  }

  @Override
  public List<String> dependencies() {
    // Ensemble's sort matches this name against each member's getClass().getName(), so a listed
    // printer is initialized first and, if that succeeds, registered before this initialize runs.
    return Collections.singletonList(PrintingRemoteInstrumentation.class.getName());
  }

  @Override
  public void initialize(DataRegistry registry) {
    print("initialized, found the printer in the registry: " + registry.getData(PrintingRemoteInstrumentation.class).isPresent());
  }

  @Override
  public Object actorTold(ActorRef actor, Object message, ActorRef sender) {
    // A non-empty context makes Ensemble allocate its context array, and this member is handed its
    // own slot back in later hooks.
    return "own context of " + message;
  }

  @Override
  public Object actorReceived(ActorRef actor, Object message, ActorRef sender, Object context) {
    print("received " + message + " with " + context);
    return context;
  }

  @Override
  public void actorCompleted(ActorRef actor, Object message, ActorRef sender, Object context) {
    print("completed " + message + " with " + context);
  }
}
