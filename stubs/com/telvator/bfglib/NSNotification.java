// Stand-in for the publisher's SDK (com.telvator.bfglib): a notification as NSNotificationCenter
// delivers it, carrying the object it was posted with.
package com.telvator.bfglib;

public class NSNotification
{
    private final Object m_object;

    public NSNotification( Object object)
    {
        m_object = object;
    }

    public Object getObject()
    {
        return m_object;
    }
}
