/*
 * Launches MainActivity and checks that its content view is the engine's GameView and that its
 * screen receiver logs each screen-on and screen-off broadcast until the activity is torn down.
 */
package com.dorrelio.deathsentence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.telvator.kanji.KanjiActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void launchShowsGameViewAndRegistersScreenReceiverUntilDestroyed()
    {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = Start.launch();
        assertTrue( shadowOf( controller.get()).getContentView() instanceof KanjiActivity.GameView);

        app.sendBroadcast( new Intent( Intent.ACTION_SCREEN_ON));
        app.sendBroadcast( new Intent( Intent.ACTION_SCREEN_OFF));
        Start.idle();
        // One log line per broadcast, so both actions reach the receiver.
        assertEquals( 2, ShadowLog.getLogsForTag( "bfgScreenReceiver").size());

        controller.pause().stop().destroy();
        app.sendBroadcast( new Intent( Intent.ACTION_SCREEN_ON));
        Start.idle();
        // The log is not reset, so still two lines means the broadcast sent after destroy reached
        // no receiver.
        assertEquals( 2, ShadowLog.getLogsForTag( "bfgScreenReceiver").size());
    }
}
