// Stand-in for the actor runtime's Logging: the log events published on the event stream.
package akka.event;

public final class Logging {
  private Logging() {}

  public abstract static class LogEvent {
    private final String logSource;
    private final Class<?> logClass;
    private final String message;

    LogEvent(String logSource, Class<?> logClass, String message) {
      this.logSource = logSource;
      this.logClass = logClass;
      this.message = message;
    }

    public String logSource() {
      return logSource;
    }

    public Class<?> logClass() {
      return logClass;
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
    public Debug(String logSource, Class<?> logClass, String message) {
      super(logSource, logClass, message);
    }
  }

  public static final class Info extends LogEvent {
    public Info(String logSource, Class<?> logClass, String message) {
      super(logSource, logClass, message);
    }
  }

  public static final class Warning extends LogEvent {
    public Warning(String logSource, Class<?> logClass, String message) {
      super(logSource, logClass, message);
    }
  }

  public static final class Error extends LogEvent {
    public Error(String logSource, Class<?> logClass, String message) {
      super(logSource, logClass, message);
    }
  }
}
