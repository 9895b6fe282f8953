// Stand-in for the publisher's SDK (com.telvator.bfglib): the screen receiver only logs screen on
// and screen off.
package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class bfgScreenReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive( Context context, Intent intent)
    {
        Log.d( "bfgScreenReceiver", Intent.ACTION_SCREEN_ON.equals( intent.getAction()) ? "screen on" : "screen off");
    }
}
