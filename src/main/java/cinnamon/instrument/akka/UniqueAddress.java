/*
 * Pairs a node's Address with a long uid as a value object, and is the key type of the members map
 * in clusterCurrentState. Equality and hashing use both fields and accept a null address.
 */
package cinnamon.instrument.akka;

import akka.actor.Address;

/**
 * Address of a node together with its unique id.
 */
public final class UniqueAddress {
  public final Address address;
  public final long uid;

  public UniqueAddress(Address address, long uid) {
    this.address = address;
    this.uid = uid;
  }

  @Override
  public boolean equals(Object that) {
    if (this == that) return true;
    if (that == null || getClass() != that.getClass()) return false;

    UniqueAddress that1 = (UniqueAddress) that;

    if (uid != that1.uid) return false;
    return address != null ? address.equals(that1.address) : that1.address == null;
  }

  @Override
  public int hashCode() {
    int result = address != null ? address.hashCode() : 0;
    // Folds the 64-bit uid to 32 bits by XORing its halves, then mixes it with the address hash
    // using 31.
    result = 31 * result + (int) (uid ^ (uid >>> 32));
    return result;
  }

  @Override
  public String toString() {
    return "UniqueAddress(" + address + ", " + uid + ')';
  }
}
