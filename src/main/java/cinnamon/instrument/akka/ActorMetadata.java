package cinnamon.instrument.akka;

import akka.Version;
import akka.actor.Actor;
import akka.actor.ActorRef;
import akka.actor.ActorRefWithCell;
import akka.actor.Deploy;
import akka.routing.RoutedActorRef;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import scala.collection.immutable.Set;
import scala.collection.immutable.Set$;

/**
 * Metadata lives on the actor's cell. Refs without a cell (dead letters, wrappers) have no slot,
 * so writes are ignored and reads give null.
 */
public class ActorMetadata {
    /**
     * This shared instance is passed by create when no metadata handler is given.
     */
    public static final ActorMetadata DEFAULT = new ActorMetadata();
    /**
     * Resolved once when the class loads. It is null when Akka is older than 2.6 or Deploy has no
     * tags method.
     */
    private static final Method METHOD_TAGS = getTagsMethod();

    private static Method getTagsMethod() {
        if(Version.current().compareTo("2.6") >= 0) {
            try {
                // Deploy.tags is looked up reflectively, so this class still loads against Akka
                // versions that lack it.
                return Class.forName("akka.actor.Deploy").getMethod("tags");
            } catch(ClassNotFoundException | NoSuchMethodException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
    * Extracts the cell from the given ActorRef if it is possible.
    *
    * If it is possible then a non-null value is returned, otherwise no. There are several cases when this is not possible. Some examples:
    *  1. the ActorRef is a dead letter ref, in which case there is no cell to return even though it was requested.
    *  2. there is a wrapper, in which case it is the wrapped ref that owns the cell
    *
    * @param actor source to extract the cell
    * @return The extracted cell if it was possible. Null otherwise
    */
   private static ActorRefWithCell getActorRefWithCellOrNull(ActorRef actor) {
       // Only refs that carry a cell qualify. The cell is read from the ref itself, never from a
       // wrapped ref.
       if(actor instanceof ActorRefWithCell)
           return (ActorRefWithCell)actor;
       else
           return null;
   }

   /**
     * Returns actor class from given ref.
     * @param actor     the actor where this happens
     * @return Actor class.
     */
   public static Class<? extends Actor> getActorClass(ActorRef actor) {
       ActorRefWithCell cell = getActorRefWithCellOrNull(actor);
       if(cell != null) {
           return cell.underlying().props().actorClass();
       } else {
           // Actor.class stands in when the ref has no cell and the real class is unknown.
           return Actor.class;
       }
   }

   private static Deploy getActorDeploy(ActorRef actor) {
       ActorRefWithCell cell = getActorRefWithCellOrNull(actor);
       if(cell != null) {
           return cell.underlying().props().deploy();
       } else {
           return null;
       }
   }

   /**
     * Return actor tag set from given ref.
     * @param actor     the actor where this happens
     * @return Actor tag set if the Akka version supports it and the actor has a cell. An empty set otherwise
     */
   public static Set<String> getActorTags(ActorRef actor) {
       if(METHOD_TAGS != null) {
           Deploy deploy = getActorDeploy(actor);
           if(deploy != null) {
               try {
                   // This is an unchecked cast: whatever tags returns is taken as a set of
                   // strings.
                   return (Set<String>)METHOD_TAGS.invoke(deploy);
               } catch(IllegalAccessException | InvocationTargetException e) {
                   // tags not readable, fall back to an empty set
               }
           }
       }
       // An empty set covers all of these cases: old Akka, no cell, or an invoke that failed.
       return Set$.MODULE$.empty();
   }


    /**
     * Returns Actor's class from given ref
     * @param actor     the actor where this happens
     * @return Actor class.
     */
    public Class<? extends Actor> actorClass(ActorRef actor) {
        return getActorClass(actor);
    }

    /**
     * Attaches metadata to the actor.
     * @param actor     the actor to attach the metadata
     * @param metadata  the metadata to attach
     */
    public void attachTo(ActorRef actor, Object metadata) {
        ActorRefWithCell cell = getActorRefWithCellOrNull(actor);
        // For refs without a cell the metadata is silently dropped.
        if (cell != null)
            cell.metadata_$eq(metadata);
    }

    /**
     * Extracts metadata to the actor.
     * @param actor       source for metadata
     * @return metadata if there is any. Null otherwise
     */
    public Object extractFrom(ActorRef actor) {
        ActorRefWithCell cell = getActorRefWithCellOrNull(actor);
        return cell != null ? cell.metadata() : null;
    }

    /**
     * Removes metadata from the actor.
     * @param actor       source to remove metadata from
     * @return returns with the metadata that is removed. If there were no metadata then it returns with null
     */
   public Object removeFrom(ActorRef actor) {
       ActorRefWithCell cell = getActorRefWithCellOrNull(actor);
       // Returns the previous metadata and clears the slot, so a second call returns null.
       if (cell != null) {
           Object tmp = cell.metadata();
           cell.metadata_$eq(null);
           return tmp;
       } else {
           return null;
       }
   }

    /**
     * @return True if actor can have metadata
     */
   public final boolean canHaveMetadata(ActorRef actor) {
       return getActorRefWithCellOrNull(actor) != null;
   }

   /**
    * @return True if actor is a router (routed actor)
    */
   public final boolean isRouter(ActorRef actor) {
       ActorRefWithCell cell = getActorRefWithCellOrNull(actor);
       return cell != null && cell instanceof RoutedActorRef;
   }
}
