package com.velrerix.framework;

/**
 * This is a base class for a thread that encapsulates an "active object" driven by a 
 * small state machine.  A new object starts in the {@link #STOPPED STOPPED} state; 
 * {@link #reset()} moves it out of STOPPED and wakes threads waiting in 
 * {@link #waitWhileIdle()}.  From there it can become {@link #READY READY}, then 
 * {@link #RUNNING RUNNING}, and can be asked to pause, stop or receive a pending value.
 * 
 * <p>Whenever a request method is used such as {@link #requestPause() requestPause()}, the 
 * requested state is only entered if the transition is allowed from the current state, 
 * see {@link #transition(byte)}.  The ended state is collected with {@link #consumeStatus()}, 
 * which returns the object to STOPPED.
 */
public abstract class StateThread extends Thread
{
    //states
    /**
     * Indicates that the thread has been reset and may become ready.
     */
    public static final byte RESET = 0;

    /**
     * Indicates that the thread is ready to perform registered task/operations. 
     */
    public static final byte READY = 1;

    /**
     * Indicates that the thread associated with the container object is running.
     */
    public static final byte RUNNING = 2;

    /**
     * Indicates that the thread is in operations to cause a stop of the run() method 
     * associated with the container object.
     */
    public static final byte STOPPING = 3;

    /**
     * Indicates that the thread is executing a pause procedure, or has paused.
     */
    public static final byte PAUSING = 4;

    /**
     * Indicates that the thread is currently changing its state in order to receive a
     * pending value.
     */
    public static final byte VALUING = 5;

    /**
     * Indicates that the thread executing the run() method associated with the object 
     * is not currently executing or pending executing.
     */
    public static final byte STOPPED = 6;
    
    /**
     * Indicates the value that was last handed over with {@link #setPendingValue(int)}.
     */
    public static int pendingValue;

    //ivars
    byte state;

    /**
     * Returns the currently pending value.
     * @return an integer representing the value of the pendingValue field defined above
     */
    public static final int getPendingValue()
    {
	// pendingValue is static, so every StateThread instance shares one value.
	return StateThread.pendingValue;
    }

    /**
     * Creates a new instance of StateThread and assigns the object the stopped state by default.
     */
    public StateThread ()
    {
	super ();
	// Every new object starts STOPPED, so reset() has to run before transition(READY) can succeed.
	this.state = STOPPED;
    }

    public final synchronized byte getCurrentState()
    {
	return this.state;
    }

    /**
     * Moves a STOPPED thread into the {@link #RESET RESET} state, clears the pending value 
     * and wakes any thread waiting while idle.
     * @return true if successful, false if the thread was not STOPPED
     * @see #STOPPED
     */
    public final synchronized boolean reset()
    {
	boolean result = false;

	if (this.state == STOPPED)
	{
	    result = true;
	    this.state = RESET;
	    // -1 marks that no value has been handed over since the reset.
	    StateThread.pendingValue = -1;
	    // This wakes threads blocked in waitWhileIdle on this object.
	    this.notifyAll();
	}
	
	return result;
    }

    /**
     * Marks a READY thread as RUNNING.
     * @return true if the thread was READY, otherwise false
     */
    public final synchronized boolean begin()
    {
	boolean result = false;

	if (this.state == READY)
	{
	    result = true;
	    this.state = RUNNING;
	}

	return result;
    }

    /**
     * Returns the ended state if the thread was pausing, stopping or valuing, and puts 
     * the thread back into the STOPPED state in that case.
     * @return PAUSING, STOPPING or VALUING, otherwise -1
     */
    public final synchronized byte consumeStatus()
    {
	byte status = -1;

	// Only the ending states are consumed; calling this from any other state leaves the state
	// unchanged and returns -1.
	if (this.state == PAUSING || this.state == STOPPING || this.state == VALUING)
	{
	    status = this.state;
	    // Returning to STOPPED makes the next reset() possible.
	    this.state = STOPPED;
	}

	return status;
    }

    /**
     * Tells whether this object is currently stopped.
     * @return true if the {@link #STOPPED STOPPED} state is active, otherwise false
     */
    public final synchronized boolean isIdle()
    {
	if (this.state == STOPPED)
	{
	    return true;
	}
	
	return false;
    }

    /**
     * Tells whether this object is running.
     * @return true if the RUNNING state is currently operating, otherwise false
     */
    public final synchronized boolean isRunning()
    {
	if (this.state == RUNNING)
	{
	    return true;
	}
	return false;
    }

    /**
     * Tries to enter the {@link #PAUSING PAUSING} state and, if that is not allowed, 
     * the {@link #STOPPING STOPPING} state.
     * 
     * @return the state after the request
     */
    public final synchronized byte requestPause()
    {
	// PAUSING is allowed from READY or RUNNING, and the STOPPING fallback only from RUNNING. That
	// makes the fallback reachable only when the first transition fails, in which case it fails
	// too. So from any other state the current state is returned unchanged.
	if (!transition(PAUSING))
	{
	    transition(STOPPING);
	}

	return this.state;
    }

    /**
     * Requests a STOP operation, which is only accepted from the RUNNING state.
     * @return true if this STOP request is accepted at this time
     * @see #transition(byte)
     */
    public final synchronized boolean requestStop()
    {
	return transition(STOPPING);
    }

    /**
     * Stores a new pending value if the transition into the {@link #VALUING VALUING} 
     * state is allowed.
     *
     * @param value the value to assign the pendingValue field
     * @return true if the setting of the value succeeded, otherwise false
     * @see #transition(byte)
     */
    public final synchronized boolean setPendingValue(int value)
    {
	boolean result = false;

	if (transition(VALUING))
	{
	    result = true;
	    // The value is stored only after the state has moved to VALUING, and both happen under
	    // this object's lock.
	    StateThread.pendingValue = value;
	}

	return result;
    }

    /**
     * Checks the state of the thread associated with this object, and returns the result.
     * @return true if the thread is ready to run
     */
    public final synchronized boolean isReady()
    {
	if (this.state == READY)
	{
	    return true;
	}

	return false;
    }

    protected final synchronized boolean transition(byte destination)
    {
	boolean result = false;
	
	//start value?
	if ((destination == VALUING && (this.state == READY || this.state == RUNNING)) || 

	    //start pause?
	    (destination == PAUSING && (this.state == READY || this.state == RUNNING)) ||

	    //normal stop?
	    (destination == STOPPING && this.state == RUNNING) ||

	    //ready after reset?
	    (destination == READY && this.state == RESET))
	{
	    result = true;
	    this.state = destination;
	}

	return result;
    }

    protected final synchronized void waitWhileIdle() throws Exception 
    {
	// A plain if, not a loop, so a spurious or unrelated wakeup returns while the state may still
	// be STOPPED. Callers should recheck the state.
	if (this.state == STOPPED)
	{
	    this.wait();
	}
    }

    /**
     * Implemented by subclasses to perform the work of the active object.
     */
    public abstract void run();
}
