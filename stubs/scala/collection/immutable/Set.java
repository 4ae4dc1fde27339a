// Stand-in for the Scala library's immutable Set; built through Set$.MODULE$.
package scala.collection.immutable;

import java.util.Collection;
import java.util.LinkedHashSet;

public final class Set<A> {
  private final java.util.Set<A> elements;

  Set(Collection<A> elements) {
    this.elements = new LinkedHashSet<>(elements);
  }

  public boolean contains(A element) {
    return elements.contains(element);
  }

  @Override
  public String toString() {
    return "Set" + elements;
  }
}
