package cinnamon.instrument.akka;

import akka.actor.ActorContext;
import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.DynamicAccess;
import akka.actor.ExtendedActorSystem;
import akka.dispatch.MessageDispatcher;
import akka.dispatch.sysmsg.SystemMessage;
import akka.event.BusLogging;
import akka.event.EventStream;
import akka.event.Logging;
import akka.event.LoggingAdapter;

import cinnamon.shaded.datastructure.Pair;
import cinnamon.shaded.dynamic.Reflective;

import com.typesafe.config.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Bridge to akka-cinnamon
 */
public abstract class ActorInstrumentation {

    /**
     * Empty context
     */
    public static final Object EMPTY_CONTEXT = null;

    public static final String INSTRUMENTATIONS_SETTING = "akka.instrumentations";

    /**
     * Create an instrumentation.
     * If user specifies a list of instrumentations in akka config, return an instance of Ensemble.
     * If user specifies an empty list in akka config, return an instance of NoActorInstrumentation.
     * If user specifies 1 instrumentation in akka config, create it.
     *
     * @param instrumentations      List of instrumentations
     * @param dynamicAccess         Akka's DynamicAccess
     * @param systemName            Actor System name
     * @param config                Actor System config
     * @param eventStream           Actor System EventStream, useful to create a LoggingAdapter
     *
     * @return                      Created instance of Actor instrumentation
     */
    public static ActorInstrumentation
    create(List<String> instrumentations, DynamicAccess dynamicAccess, String systemName, Config config, EventStream eventStream) {
        // This logger only reports which instrumentations are requested and single-instance
        // initialization failures. Per-instrumentation creation errors are logged under the
        // instrumentation's own name.
        LoggingAdapter log = new BusLogging(eventStream, ActorInstrumentation.class.getName(), ActorInstrumentation.class);
        log.debug("ActorInstrumentation creating instrumentations: {}", instrumentations);
        // Zero names give NoActorInstrumentation, one name is created and initialized here, and
        // two or more are all handed to Ensemble.
        switch (instrumentations.size()) {
            case 0:
                return createNoActorInstrumentation(dynamicAccess, systemName, config, eventStream);
            case 1:
                // Each single-instrumentation system gets a fresh registry, so nothing registered
                // here is shared with another actor system.
                DataRegistry dataRegistry = new DataRegistryImpl();
                String instrument = instrumentations.get(0);
                ActorInstrumentation actorInstrumentation = create(instrument, dynamicAccess, systemName, config, eventStream);
                // A failing initialize is logged as a warning, not rethrown, so a broken
                // instrumentation never stops the actor system from starting.
                Optional<ActorInstrumentation> maybeInitialized = initialize(log, actorInstrumentation, dataRegistry);
                if (maybeInitialized.isPresent()) {
                    return maybeInitialized.get();
                }
                // This fallback is returned without calling initialize on it.
                return createNoActorInstrumentation(dynamicAccess, systemName, config, eventStream);
            default: // more than 1 instrumentation
                // Ensemble is built through the same reflective path but is returned without
                // calling initialize here.
                return create("cinnamon.instrument.akka.Ensemble", dynamicAccess, systemName, config, eventStream);
        }
    }

    /**
     * Tries to calls initialize on given actor instrumentation. Logs a warning if that leads to an exception.
     * @param log              LoggingAdapter to write any eventual exceptions to
     * @param a                ActorInstrumentation to try to initialize
     * @param dataRegistry     DataRegistry containing the data that is to be passed on
     * @return                 if successful the ActorInstrumentation that was initialized else an empty Optional
     */
    protected static Optional<ActorInstrumentation> initialize(LoggingAdapter log, ActorInstrumentation a, DataRegistry dataRegistry) {
        // Throwable is caught so that linkage errors from an instrumentation class also fall back,
        // not just exceptions.
        try {
            a.initialize(dataRegistry);
            return Optional.of(a);
        } catch (Throwable e) {
            // Only the message is logged, not the stack trace.
            log.warning("Unable to initialize actor instrumentation: [{}]. {}", a.getClass().getName(), e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Create a NoActorInstrumentation.
     * @param dynamicAccess         Akka's DynamicAccess
     * @param systemName            Actor System name
     * @param config                Actor System config
     * @param eventStream           Actor System EventStream, useful to create a LoggingAdapter
     *
     * @return                      Created instance of Actor instrumentation
     */
    private static ActorInstrumentation
    createNoActorInstrumentation(DynamicAccess dynamicAccess, String systemName, Config config, EventStream eventStream) {
        return create("cinnamon.instrument.akka.NoActorInstrumentation", dynamicAccess, systemName, config, eventStream);
    }

    /**
     * Create an instance of an ActorInstrumentation whose name is instrumentationName.
     *
     * @param instrumentationName   Instrumentation name
     * @param dynamicAccess         Akka's DynamicAccess
     * @param systemName            Actor System name
     * @param config                Actor System config
     * @param eventStream           Actor System EventStream, useful to create a LoggingAdapter
     *
     * @return                      Created instance of Actor instrumentation
     */
    public static ActorInstrumentation
    create(String instrumentationName, DynamicAccess dynamicAccess, String systemName, Config config, EventStream eventStream) {
        return create(instrumentationName, dynamicAccess, systemName, config, eventStream, ActorMetadata.DEFAULT, DispatcherMetadata.DEFAULT);
    }

    /**
     * Create an instance of an ActorInstrumentation whose name is instrumentationName.
     *
     * @param instrumentationName   Instrumentation name
     * @param dynamicAccess         Akka's DynamicAccess
     * @param systemName            Actor System name
     * @param config                Actor System config
     * @param eventStream           Actor System EventStream, useful to create a LoggingAdapter
     * @param actorMetadata         Actor Metadata to be used to attach metadata to actors
     * @param dispatcherMetadata    Dispatcher Metadata to be used to attach metadata to dispatchers
     *
     * @return                      Created instance of Actor instrumentation
     */
    public static ActorInstrumentation
    create(String instrumentationName, DynamicAccess dynamicAccess, String systemName, Config config, EventStream eventStream, ActorMetadata actorMetadata, DispatcherMetadata dispatcherMetadata) {
        // The log source is the instrumentation name, so creation messages are attributed to the
        // class being loaded.
        BusLogging log = new BusLogging(eventStream, instrumentationName, ActorInstrumentation.class);
        // Each value travels with its declared type. A failed lookup lists these types in order,
        // e.g. "interface akka.actor.DynamicAccess,class java.lang.String,...".
        List<Pair<Class<?>, Object>> args = Arrays.asList(
                Pair.of(DynamicAccess.class, dynamicAccess),
                Pair.of(String.class, systemName),
                Pair.of(Config.class, config),
                Pair.of(EventStream.class, eventStream),
                Pair.of(ActorMetadata.class, actorMetadata),
                Pair.of(DispatcherMetadata.class, dispatcherMetadata)
        );
        ActorInstrumentation instrument;

        // Diagnostics from the reflective lookup go to debug level only.
        Consumer<String> reporter = m -> log.debug(m);

        // The inner try falls back to NoActorInstrumentation when the requested class fails. The
        // outer try catches a failure of that fallback too, and then null is returned, so callers
        // of this method must handle null.
        try {
            try {
                instrument = createInstrumentation(dynamicAccess.classLoader(), instrumentationName, args, reporter);
            } catch (DisabledException e) {
                String msg = e.getMessage();
                // An empty message means "disabled quietly": no info line is written.
                if (msg.length() > 0) {
                    log.info("Actor instrumentation is disabled. {}", msg);
                }
                // The fallback is looked up with no arguments, unlike
                // createNoActorInstrumentation, which passes the full argument list.
                instrument = createNoInstrumentation(dynamicAccess.classLoader(), reporter);
            } catch (Throwable e) {
                log.warning("Cannot create actor instrumentation. {}", e.getMessage());
                instrument = createNoInstrumentation(dynamicAccess.classLoader(), reporter);
            }
        } catch (Throwable e) {
            log.error("Unable to create any actor instrumentation. {}", e.getMessage());
            // Null is returned only when even NoActorInstrumentation could not be created.
            instrument = null;
        }

        return instrument;
    }

    private static ActorInstrumentation createInstrumentation(ClassLoader instrumentationClassProvider, String instrumentationName, List<Pair<Class<?>, Object>> args, Consumer<String> reporter) throws Throwable {
        // Looks for a static method named "create" on the class named instrumentationName, loaded
        // through the given class loader. The arguments must match in the order of the list.
        Optional<ActorInstrumentation> instrument = Reflective.callFirstStaticMethod(instrumentationClassProvider, instrumentationName, "create", args, ActorInstrumentation.class, reporter);
        // An empty result becomes NoSuchMethodException, which create reports as a warning before
        // falling back.
        return instrument.orElseThrow(() -> {
            String argTypes = args.stream().map((Pair<Class<?>, Object> p) -> p.v1.toString()).collect(Collectors.joining(","));
            return new NoSuchMethodException(String.format("Could not create ActorInstrumentation with method [%s.create] args [%s]", instrumentationName, argTypes));
        });
    }

    private static ActorInstrumentation createNoInstrumentation(ClassLoader instrumentationClassProvider, Consumer<String> reporter) throws Throwable {
        // With an empty argument list, NoActorInstrumentation must offer a no-argument static
        // create.
        return createInstrumentation(instrumentationClassProvider, "cinnamon.instrument.akka.NoActorInstrumentation", Collections.<Pair<Class<?>, Object>>emptyList(), reporter);
    }

    /**
     * Tries to retrieve the ActorInstrumentation from the given actor system.
     * @param system       the actor system
     * @return             the value that was registered on the actor system or null
     */
    public static <T> T access(ActorSystem system, Class<T> kind) {
        // Only ExtendedActorSystem carries an instrumentation. Any other ActorSystem yields null
        // rather than an exception.
        if (system instanceof ExtendedActorSystem) {
            ActorInstrumentation ai = ((ExtendedActorSystem)system).instrumentation();
            // This goes through the instance access(kind), so an instrumentation that overrides it
            // (for example to look inside nested instances) controls what is found.
            return ai != null ? ai.access(kind) : null;
        } else {
            return null;
        }
    }

    /**
     * Checks if the desired value was registered to the given actor system.
     * Use this method to avoid race conditions that still might occur when initializing {@link ActorInstrumentation}
     * @param system the actor system
     * @return       true if the desired value is available
     */
    public static <T> boolean exists(ActorSystem system, Class<T> kind) {
        // This never throws for a missing value. Use it during early initialization, when the
        // instrumentation may not be attached yet.
        return access(system, kind) != null;
    }

    /**
     * Returns the ActorInstrumentation from the given actor system.
     *
     * Intended use case for {@link ActorInstrumentation} is to query this object as late as possible. In such scenarios it is OK to throw exception and produce
     * error log messages if it is missing, this should never happen unless something is wrong.
     *
     * In some cases however {@link ActorInstrumentation} objects are used to initialize instrumented actor system objects. Initialization should happen as
     * early as possible so it is a common phenomenon that {@link ActorInstrumentation} is not there to generate proper child class object.
     *
     * In the latter case: if you want to handle the absence of ActorInstrumentation gracefully then check it via {@link ActorInstrumentation#exists(ActorSystem, Class)}.

     * @param system the actor system
     * @return       the value that was registered to the actor system
     * @throws IllegalArgumentException if the value is not available.
     */
    public static <T> T get(ActorSystem system, Class<T> kind) {
        T instance = access(system, kind);
        if (instance == null) {
            // The message uses the simple class name, so same-named kinds from different packages
            // read alike.
            throw new IllegalArgumentException("Trying to access non-existent instrumentation [" + kind.getSimpleName() + "]");
        }
        return instance;
    }

    /**
     * Indicate if the ActorInstrumenation is enabled. No need to assess event that would be sent to an a disabled ActorInstrumentation
     * @param system the actor system
     * @return whether the instrumentation is enabled, false if not present.
     */
    public static boolean isEnabled(ActorSystem system) {
        ActorInstrumentation inst = access(system, ActorInstrumentation.class);
        // A missing instrumentation counts as disabled, so callers can skip building events.
        return inst != null && inst.isEnabled(); // not present means not enabled
    }

    /* We use thread local to provide a kind of context for instrumentation because
    * in current akka model message dispatching takes place in:
    *
    *  void invoke(Envelope msg){
    *       ...
    *       currentMessage = msg; // <- Here when actor message processing context is created. Message processing result executed on this thread.
    *       ...
    *       currentMessage = null; // <- Here when actor message processing context is destroyed.
    *       ...
    *   }
    *
    *   Having this thread local available domain knowledge is available to Actor instrumentation about specific
    *   message processing event that actor is currently handling (context is entered).
    *
    *
    *  This ThreadLocal is valid only for actorReceived/Completed events pair. Know your responsibilities and remember
    *  not to abuse this. */

    private static final ThreadLocal<ActorContext> currentActorContext = new ThreadLocal<ActorContext>();

    /**
     * This must be paired with clearCurrentActorContext on the same thread. Dispatcher threads are
     * pooled, so a missed clear leaves a stale context for the next actor run on that thread.
     */
    public static void setCurrentActorContext(ActorContext ctx){
        currentActorContext.set(ctx); //TODO: Check if we have total dispatch in this thread
    }

    public static void clearCurrentActorContext(){
        // This stores null instead of calling remove, so the thread keeps its entry and
        // getCurrentActorContext reads null.
        currentActorContext.set(null); //TODO: Check if we have total dispatch in this thread
    }

    public static ActorContext getCurrentActorContext(){
        // Returns null outside the actorReceived/actorCompleted pair, and on any thread other than
        // the one that set it.
        return currentActorContext.get();
    }


    /* State of the instance */
    /* ==================== */

    /**
     * Gets called when an instrumentation instance is initialized. Use this
     * instead of a constructor to get access to other instances that were
     * created earlier, during the same initialization stage. These instances are contained in registry.
     * @param registry cache of other previously initialized {@link ActorInstrumentation} objects.
     */
    public void initialize(DataRegistry registry) {
    }

    /**
     * Search for an object that is compatible with the given kind and was found or created during an earlier stage of the initialization.
     * May return null if kind is not available.
     *
     * @param kind the kind of object searched for
     * @return     the search result or null
     */
    public <T> T access(Class<T> kind) {
        // By default the only object found is this instance itself, when it is an instance of
        // kind.
        return kind.isInstance(this)? kind.cast(this) : null;
    }

    /**
     * Search for an object that is compatible with the given kind and was found or created during an earlier stage of the initialization.
     * Throws IllegalArgumentException if kind is not available.
     *
     * @param kind the kind of object searched for
     * @return     the search result
     * @throws IllegalArgumentException if argument is not available.
     */
    public <T> T get(Class<T> kind) {
        // Same lookup as access(kind), but a missing value throws IllegalArgumentException instead
        // of returning null.
        T instance = access(kind);
        if (instance == null) {
            throw new IllegalArgumentException("Trying to access non-existent instrumentation [" + kind.getSimpleName() + "]");
        }
        return instance;
    }

    /**
     * Indicate if the ActorInstrumenation is enabled. No need to assess event that would be sent to an a disabled ActorInstrumentation
     *
     * @return whether the instrumentation is enabled
     */
    public boolean isEnabled() {
        // The default is enabled. The static isEnabled(ActorSystem) returns this value when an
        // instrumentation is present.
        return true;
    }

    /**
     * Gives a list of symbolic names for those instrumentations this object depends on.
     *
     * @return     the list of dependencies
     */
    public List<String> dependencies() {
        // By default there are no dependencies.
        return Collections.emptyList();
    }

    /* Events sent from the instrumented application */
    /* ============================================ */

    /**
     * Provide an instrumentation point just after ActorSystem instance has been created.
     *
     * Attaching instrumentation data to ActorSystem should be syncronized on the ActorSystem instance. This method is invoked on called on ActorSystem instance.
     *
     * @param system       the actor system
     */
    public abstract void systemStarted(ActorSystem system);

    /** Provide an instrumentation point just after ActorSystem's shutdown is completed */
    public abstract void systemShutdown(ActorSystem system);

    /** Provide an instrumentation point just after MessageDispatcher has been created */
    public abstract void dispatcherCreated(MessageDispatcher dispatcher);
    /** Provide an instrumentation point just after MessageDispatcher has been started */
    public abstract void dispatcherStarted(MessageDispatcher dispatcher, ActorSystem system, ExecutorService executor);
    /** Provide an instrumentation point just before MessageDispatcher starts shutting down */
    public abstract void dispatcherStopped(MessageDispatcher dispatcher);

    /**
     * Updates the entries recorded for a dispatcher.
     *
     * @param dispatcher dispatcher that has to be modified
     * @param value      value that is used to determine the changed entries
     */
    public abstract void dispatcherUpdateEntries(MessageDispatcher dispatcher, long value);

    /**
     * Implementations may return the given runnable or a wrapper around it.
     * EmptyActorInstrumentation returns it unchanged.
     */
    public abstract Runnable dispatcherExecute(MessageDispatcher dispatcher, ExecutorService executor, Runnable runnable);

    /** Method mapping to: user writes actor.tell(Terminate()) */
    public abstract Object systemMessageSent(ActorRef actor, SystemMessage message);
    /** Method mapping to: Our actor process sysMsg */
    public abstract Object systemMessageReceived(ActorRef actor, SystemMessage sysMsg, Object context);
    /** Method mapping to: Our actor completed sysMsg with given context */
    public abstract void systemMessageCompleted(ActorRef actor, SystemMessage sysMsg, Object context);

    /** Provide an instrumentation point just after actor has been created */
    public abstract void actorCreated(ActorRef actor, MessageDispatcher dispatcher);
    /** Provide an instrumentation point just after actor has been started */
    public abstract void actorStarted(ActorRef actor);
    /** Provide an instrumentation point just before actor starts being stopped */
    public abstract void actorStopped(ActorRef actor);

    /** Provide an instrumentation point just after actor is scheduled for execution */
    public abstract void actorScheduled(ActorRef actor, MessageDispatcher dispatcher);
    /** Provide an instrumentation point just after actor is started to execute a batch of messages */
    public abstract void actorRunning(ActorRef actor, MessageDispatcher dispatcher);
    /** Provide an instrumentation point just after actor completed execution of a batch of messages */
    public abstract void actorIdle(ActorRef actor, MessageDispatcher dispatcher);

    /** Provide an instrumentation point just after actor.tell() is called */
    public abstract Object actorTold(ActorRef actor, Object msg, ActorRef sender);
    /** Provide an instrumentation point silently leaving the actors mailbox */
    public abstract void actorMessageDropped(ActorRef actor, Object msg, ActorRef sender, Object context);
    /** Provide an instrumentation point just before actor starts processing current message */
    public abstract Object actorReceived(ActorRef actor, Object msg, ActorRef sender, Object context);
    /** Provide an instrumentation point just after actor completes processing current message */
    public abstract void actorCompleted(ActorRef actor, Object msg, ActorRef sender, Object context);
    /** annotate a message to be placed in DeadLetters actors mailbox */
    public abstract void deadLetterEnqueued(ActorRef actor, Object msg, ActorRef sender, Object context);

    /** The context object is saved in the stash by the akka-cinnamon. The gotcha is that we always
     * need to pass the context along otherwise there is no way to access that context when unstashing. */
    public abstract Object actorStashed(ActorRef actor, Object msg, ActorRef sender, Object context);
    /**
     * The context argument is the one actorStashed returned for this message.
     */
    public abstract void actorUnstashed(ActorRef actor, Object msg, Object context, boolean okToUnbecome);
    public abstract void actorStashCleared(ActorRef actor, int size);

    /**
     * These are the router counterparts of actorReceived and actorCompleted, and they carry no
     * sender.
     */
    public abstract Object routerActorReceived(ActorRef actor, Object msg, Object context);
    public abstract void routerActorCompleted(ActorRef actor, Object msg, Object context);

    /**
     * Beging consuming a logical buffer of internal elements.
     * @return    a buffer implementation specific context that enables to identify events belonging to the same buffer
     */
    public abstract Object bufferForeachStarted();

    /**
     * An element began to be processed from logical buffer
     *
     * @param context  context instance whatever bufferForeachStarted returned
     * @param actor    the actor where this happens
     * @return         context to be passed on bufferElementCompleted method
     */
    public abstract Object bufferElementApplied(Object context, ActorRef actor, Object element);

    /**
     * Processing of an element has completed from logical buffer
     *
     * @param context  context instance bufferElementApplied returned
     * @param actor    the actor where this happens
     */
    public abstract void bufferElementCompleted(Object context, ActorRef actor, Object element);

    /**
     * Ending consuming of an element of a logical buffer
     * @param context    a buffer implementation specific context that enables to identify events belonging to the same buffer
     */
    public abstract void bufferForeachCompleted(Object context);

    /**
     * An element was added to ordered message buffer at given actor
     * @param context    a buffer implementation specific context that enables to identify events belonging to context of this event appending
     * @param actor      the actor where this happens
     * @return           context for the appended element
     */
    public abstract Object bufferElementAppended(Object context, ActorRef actor);

    /**
     * These event hooks return nothing, so no context is threaded through them.
     */
    public abstract void eventUnhandled(ActorRef actor, Object msg, ActorRef sender);
    public abstract void eventDeadLetter(ActorRef actor, Object msg, ActorRef sender);
    public abstract void eventLogWarning(Logging.Warning warn);
    public abstract void eventLogError(Logging.Error err);
    public abstract void eventActorFailure(ActorRef actor, Throwable reason);

    /**
     * This is a checked exception. When thrown from an instrumentation's create, create logs its
     * message at info level (or nothing when the message is empty) and falls back to
     * NoActorInstrumentation.
     */
    public static final class DisabledException extends Exception {
        public DisabledException(String msg) {
            super(msg);
        }

        public DisabledException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }

    /**
     * This registry is passed to initialize so that instrumentations created in the same stage can
     * share objects.
     */
    public interface DataRegistry {
        /**
         * Get a data of the specified type.
         * @param tpe data type
         * @param <T> type parameter
         * @return    containing the object if found
         */
        <T> Optional<T> getData(Class<T> tpe);

        /**
         * Put a data into the data map.
         * @param data the object to put in
         */
        void putData(Object data);

        <T> T getOrRegisterNew(Class<T> tpe, Supplier<T> factory);
    }
}
