// Stand-in for the actor runtime's ActorRefWithCell: a reference whose cell holds the actor's
// props, and the metadata slot that instrumentations write to.
package akka.actor;

public class ActorRefWithCell extends ActorRef {
  private final Cell cell;
  private Object metadata;

  public ActorRefWithCell(Props props) {
    this.cell = () -> props;
  }

  public Cell underlying() {
    return cell;
  }

  public Object metadata() {
    return metadata;
  }

  public void metadata_$eq(Object metadata) {
    this.metadata = metadata;
  }
}
