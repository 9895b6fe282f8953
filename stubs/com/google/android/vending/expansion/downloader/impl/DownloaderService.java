// Stand-in for Google's expansion-file downloader library, which no registry here serves: the
// download service. Google Play's licence server is not rebuilt: its stand-in here refuses every
// request, so no file is ever fetched and the retry alarm is never armed.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

public abstract class DownloaderService extends Service
{
    private static final String TAG = "DownloaderService";
    private static final String CHANNEL_ID = "download";

    private int mState = IDownloaderClient.STATE_IDLE;
    private Messenger mClient;

    private final Messenger mMessenger = new Messenger( new Handler( Looper.getMainLooper())
    {
        @Override
        public void handleMessage( Message msg)
        {
            switch (msg.what)
            {
            case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
                setState( IDownloaderClient.STATE_PAUSED_BY_REQUEST);
                break;
            case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
                requestLicence();
                break;
            case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
                mClient = msg.replyTo;
                setState( mState);
                break;
            }
        }
    });

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    /** The receiver of the retry alarm, armed only when a licensed download breaks off. */
    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind( Intent intent)
    {
        return mMessenger.getBinder();
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId)
    {
        PendingIntent contentIntent = intent.getParcelableExtra( DownloaderClientMarshaller.EXTRA_PENDING_INTENT);
        NotificationManager manager = getSystemService( NotificationManager.class);
        manager.createNotificationChannel( new NotificationChannel( CHANNEL_ID, "Download", NotificationManager.IMPORTANCE_LOW));
        // A fixed notification with id 1 and a fixed title, posted once per start; the library's
        // own notification follows state and progress.
        manager.notify( 1, new Notification.Builder( this, CHANNEL_ID)
                .setSmallIcon( android.R.drawable.stat_sys_download)
                .setContentTitle( "Downloading game files")
                .setContentIntent( contentIntent)
                .build());
        requestLicence();
        return START_NOT_STICKY;
    }

    /** The licence server's stand-in: it refuses every request. */
    private void requestLicence()
    {
        Log.d( TAG, "licence request for key " + getPublicKey() + " with a salt of " + getSALT().length + " bytes: refused");
        setState( IDownloaderClient.STATE_FAILED_UNLICENSED);
    }

    private void setState( int state)
    {
        mState = state;
        if (mClient != null)
        {
            try
            {
                mClient.send( Message.obtain( null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
            }
            catch (RemoteException e)
            {
                Log.w( TAG, "client gone", e);
            }
        }
    }
}
