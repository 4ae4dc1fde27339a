package cinnamon.instrument.akka;

import akka.dispatch.MessageDispatcher;

/**
 * A dispatcher has two independent slots, identity and metadata, held in fields of
 * MessageDispatcher itself. Clearing one leaves the other untouched.
 */
public class DispatcherMetadata {
    public static final DispatcherMetadata DEFAULT = new DispatcherMetadata();

    /**
     * Attaches an dispatcher identity to the dispatcher
     * @param dispatcher the dispatcher
     * @param identity instrumentation specific dispatcher identity
     */
    public void attachIdentityTo(MessageDispatcher dispatcher, Object identity) { dispatcher._cnmInstrIdentity_$eq(identity); }

    /**
     * Extracts the dispatcher identity from the dispatcher
     * @param dispatcher the dispatcher
     * @return the dispatcher identity
     */
    public Object extractIdentityFrom(MessageDispatcher dispatcher) { return dispatcher._cnmInstrIdentity(); }

    /**
     * Removes the dispatcher identity from the dispatcher
     * @param dispatcher the dispatcher
     * @return the dispatcher identity that was removed from the dispatcher
     */
    public Object removeIdentityFrom(MessageDispatcher dispatcher) {
        // Returns the previous identity and leaves null in its place.
        Object tmp = dispatcher._cnmInstrIdentity();
        dispatcher._cnmInstrIdentity_$eq(null);
        return tmp;
    }


    /**
     * Attaches metadata to the dispatcher
     * @param dispatcher the dispatcher
     * @param metadata metadata to be attached
     */
    public void attachTo(MessageDispatcher dispatcher, Object metadata) {
        // Overwrites any existing metadata without returning it. Use removeFrom to get the old
        // value.
        dispatcher._cnmInstrMetadata_$eq(metadata);
    }

    /**
     * Extracts metadata from the dispatcher
     * @param dispatcher the dispatcher
     * @return the metadata
     */
    public Object extractFrom(MessageDispatcher dispatcher) {
        return dispatcher._cnmInstrMetadata();
    }

    /**
     * Removes metadata from the dispatcher
     * @param dispatcher the dispatcher
     * @return the metadata that was removed from the dispatcher
     */
    public Object removeFrom(MessageDispatcher dispatcher) {
        // Returns the previous metadata and leaves null in its place, so a second call returns
        // null.
        Object tmp = dispatcher._cnmInstrMetadata();
        dispatcher._cnmInstrMetadata_$eq(null);
        return tmp;
    }
}
