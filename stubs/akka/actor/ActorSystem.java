// Stand-in for the actor runtime's ActorSystem: its settings, event stream and implementation.
package akka.actor;

import akka.event.EventStream;

import com.typesafe.config.Config;

public abstract class ActorSystem {

  public static final class Settings {
    private final Config config;

    public Settings(Config config) {
      this.config = config;
    }

    public Config config() {
      return config;
    }
  }

  public abstract Settings settings();

  public abstract EventStream eventStream();

  public abstract ExtendedActorSystem systemImpl();
}
