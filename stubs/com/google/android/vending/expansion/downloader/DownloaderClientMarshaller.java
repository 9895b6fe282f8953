// Stand-in for Google's expansion-file downloader library, which no registry here serves: starts
// the download service when the main expansion file is missing, and connects a client to it.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;

public class DownloaderClientMarshaller
{
    /** What the service sends its client: a state in arg1, or a DownloadProgressInfo as obj. */
    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
    public static final int MSG_ONDOWNLOADPROGRESS = 11;

    public static final int NO_DOWNLOAD_REQUIRED = 0;
    /**
     * The library gives 1 to its licence-check answer and 2 to DOWNLOAD_REQUIRED; this stub uses 1
     * here.
     */
    public static final int DOWNLOAD_REQUIRED = 1;

    /** The PendingIntent that the service's notification opens, in the service's start intent. */
    public static final String EXTRA_PENDING_INTENT = "EPI";

    public static int startDownloadServiceIfRequired( Context context, PendingIntent notificationClient, Class<?> serviceClass)
            throws PackageManager.NameNotFoundException
    {
        String packageName = context.getPackageName();
        int versionCode = context.getPackageManager().getPackageInfo( packageName, 0).versionCode;
        // The stub checks only that this file exists; the library also consults its stored
        // download records.
        if (new File( context.getObbDir(), "main." + versionCode + "." + packageName + ".obb").isFile())
        {
            return NO_DOWNLOAD_REQUIRED;
        }
        context.startService( new Intent( context, serviceClass).putExtra( EXTRA_PENDING_INTENT, notificationClient));
        return DOWNLOAD_REQUIRED;
    }

    /** The form for the alarm's broadcast, whose intent carries the PendingIntent. */
    public static int startDownloadServiceIfRequired( Context context, Intent notificationClient, Class<?> serviceClass)
            throws PackageManager.NameNotFoundException
    {
        PendingIntent pendingIntent = notificationClient.getParcelableExtra( EXTRA_PENDING_INTENT);
        return startDownloadServiceIfRequired( context, pendingIntent, serviceClass);
    }

    public static IStub CreateStub( final IDownloaderClient client, final Class<?> serviceClass)
    {
        final Messenger messenger = new Messenger( new Handler( Looper.getMainLooper())
        {
            @Override
            public void handleMessage( Message msg)
            {
                if (msg.what == MSG_ONDOWNLOADPROGRESS)
                {
                    // The library carries progress in the message's Bundle; this stub carries it
                    // as obj.
                    client.onDownloadProgress( (DownloadProgressInfo)msg.obj);
                }
                else if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED)
                {
                    client.onDownloadStateChanged( msg.arg1);
                }
            }
        });
        final ServiceConnection connection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected( ComponentName name, IBinder service)
            {
                client.onServiceConnected( new Messenger( service));
            }

            @Override
            public void onServiceDisconnected( ComponentName name) {}
        };
        return new IStub()
        {
            @Override
            public void connect( Context c)
            {
                c.bindService( new Intent( c, serviceClass), connection, Context.BIND_AUTO_CREATE);
            }

            @Override
            public void disconnect( Context c)
            {
                // Unbinds even when not bound, whereas the library skips the call unless it is
                // bound.
                c.unbindService( connection);
            }

            @Override
            public Messenger getMessenger()
            {
                return messenger;
            }
        };
    }
}
