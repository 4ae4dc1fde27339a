// Stand-in for the actor runtime's ExtendedActorSystem. Like the runtime at start, it creates its
// instrumentation from the class names under "akka.instrumentations" when it is constructed.
package akka.actor;

import akka.event.EventStream;

import cinnamon.instrument.akka.ActorInstrumentation;

import com.typesafe.config.Config;

import java.util.Collections;
import java.util.List;

public class ExtendedActorSystem extends ActorSystem {
  private final Settings settings;
  private final EventStream eventStream;
  private final DynamicAccess dynamicAccess = () -> ExtendedActorSystem.class.getClassLoader();
  private final ActorInstrumentation instrumentation;

  public ExtendedActorSystem(String name, Config config) {
    this(name, config, new EventStream());
  }

  /**
   * Takes the event stream from the caller, so that it can subscribe before the instrumentation
   * is created.
   */
  public ExtendedActorSystem(String name, Config config, EventStream eventStream) {
    this.settings = new Settings(config);
    this.eventStream = eventStream;
    List<String> names = config.hasPath(ActorInstrumentation.INSTRUMENTATIONS_SETTING) ?
        config.getStringList(ActorInstrumentation.INSTRUMENTATIONS_SETTING) :
        Collections.emptyList();
    this.instrumentation = ActorInstrumentation.create(names, dynamicAccess, name, config, eventStream);
  }

  @Override
  public Settings settings() {
    return settings;
  }

  @Override
  public EventStream eventStream() {
    return eventStream;
  }

  @Override
  public ExtendedActorSystem systemImpl() {
    return this;
  }

  public DynamicAccess dynamicAccess() {
    return dynamicAccess;
  }

  public ActorInstrumentation instrumentation() {
    return instrumentation;
  }
}
