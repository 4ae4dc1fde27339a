/*
 * Prints each one-shot scheduler hook with a scheduler: prefix. The context is a string naming the
 * delay, made when a task is scheduled and passed unchanged to started, completed or cancelled.
 */
package example;

import akka.actor.ActorSystem;

import cinnamon.instrument.akka.scheduler.AkkaSchedulerInstrumentation;
import cinnamon.instrument.akka.scheduler.EmptyAkkaSchedulerInstrumentation;

import scala.concurrent.duration.FiniteDuration;

/**
 * Prints each scheduler hook, carrying the delay as its context.
 */
public class PrintingSchedulerInstrumentation extends EmptyAkkaSchedulerInstrumentation {

  public static AkkaSchedulerInstrumentation create(ActorSystem system) {
    return new PrintingSchedulerInstrumentation();
  }

  private static void print(String event) {
    System.out.println("scheduler: " + event);
  }

  @Override
  public Object scheduleOnceScheduled(FiniteDuration delay) {
    print("task scheduled in " + delay);
    // A 100 ms delay yields the context "task in 100 milliseconds", which every later hook prints.
    return "task in " + delay;
  }

  @Override
  public Object scheduleOnceRunnableStarted(Object context) {
    print(context + " started");
    return context;
  }

  @Override
  public void scheduleOnceRunnableCompleted(Object context, Throwable thrown) {
    // A null throwable marks a normal finish and adds nothing to the line.
    print(context + " completed" + (thrown == null ? "" : " with " + thrown));
  }

  @Override
  public void scheduleOnceRunnableCancelled(Object context) {
    print(context + " cancelled");
  }
}
