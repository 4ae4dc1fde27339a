// Stand-in for the actor runtime's BusLogging: fills each "{}" with the next argument and publishes
// the message as a log event on the event stream.
package akka.event;

public class BusLogging implements LoggingAdapter {
  private final EventStream bus;
  private final String logSource;

  /**
   * logClass is ignored here, while Akka's BusLogging puts it on each event.
   */
  public BusLogging(EventStream bus, String logSource, Class<?> logClass) {
    this.bus = bus;
    this.logSource = logSource;
  }

  @Override
  public void debug(String template, Object... args) {
    // Publishes whatever the log level; Akka drops events below it.
    bus.publish(new Logging.Debug(logSource, format(template, args)));
  }

  @Override
  public void info(String template, Object... args) {
    bus.publish(new Logging.Info(logSource, format(template, args)));
  }

  @Override
  public void warning(String template, Object... args) {
    bus.publish(new Logging.Warning(logSource, format(template, args)));
  }

  @Override
  public void error(String template, Object... args) {
    bus.publish(new Logging.Error(logSource, format(template, args)));
  }

  private static String format(String template, Object[] args) {
    StringBuilder message = new StringBuilder();
    int start = 0;
    for (Object arg : args) {
      int at = template.indexOf("{}", start);
      if (at < 0) break;
      message.append(template, start, at).append(arg);
      start = at + 2;
    }
    return message.append(template.substring(start)).toString();
  }
}
