// Stand-in for the actor runtime's Version: the version this stand-in runtime reports.
package akka;

public final class Version {
  private Version() {}

  public static String current() {
    return "2.6.21";
  }
}
