package cinnamon.instrument.akka;

import akka.actor.ExtendedActorSystem;
import akka.event.EventStream;
import akka.event.Logging;

import com.typesafe.config.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * An actor system started with one setting, and every log event published on its event stream.
 */
public final class TestSystem {
  public final List<Logging.LogEvent> log = new CopyOnWriteArrayList<>();
  public final ExtendedActorSystem system;

  /** With no names, the setting is left out of the config. */
  public TestSystem(String setting, String... names) {
    EventStream eventStream = new EventStream();
    eventStream.subscribe(event -> log.add((Logging.LogEvent) event));
    Config config = new Config(names.length == 0 ?
        Collections.emptyMap() :
        Collections.singletonMap(setting, Arrays.asList(names)));
    system = new ExtendedActorSystem("test", config, eventStream);
  }

  public List<String> messages(Class<? extends Logging.LogEvent> level) {
    return log.stream().filter(level::isInstance).map(Logging.LogEvent::message).collect(Collectors.toList());
  }
}
