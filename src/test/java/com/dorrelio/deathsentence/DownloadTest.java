/*
 * Robolectric tests of MainActivity's expansion-file download against the stub downloader service,
 * which Start sets up before any activity is launched. Each test launches the game, drives it
 * through beginDownload, pauseDownload, a progress message or the retry alarm's broadcast, runs
 * the main looper, and reads back the status, the getters, the started services, the notification
 * and the log. The callback counter and the main expansion file are shared per test instance; the
 * file is removed after every test, so only the test that creates it sees it present.
 */
package com.dorrelio.deathsentence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Message;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built as a field, so the service exists and its binder is registered for bindService before
     * any test launches the activity.
     */
    private final KanjiGoogleDownloaderService service = Start.downloaderService();
    /**
     * Counts every download status change reported to the game after launch.
     */
    private final AtomicInteger callbacks = new AtomicInteger();
    /** In the OBB folder that the service's external storage gives; Robolectric keeps it for the whole run. */
    private final File mainExpansionFile = new File( app.getObbDir(), "main.1.com.telvator.hhdsgoogfree.obb");

    private MainActivity launch()
    {
        MainActivity game = Start.launch().get();
        // Registered after setup, so any change made while the activity is created and resumed is
        // not counted.
        game.setDownloadStatusChangeCallback( callbacks::incrementAndGet);
        return game;
    }

    @After
    public void removeMainExpansionFile()
    {
        // Runs after every test so that later tests find the file missing; the boolean result is
        // ignored, so a file that was never created is not an error.
        mainExpansionFile.delete();
    }

    /** The retry alarm's broadcast, sent to the receiver that the service names. */
    private void sendAlarm()
    {
        app.sendBroadcast( new Intent().setClassName( app, service.getAlarmReceiverClassName()));
        // The broadcast is only queued until the main looper runs, so the receiver has acted
        // before the caller's assertions.
        Start.idle();
    }

    @Test
    public void filesPresentNeedNoService() throws Exception
    {
        // The OBB folder may not exist yet. The name must match what
        // startDownloadServiceIfRequired builds, main.<versionCode>.<package>.obb, so this test
        // depends on version code 1 and that package.
        mainExpansionFile.getParentFile().mkdirs();
        // True only if no earlier test left the file behind.
        assertTrue( mainExpansionFile.createNewFile());
        MainActivity game = launch();

        game.beginDownload();
        assertEquals( 1, callbacks.get());
        assertEquals( game.GOOGLE_DOWNLOAD_STATUS_IN_PROGRESS, game.getDownloadStatus());

        sendAlarm();
        // The receiver finds the file present, so no service start is queued.
        assertNull( shadowOf( app).getNextStartedService());
    }

    @Test
    public void filesMissingStartTheServiceWhoseLicenceIsRefused() throws Exception
    {
        MainActivity game = launch();

        game.beginDownload();
        Start.deliverStart( service);
        assertEquals( game.GOOGLE_DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR, game.getDownloadStatus());
        assertTrue( callbacks.get() > 0);
        // Exactly one refusal is logged for this start, carrying the service's key and a 20-byte
        // salt.
        assertEquals( 1, ShadowLog.getLogsForTag( "DownloaderService").stream()
                .filter( item -> item.msg.contains( "key " + KanjiGoogleDownloaderService.BASE64_PUBLIC_KEY + " with a salt of 20 bytes")).count());

        Notification notification = shadowOf( app.getSystemService( NotificationManager.class)).getAllNotifications().get( 0);
        // This is the PendingIntent that MainActivity passed in the start intent's extra and the
        // service put on its notification.
        Intent reopen = shadowOf( notification.contentIntent).getSavedIntent();
        assertEquals( MainActivity.class.getName(), reopen.getComponent().getClassName());
        assertEquals( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, reopen.getFlags());
        assertEquals( Intent.ACTION_MAIN, reopen.getAction());

        game.pauseDownload();
        // The pause request and the state reply both travel through main-looper Messengers, so
        // neither takes effect before idle.
        Start.idle();
        assertEquals( game.GOOGLE_DOWNLOAD_STATUS_INTERRUPTED_BY_USER, game.getDownloadStatus());

        game.beginDownload();
        // The status changes at once, before the service has seen the continue request.
        assertEquals( game.GOOGLE_DOWNLOAD_STATUS_IN_PROGRESS, game.getDownloadStatus());
        Start.idle();
        assertEquals( game.GOOGLE_DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR, game.getDownloadStatus());
    }

    @Test
    public void progressReachesTheGetters() throws Exception
    {
        MainActivity game = launch();
        DownloadProgressInfo progress = new DownloadProgressInfo();
        progress.mOverallTotal = 2000;
        progress.mOverallProgress = 500;
        progress.mTimeRemaining = 95500;
        progress.mCurrentSpeed = 12.5f;

        // A client stub whose handler forwards to the game, used here in place of the service to
        // send one progress report.
        DownloaderClientMarshaller.CreateStub( game, KanjiGoogleDownloaderService.class).getMessenger()
                .send( Message.obtain( null, DownloaderClientMarshaller.MSG_ONDOWNLOADPROGRESS, progress));
        Start.idle();
        // 95500 ms gives 95, so the fraction is dropped, not rounded; likewise 12.5f gives 12
        // below.
        assertEquals( 95, game.getDownloadTimeRemaining());
        assertEquals( 500, game.getDownloadCurrentBytes());
        assertEquals( 2000, game.getDownloadTotalBytes());
        assertEquals( 12, game.getCurrentDownloadSpeed());
        // The progress report alone causes exactly one status-change callback.
        assertEquals( 1, callbacks.get());
    }

    @Test
    public void alarmRestartsTheServiceWhenFilesAreMissing()
    {
        sendAlarm();
        // With no main file, the receiver starts the download service again.
        assertNotNull( shadowOf( app).getNextStartedService());
    }
}
