package com.dorrelio.deathsentence;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.telvator.bfglib.NSNotificationCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The program's start (mvn -q test -Dtest=Start), not a test: Robolectric launches MainActivity,
 * this plays the engine's part, and Robolectric's log shows what comes back. Where Robolectric
 * leaves Android's part undone (external storage, creating and binding the started download
 * service), the static helpers here do it; the tests use them too.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void run()
    {
        ShadowLog.stream = System.out;
        KanjiGoogleDownloaderService service = downloaderService();
        ActivityController<MainActivity> controller = launch();
        MainActivity game = controller.get();

        String[] statuses = { "IN_PROGRESS", "COMPLETED_SUCCESS", "INTERRUPTED_WITH_ERROR", "INTERRUPTED_BY_USER" };
        game.setDownloadStatusChangeCallback( () -> System.out.println( "download status: " + statuses[game.getDownloadStatus()]));
        game.beginDownload();
        deliverStart( service);
        game.purchase();
        idle();

        controller.pause().resume();
        idle();
        game.finish();
        controller.pause().stop().destroy();
    }

    /** The download service, created, with its binder handed to bindService. */
    static KanjiGoogleDownloaderService downloaderService()
    {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir( "obb");
        KanjiGoogleDownloaderService service = Robolectric.setupService( KanjiGoogleDownloaderService.class);
        shadowOf( app).setComponentNameAndServiceForBindServiceForIntent( new Intent( app, KanjiGoogleDownloaderService.class),
                new ComponentName( app, KanjiGoogleDownloaderService.class), service.onBind( null));
        return service;
    }

    /**
     * MainActivity as the launcher starts it: created, started and resumed. Observers last the
     * process, so the activities launched before it are first let go from the SDK.
     */
    static ActivityController<MainActivity> launch()
    {
        NSNotificationCenter.reset();
        Intent intent = new Intent( Intent.ACTION_MAIN).addCategory( Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity( MainActivity.class, intent).setup();
    }

    /** Hands the download service the start that MainActivity asked for, then lets the main thread run. */
    static void deliverStart( KanjiGoogleDownloaderService service)
    {
        service.onStartCommand( shadowOf( RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);
        idle();
    }

    static void idle()
    {
        shadowOf( Looper.getMainLooper()).idle();
    }
}
