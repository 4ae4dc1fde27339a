// Stand-in for the Scala library's FiniteDuration: a length of time in a unit.
package scala.concurrent.duration;

import java.util.concurrent.TimeUnit;

public final class FiniteDuration {
  private final long length;
  private final TimeUnit unit;

  public FiniteDuration(long length, TimeUnit unit) {
    this.length = length;
    this.unit = unit;
  }

  @Override
  public String toString() {
    return length + " " + unit.name().toLowerCase();
  }
}
