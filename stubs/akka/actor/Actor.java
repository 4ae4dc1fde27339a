// Stand-in for the actor runtime's Actor: the type every actor class has.
package akka.actor;

public interface Actor {
}
