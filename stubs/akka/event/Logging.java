// Stand-in for the actor runtime's Logging: the log events published on the event stream.
package akka.event;

/**
 * Log events at four levels that hold only a source and a message, unlike Akka's, which also
 * record log class, thread and timestamp.
 */
public final class Logging {
  private Logging() {}

  public abstract static class LogEvent {
    private final String logSource;
    private final String message;

    LogEvent(String logSource, String message) {
      this.logSource = logSource;
      this.message = message;
    }

    public String message() {
      return message;
    }

    @Override
    public String toString() {
      return "[" + getClass().getSimpleName() + "] [" + logSource + "] " + message;
    }
  }

  public static final class Debug extends LogEvent {
    public Debug(String logSource, String message) {
      super(logSource, message);
    }
  }

  public static final class Info extends LogEvent {
    public Info(String logSource, String message) {
      super(logSource, message);
    }
  }

  public static final class Warning extends LogEvent {
    public Warning(String logSource, String message) {
      super(logSource, message);
    }
  }

  public static final class Error extends LogEvent {
    public Error(String logSource, String message) {
      super(logSource, message);
    }
  }
}
