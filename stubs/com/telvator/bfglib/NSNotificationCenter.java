// Stand-in for the publisher's SDK (com.telvator.bfglib): posting a name calls, on the main
// thread, the public method of the registered name on each observer registered for it.
package com.telvator.bfglib;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class NSNotificationCenter
{
    private static NSNotificationCenter s_defaultCenter = new NSNotificationCenter();

    private final List<Object[]> m_observers = new ArrayList<Object[]>();
    private final Handler m_mainHandler = new Handler( Looper.getMainLooper());

    /** For tests only: observers last the process, so each test begins with a new center. */
    public static void reset()
    {
        s_defaultCenter = new NSNotificationCenter();
    }

    public static NSNotificationCenter defaultCenter()
    {
        return s_defaultCenter;
    }

    /** The object filter is not used: every post of the name reaches the observer. */
    public void addObserver( Object observer, String methodName, String name, Object object)
    {
        m_observers.add( new Object[] { observer, methodName, name });
    }

    public void postNotification( final String name, final Object object)
    {
        m_mainHandler.post( () -> deliver( name, new NSNotification( object)));
    }

    private void deliver( String name, NSNotification notification)
    {
        // A copy, so that an observer may register while a notification is delivered.
        for (Object[] entry : new ArrayList<Object[]>( m_observers))
        {
            if (name.equals( entry[2]))
            {
                try
                {
                    entry[0].getClass().getMethod( (String)entry[1], NSNotification.class).invoke( entry[0], notification);
                }
                catch (ReflectiveOperationException e)
                {
                    throw new IllegalStateException( "cannot deliver " + name + " to " + entry[1], e);
                }
            }
        }
    }
}
