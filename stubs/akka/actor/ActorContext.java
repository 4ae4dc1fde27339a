// Stand-in for the actor runtime's ActorContext: the context of the actor a thread is running.
package akka.actor;

public interface ActorContext {
}
