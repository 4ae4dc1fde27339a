// Stand-in for the actor runtime's Timeout: how long an ask waits.
package akka.util;

import scala.concurrent.duration.FiniteDuration;

public final class Timeout {
  private final FiniteDuration duration;

  public Timeout(FiniteDuration duration) {
    this.duration = duration;
  }
}
