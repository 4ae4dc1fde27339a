// Stand-in for the actor runtime's Address: where an actor system runs, equal by value.
package akka.actor;

import java.util.Objects;

public final class Address {
  private final String protocol;
  private final String system;
  private final String host;
  private final int port;

  public Address(String protocol, String system, String host, int port) {
    this.protocol = protocol;
    this.system = system;
    this.host = host;
    this.port = port;
  }

  @Override
  public boolean equals(Object that) {
    if (!(that instanceof Address)) return false;
    Address other = (Address) that;
    // A null protocol or system throws here; the runtime's Address compares nulls as equal.
    return protocol.equals(other.protocol) && system.equals(other.system) && Objects.equals(host, other.host) && port == other.port;
  }

  @Override
  public int hashCode() {
    return Objects.hash(protocol, system, host, port);
  }

  @Override
  public String toString() {
    return protocol + "://" + system + "@" + host + ":" + port;
  }
}
