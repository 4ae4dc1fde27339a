/*
 * Checks where ActorMetadata and DispatcherMetadata keep what instrumentations attach: on an actor
 * reference that has a cell, and in two separate slots on a dispatcher. An actor reference without
 * a cell takes no metadata and reports fallback values for its class, router status and tags.
 */
package cinnamon.instrument.akka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import akka.actor.Actor;
import akka.actor.ActorRef;
import akka.actor.ActorRefWithCell;
import akka.actor.Deploy;
import akka.actor.Props;
import akka.dispatch.MessageDispatcher;
import akka.routing.RoutedActorRef;

import org.junit.Test;

import scala.collection.immutable.Set$;

public class MetadataTest {

  static class Worker implements Actor {}

  private final ActorMetadata actors = ActorMetadata.DEFAULT;

  @Test
  public void actorMetadataLivesOnTheActorsCell() {
    // Deployed with the tag "blue", which getActorTags reads back through the cell's props.
    ActorRef actor = new ActorRefWithCell(new Props(Worker.class, new Deploy(Set$.MODULE$.apply("blue"))));
    assertTrue(actors.canHaveMetadata(actor));
    assertFalse(actors.isRouter(actor));
    assertEquals(Worker.class, actors.actorClass(actor));
    assertTrue(ActorMetadata.getActorTags(actor).contains("blue"));
    // attachTo writes the slot and extractFrom reads it. removeFrom returns the value and empties
    // the slot, so a second remove gives null.
    actors.attachTo(actor, "metadata");
    assertEquals("metadata", actors.extractFrom(actor));
    assertEquals("metadata", actors.removeFrom(actor));
    assertNull(actors.removeFrom(actor));

    // A RoutedActorRef counts as a router even with no tags.
    assertTrue(actors.isRouter(new RoutedActorRef(new Props(Worker.class, new Deploy(Set$.MODULE$.empty())))));
  }

  @Test
  public void anActorWithoutCellHasNoMetadata() {
    // A plain ActorRef has no cell, so the attach is dropped, and the actor class falls back to
    // Actor itself.
    ActorRef deadLetters = new ActorRef() {};
    actors.attachTo(deadLetters, "metadata");
    assertNull(actors.extractFrom(deadLetters));
    assertNull(actors.removeFrom(deadLetters));
    assertFalse(actors.canHaveMetadata(deadLetters));
    assertFalse(actors.isRouter(deadLetters));
    assertEquals(Actor.class, actors.actorClass(deadLetters));
    assertFalse(ActorMetadata.getActorTags(deadLetters).contains("blue"));
  }

  @Test
  public void dispatcherIdentityAndMetadataAreSeparateSlots() {
    // Identity and metadata live in separate slots, so removing the metadata leaves the identity
    // in place until it is removed on its own.
    DispatcherMetadata dispatchers = DispatcherMetadata.DEFAULT;
    MessageDispatcher dispatcher = new MessageDispatcher();
    dispatchers.attachIdentityTo(dispatcher, "identity");
    dispatchers.attachTo(dispatcher, "metadata");
    assertEquals("metadata", dispatchers.removeFrom(dispatcher));
    assertNull(dispatchers.extractFrom(dispatcher));
    assertSame("identity", dispatchers.extractIdentityFrom(dispatcher));
    assertEquals("identity", dispatchers.removeIdentityFrom(dispatcher));
    assertNull(dispatchers.extractIdentityFrom(dispatcher));
  }
}
