package cinnamon.instrument.akka;

import akka.actor.ActorRef;
import akka.util.Timeout;

/**
 * Contexts flow from step to step. actorAsked returns one, and every later call receives the
 * context produced by the step before it. All calls after actorAsked may run on other threads.
 */
public interface AskPatternActorInstrumentation {
    /**
     * Return a PromiseRef metadata
     */
    public Object actorAsked(ActorRef actorRef, Object message, Timeout timeout);

    // Called by other threads

    /**
     * Meant to be called by the scheduler, it's parameter context is the PromiseRef context passed by actorAsked
     */
    public Object actorAskSending(ActorRef actorRef, Object message, Timeout timeoutPeriod, Object promiseContext);

    /**
     * Meant to be called by the scheduler, it's parameter promiseContext is the PromiseRef context passed by actorAskSending
     */
    public void actorAskSent(ActorRef actorRef, Object message, Timeout timeoutPeriod, Object promiseContext);

    /**
     * Meant to be called by another thread but chained after the scheduler thread, it's parameter promiseContext is the PromiseRef context passed by actorAskSent
     */
    public void actorAskCompleted(ActorRef actorRef, Object message, Timeout timeoutPeriod, boolean didTimeout, Object promiseContext);

    /**
     * Called when completion is error like NPE, missing message etc.
     */
    public void actorAskFailed(ActorRef actorRef, Object message, Timeout timeoutPeriod, boolean didTimeout, Object promiseContext, Throwable error);

    /**
     * Called by the timer
     */
    public void actorAskTimedOut(ActorRef actorRef, Object message, Timeout timeoutPeriod, Object promiseContext);
}
