/*
 * Checks Lists.topologicalSortByClassName, which orders items so that each comes after the items
 * whose class names it lists as dependencies, and otherwise keeps the given order. Item holds
 * those names; A, B and C only supply distinct class names, and a name matching no item, such as
 * String, has no effect.
 */
package cinnamon.shaded.datastructure;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ListsTest {

  static class Item {
    final List<String> dependencies;

    Item(Class<?>... dependencies) {
      this.dependencies = Arrays.asList(Arrays.stream(dependencies).map(Class::getName).toArray(String[]::new));
    }
  }

  static class A extends Item { A(Class<?>... dependencies) { super(dependencies); } }
  static class B extends Item { B(Class<?>... dependencies) { super(dependencies); } }
  static class C extends Item { C(Class<?>... dependencies) { super(dependencies); } }

  private static List<Item> sort(Item... items) {
    return Lists.topologicalSortByClassName(Arrays.asList(items), item -> item.dependencies);
  }

  @Test
  public void dependenciesComeFirstAndTheGivenOrderStaysOtherwise() {
    A a = new A();
    B b = new B(String.class);
    C c = new C(A.class);
    assertEquals(Arrays.asList(a, b, c), sort(a, b, c));
    A dependsOnC = new A(C.class);
    C independent = new C();
    // dependsOnC moves behind independent, the C, while b stays in front.
    assertEquals(Arrays.asList(b, independent, dependsOnC), sort(b, dependsOnC, independent));
  }

  @Test
  public void aCycleEndsWithEveryItemOnce() {
    A a = new A(B.class);
    B b = new B(A.class);
    // A and B depend on each other; the sort still returns each item once, here B then A, instead
    // of looping.
    assertEquals(Arrays.asList(b, a), sort(a, b));
    // An empty input gives an empty list.
    assertEquals(Collections.emptyList(), sort());
  }
}
