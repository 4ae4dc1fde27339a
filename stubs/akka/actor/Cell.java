// Stand-in for the actor runtime's Cell: where an actor lives, with the props it was created from.
package akka.actor;

public interface Cell {
  Props props();
}
