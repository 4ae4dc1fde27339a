// Stand-in for the actor runtime's Deploy: the tags an actor is deployed with.
package akka.actor;

import scala.collection.immutable.Set;

public final class Deploy {
  private final Set<String> tags;

  public Deploy(Set<String> tags) {
    this.tags = tags;
  }

  public Set<String> tags() {
    return tags;
  }
}
