// Stand-in for the actor runtime's ActorRef: a reference to an actor. This one has no cell.
package akka.actor;

public abstract class ActorRef {
}
