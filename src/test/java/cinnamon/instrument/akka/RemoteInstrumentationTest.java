/*
 * Checks the remote instrumentation found on a system by passing a context through a byte buffer
 * the way a message would carry it. The context created when a remote actor is told is written
 * into the buffer, read back and handed to the receive hook. Remote stores what it receives so the
 * test can inspect it. Its cluster member events are keyed by UniqueAddress, whose equality
 * depends on both the address and the uid.
 */
package cinnamon.instrument.akka;

import static cinnamon.instrument.akka.ActorInstrumentation.INSTRUMENTATIONS_SETTING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import akka.actor.ActorRef;
import akka.actor.Address;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class RemoteInstrumentationTest {

  public static class Remote extends EmptyRemoteInstrumentation {
    final Map<UniqueAddress, String> memberEvents = new HashMap<>();
    Object received;

    public static ActorInstrumentation create() {
      return new Remote();
    }

    @Override
    public Object remoteActorTold(ActorRef ref, Object message, ActorRef sender) {
      // The context is a boxed Long, which remoteSerializeContext casts and writes as eight bytes.
      return 42L;
    }

    @Override
    public void remoteSerializeContext(Object context, ByteBuffer bytes) {
      // Writes at the buffer's position and advances it by eight; remoteDeserializeContext reads
      // back exactly this layout.
      bytes.putLong((Long) context);
    }

    @Override
    public Object remoteDeserializeContext(ByteBuffer bytes, int bytesSize) {
      // bytesSize is not used; one long is read from the current position.
      return bytes.getLong();
    }

    @Override
    public void remoteMessageReceived(ActorRef ref, Object message, ActorRef sender, Object context, int messageSize, long timeInNanos) {
      received = context;
    }

    @Override
    public void clusterMemberEvent(Address selfAddress, UniqueAddress memberAddress, String event, long upVersion, String memberStatus, String selfStatus) {
      memberEvents.put(memberAddress, event);
    }
  }

  private static Address address(String host) {
    return new Address("akka", "test", host, 2552);
  }

  @Test
  public void theRemoteInstrumentationOnTheSystemCarriesItsContextAndClusterEvents() {
    RemoteInstrumentation remote = ActorInstrumentation.get(new TestSystem(INSTRUMENTATIONS_SETTING, Remote.class.getName()).system, RemoteInstrumentation.class);
    ByteBuffer envelope = ByteBuffer.allocate(64);
    remote.remoteSerializeContext(remote.remoteActorTold(null, "message", null), envelope);
    // flip sets the limit to the 8 bytes written and the position to 0, so the read starts at the
    // long and limit() passes 8.
    envelope.flip();
    // 8 is given as the message size and 0 as the time in nanoseconds; Remote ignores both.
    remote.remoteMessageReceived(null, "message", null, remote.remoteDeserializeContext(envelope, envelope.limit()), 8, 0);
    assertEquals(42L, ((Remote) remote).received);

    // An equal key, built from the same address and uid 1, finds the event below. Changing either
    // the uid to 2 or the host to "other" finds nothing.
    remote.clusterMemberEvent(address("self"), new UniqueAddress(address("member"), 1L), ClusterEventLabel.MEMBER_UP, 1, "Up", "Up");
    assertEquals(ClusterEventLabel.MEMBER_UP, ((Remote) remote).memberEvents.get(new UniqueAddress(address("member"), 1L)));
    assertNull(((Remote) remote).memberEvents.get(new UniqueAddress(address("member"), 2L)));
    assertNull(((Remote) remote).memberEvents.get(new UniqueAddress(address("other"), 1L)));
  }

  @Test
  public void uniqueAddressesWithoutAddressCompareByUid() {
    // 1L << 32 is 4294967296, which differs from 1 only above the low 32 bits. Equality must still
    // tell the two uids apart, and a null address must not throw.
    assertEquals(new UniqueAddress(null, 1L << 32), new UniqueAddress(null, 1L << 32));
    assertEquals(new UniqueAddress(null, 1L << 32).hashCode(), new UniqueAddress(null, 1L << 32).hashCode());
    assertNotEquals(new UniqueAddress(null, 1L << 32), new UniqueAddress(null, 1L));
  }
}
