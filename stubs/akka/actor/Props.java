// Stand-in for the actor runtime's Props: the actor's class and its deployment.
package akka.actor;

public final class Props {
  private final Class<? extends Actor> actorClass;
  private final Deploy deploy;

  public Props(Class<? extends Actor> actorClass, Deploy deploy) {
    this.actorClass = actorClass;
    this.deploy = deploy;
  }

  public Class<? extends Actor> actorClass() {
    return actorClass;
  }

  public Deploy deploy() {
    return deploy;
  }
}
