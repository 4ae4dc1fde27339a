// Stand-in for the actor runtime's LoggingAdapter: log calls whose "{}" take the arguments in turn.
package akka.event;

public interface LoggingAdapter {
  void debug(String template, Object... args);

  void info(String template, Object... args);

  void warning(String template, Object... args);

  void error(String template, Object... args);
}
