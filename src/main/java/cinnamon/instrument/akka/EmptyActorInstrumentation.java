/*
 * Gives every abstract event hook of ActorInstrumentation a do-nothing body, so a subclass
 * overrides only the hooks it needs. Hooks that return a context hand back EMPTY_CONTEXT, which is
 * null. The exceptions are dispatcherExecute, which returns the runnable unchanged, and
 * actorStashed, which passes the incoming context through.
 */
package cinnamon.instrument.akka;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.dispatch.MessageDispatcher;
import akka.dispatch.sysmsg.SystemMessage;
import akka.event.Logging;

import java.util.concurrent.ExecutorService;

/**
 * Declared abstract even though no hook is left unimplemented, so it is only used through a
 * subclass. initialize, access, isEnabled and dependencies keep their base behaviour, which means
 * isEnabled stays true.
 */
public abstract class EmptyActorInstrumentation extends ActorInstrumentation {
    public void systemStarted(ActorSystem sys) {}
    public void systemShutdown(ActorSystem sys) {}

    public void dispatcherCreated(MessageDispatcher disp) {}
    public void dispatcherStarted(MessageDispatcher disp, ActorSystem sys, ExecutorService executorService) {}
    public void dispatcherStopped(MessageDispatcher disp) {}
    public void dispatcherUpdateEntries(MessageDispatcher disp, long value) {}
    /**
     * Returning the same runnable lets the dispatcher run the task without any wrapping or extra
     * work.
     */
    public Runnable dispatcherExecute(MessageDispatcher disp, ExecutorService exec, Runnable r) { return r; }

    public Object systemMessageSent(ActorRef actor, SystemMessage sysMsg) { return EMPTY_CONTEXT; }
    public Object systemMessageReceived(ActorRef actor, SystemMessage sysMsg, Object context) { return EMPTY_CONTEXT; }
    public void systemMessageCompleted(ActorRef actor, SystemMessage sysMsg, Object context) { }

    public void actorCreated(ActorRef actor, MessageDispatcher dispatcher) {}
    public void actorStarted(ActorRef actor) {}
    public void actorStopped(ActorRef actor) {}

    public void actorScheduled(ActorRef actor, MessageDispatcher dispatcher) {}
    public void actorRunning(ActorRef actor, MessageDispatcher dispatcher) {}
    public void actorIdle(ActorRef actor, MessageDispatcher dispatcher) {}

    public Object actorTold(ActorRef actor, Object msg, ActorRef sender) { return EMPTY_CONTEXT; }
    public void actorMessageDropped(ActorRef actor, Object msg, ActorRef sender, Object context) {}
    public Object actorReceived(ActorRef actor, Object msg, ActorRef sender, Object context) { return EMPTY_CONTEXT; }
    public void actorCompleted(ActorRef actor, Object msg, ActorRef sender, Object context) {}
    public void deadLetterEnqueued(ActorRef actor, Object msg, ActorRef sender, Object context) {}

    /**
     * Passes the given context through instead of returning EMPTY_CONTEXT. Whatever an earlier
     * hook attached therefore survives stashing and is still there on unstash, even when a
     * subclass does not override this hook.
     */
    public Object actorStashed(ActorRef actor, Object msg, ActorRef sender, Object context) { return context; }
    public void actorUnstashed(ActorRef actor, Object msg, Object context, boolean okToUnbecome) {}
    public void actorStashCleared(ActorRef actor, int size) {}

    public Object routerActorReceived(ActorRef actor, Object msg, Object context) { return EMPTY_CONTEXT; }
    public void routerActorCompleted(ActorRef actor, Object msg, Object context) {}

    /**
     * Each buffer hook returns null. Per the base contract, a subclass that overrides only the
     * later buffer hooks still receives null context from these defaults.
     */
    public Object bufferForeachStarted(){ return EMPTY_CONTEXT; }
    public Object bufferElementApplied(Object context, ActorRef actor, Object element) { return EMPTY_CONTEXT; }
    public void bufferElementCompleted(Object context, ActorRef actor, Object element) {}
    public void bufferForeachCompleted(Object context){}
    public Object bufferElementAppended(Object context, ActorRef actor){ return EMPTY_CONTEXT; }

    /**
     * The diagnostic event hooks ignore their arguments, so a subclass can override any one of
     * them alone.
     */
    public void eventUnhandled(ActorRef actor, Object msg, ActorRef sender){}
    public void eventDeadLetter(ActorRef actor, Object msg, ActorRef sender) {}
    public void eventLogWarning(Logging.Warning warn) {}
    public void eventLogError(Logging.Error err) {}
    public void eventActorFailure(ActorRef actor, Throwable reason) {}
}
