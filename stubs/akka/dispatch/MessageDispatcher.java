// Stand-in for the actor runtime's MessageDispatcher, with the two slots instrumentations write to.
package akka.dispatch;

public class MessageDispatcher {
  private Object cnmInstrIdentity;
  private Object cnmInstrMetadata;

  public Object _cnmInstrIdentity() {
    return cnmInstrIdentity;
  }

  public void _cnmInstrIdentity_$eq(Object identity) {
    this.cnmInstrIdentity = identity;
  }

  public Object _cnmInstrMetadata() {
    return cnmInstrMetadata;
  }

  public void _cnmInstrMetadata_$eq(Object metadata) {
    this.cnmInstrMetadata = metadata;
  }
}
