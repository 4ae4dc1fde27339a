// Stand-in for the actor runtime's RoutedActorRef: the reference of a router, which has a cell.
package akka.routing;

import akka.actor.ActorRefWithCell;
import akka.actor.Props;

public class RoutedActorRef extends ActorRefWithCell {
  public RoutedActorRef(Props props) {
    super(props);
  }
}
