// Stand-in for the publisher's SDK (com.telvator.bfglib): keeps the activity and posts the cold
// start, pause and resume notifications; the promotion services are not rebuilt.
package com.telvator.bfglib;

import android.app.Activity;
import android.os.Bundle;

public class bfgManager
{
    private static Activity s_activity;

    public static void activityCreated( Activity activity) {}

    /** Posted, so it reaches observers that register after this call. */
    public static void initializeWithActivity( Activity activity, Bundle savedInstanceState)
    {
        s_activity = activity;
        NSNotificationCenter.defaultCenter().postNotification( "BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", null);
    }

    public static Activity getParentViewController()
    {
        return s_activity;
    }

    public static void pause( Activity activity)
    {
        NSNotificationCenter.defaultCenter().postNotification( "bfg_app_pause", null);
    }

    public static void resume( Activity activity)
    {
        NSNotificationCenter.defaultCenter().postNotification( "bfg_app_resume", null);
    }

    public static void stop( Activity activity) {}

    public static void destroy() {}

    public static void activityFinished( Activity activity) {}
}
