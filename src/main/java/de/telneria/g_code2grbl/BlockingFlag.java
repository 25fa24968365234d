/*
 * Holds a boolean, guarded by the object's own monitor, that one thread can block on until another
 * thread changes it, plus an ack flag that a waiter reads when it wakes. Only setAndNotify and
 * tryTransition call notify, and each call wakes a single waiting thread. setBoth and setValue
 * change state without waking anyone, so a thread in awaitAck sees an ack flag set by setBoth only
 * when a later notify arrives.
 */
package de.telneria.g_code2grbl;

import android.util.Log;

/**
 * Synchronized boolean flag with an additional ack flag that threads can wait on.
 */
class BlockingFlag
{
    private boolean value;
    private boolean ackFlag = false;

    public BlockingFlag(boolean initFlag)
    {
        value = initFlag;
    }

    public synchronized void setBoth(boolean newFlag, boolean newAckFlag)
    {
        value = newFlag;
        ackFlag = newAckFlag;
    }

    public synchronized void setValue(boolean newFlag)
    {
        value = newFlag;
    }

    public synchronized boolean getValue()
    {
        return(value);
    }

    public synchronized boolean isClear()
    {
        return(!value);
    }

    public void setAndNotify(boolean newFlag)
    {
        synchronized(this)
        {
            value = newFlag;
            notify();
        }
    }


    public boolean tryTransition(boolean expected)
    {
        synchronized(this)
        {
            if(expected == value)
            {
                value=!expected;
                notify();
                return(true);
            }
            return(false);
        }
    }


    /**
     * Rechecks value after every wake-up. On interrupt it returns early, so on return the value
     * may still differ from expected.
     */
    public void awaitValue(boolean expected)
    {
        synchronized(this)
        {
            while(value != expected)
            {
                try
                {
                    wait();
                }
                catch( InterruptedException e )
                {
                    Log.e("G-Code2GRBL  MyBool", "Exception waitUntil" + e.getMessage());
                    Thread.currentThread().interrupt();     // kept for the caller: its thread is to end
                    return;
                }
            }
        }
    }


    /**
     * Waits for the next notify whatever the value is, then returns ackFlag. An interrupt is
     * logged, the interrupt status is not restored, and the wait simply starts again.
     */
    public boolean awaitAck()
    {
        synchronized(this)
        {
            while(true)
            {
                try
                {
                    wait();
                    return(ackFlag);
                }
                catch( InterruptedException e )
                {
                    Log.e("G-Code2GRBL  MyBool", "Exception waitUntil" + e.getMessage());
                }
            }
        }
    }

} // __class BlockingFlag
