// Stand-in for the actor runtime's SystemMessage: a message the runtime sends to manage an actor.
package akka.dispatch.sysmsg;

public interface SystemMessage {
}
