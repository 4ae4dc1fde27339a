package cinnamon.shaded.datastructure;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class Lists {

  private Lists() {}

  /**
   * Reorders the items so that each comes after the items whose class name it lists as a
   * dependency. Otherwise the given order stays. Names that match no item are ignored, and an item
   * already being placed is not visited again, so a cycle ends instead of looping.
   */
  public static <T> List<T> topologicalSortByClassName(List<T> items, Function<T, List<String>> dependencies) {
    List<T> given = new ArrayList<>(items);
    boolean[] visited = new boolean[given.size()];
    List<T> sorted = new ArrayList<>(given.size());
    for (int i = 0; i < given.size(); i ++) {
      visit(i, given, dependencies, visited, sorted);
    }
    return sorted;
  }

  private static <T> void visit(int index, List<T> items, Function<T, List<String>> dependencies, boolean[] visited, List<T> sorted) {
    if (visited[index]) return;
    visited[index] = true;
    for (String name : dependencies.apply(items.get(index))) {
      for (int j = 0; j < items.size(); j ++) {
        if (items.get(j).getClass().getName().equals(name)) visit(j, items, dependencies, visited, sorted);
      }
    }
    sorted.add(items.get(index));
  }
}
