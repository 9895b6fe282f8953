// Stand-in for Google's expansion-file downloader library, which no registry here serves: sends a
// client's requests to the download service as messages.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class DownloaderServiceMarshaller
{
    public static final int MSG_REQUEST_PAUSE_DOWNLOAD = 1;
    public static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 2;
    /** The client's Messenger travels as the message's replyTo. */
    public static final int MSG_REQUEST_CLIENT_UPDATE = 3;

    public static IDownloaderService CreateProxy( final Messenger service)
    {
        return new IDownloaderService()
        {
            @Override
            public void requestPauseDownload()
            {
                send( service, MSG_REQUEST_PAUSE_DOWNLOAD, null);
            }

            @Override
            public void requestContinueDownload()
            {
                send( service, MSG_REQUEST_CONTINUE_DOWNLOAD, null);
            }

            @Override
            public void onClientUpdated( Messenger clientMessenger)
            {
                // The client's Messenger travels as replyTo here; the library puts it in the
                // message's Bundle.
                send( service, MSG_REQUEST_CLIENT_UPDATE, clientMessenger);
            }
        };
    }

    private static void send( Messenger service, int what, Messenger replyTo)
    {
        Message msg = Message.obtain( null, what);
        msg.replyTo = replyTo;
        try
        {
            service.send( msg);
        }
        catch (RemoteException e)
        {
            Log.w( "DownloaderServiceMarshaller", "download service gone", e);
        }
    }
}
