package cinnamon.shaded.dynamic;

import cinnamon.shaded.datastructure.Pair;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public final class Reflective {

  private Reflective() {}

  /**
   * Calls a public static method of the named class, loaded through the given class loader. A
   * method fits when its parameters take the leading values of args by their declared types (v1):
   * all of them first, then one fewer, down to none. The first method that fits is called with
   * those values, and whatever it throws is rethrown unwrapped. When none fits, the reporter is
   * told which methods were passed over and the result is empty.
   *
   * @throws ClassNotFoundException when the class cannot be loaded
   */
  public static <T> Optional<T> callFirstStaticMethod(ClassLoader classLoader, String className, String methodName,
      List<Pair<Class<?>, Object>> args, Class<T> resultType, Consumer<String> reporter) throws Throwable {
    Class<?> clazz = Class.forName(className, true, classLoader);
    for (int count = args.size(); count >= 0; count --) {
      List<Pair<Class<?>, Object>> leading = args.subList(0, count);
      for (Method method : clazz.getMethods()) {
        if (fits(method, methodName, leading)) {
          Object[] values = leading.stream().map(p -> p.v2).toArray();
          try {
            return Optional.ofNullable(resultType.cast(method.invoke(null, values)));
          } catch (InvocationTargetException e) {
            throw e.getCause();
          }
        }
      }
    }
    String passedOver = Arrays.stream(clazz.getMethods())
        .filter(m -> m.getName().equals(methodName))
        .map(Method::toString)
        .collect(Collectors.joining(", "));
    reporter.accept(String.format("No public static method [%s.%s] takes the leading values of %s; passed over: [%s]",
        className, methodName, args.stream().map(p -> p.v1.getName()).collect(Collectors.toList()), passedOver));
    return Optional.empty();
  }

  private static boolean fits(Method method, String methodName, List<Pair<Class<?>, Object>> leading) {
    if (!Modifier.isStatic(method.getModifiers()) || !method.getName().equals(methodName)) return false;
    Class<?>[] parameters = method.getParameterTypes();
    if (parameters.length != leading.size()) return false;
    for (int i = 0; i < parameters.length; i ++) {
      if (!parameters[i].isAssignableFrom(leading.get(i).v1)) return false;
    }
    return true;
  }
}
