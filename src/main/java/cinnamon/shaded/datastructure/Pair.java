package cinnamon.shaded.datastructure;

/**
 * Two values held together, read through the public fields v1 and v2.
 */
public final class Pair<A, B> {
  public final A v1;
  public final B v2;

  private Pair(A v1, B v2) {
    this.v1 = v1;
    this.v2 = v2;
  }

  public static <A, B> Pair<A, B> of(A v1, B v2) {
    return new Pair<>(v1, v2);
  }
}
