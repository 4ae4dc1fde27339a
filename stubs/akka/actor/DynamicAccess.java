// Stand-in for the actor runtime's DynamicAccess: the class loader instrumentations are loaded with.
package akka.actor;

public interface DynamicAccess {
  ClassLoader classLoader();
}
