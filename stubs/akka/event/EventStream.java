// Stand-in for the actor runtime's EventStream: prints each published event and hands it to the
// subscribers.
package akka.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class EventStream {
  private final List<Consumer<Object>> subscribers = new CopyOnWriteArrayList<>();

  public void subscribe(Consumer<Object> subscriber) {
    subscribers.add(subscriber);
  }

  public void publish(Object event) {
    System.out.println(event);
    for (Consumer<Object> subscriber : subscribers) {
      subscriber.accept(event);
    }
  }
}
