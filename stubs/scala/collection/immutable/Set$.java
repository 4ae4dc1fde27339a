// Stand-in for the Scala library's Set companion object: builds immutable sets.
package scala.collection.immutable;

import java.util.Arrays;
import java.util.Collections;

public final class Set$ {
  public static final Set$ MODULE$ = new Set$();

  private Set$() {}

  public <A> Set<A> empty() {
    return new Set<>(Collections.<A>emptyList());
  }

  @SafeVarargs
  public final <A> Set<A> apply(A... elements) {
    return new Set<>(Arrays.asList(elements));
  }
}
