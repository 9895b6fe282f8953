/*
 * Restarts the expansion download service when its broadcast arrives, passing the received intent
 * to DownloaderClientMarshaller. A NameNotFoundException is caught and ignored, so in that case
 * nothing starts.
 */
package com.dorrelio.deathsentence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class KanjiGoogleDownloadAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive( Context context, Intent intent)
	{
        try
        {
            DownloaderClientMarshaller.startDownloadServiceIfRequired( context, intent, KanjiGoogleDownloaderService.class);
        } 
        catch ( PackageManager.NameNotFoundException e)
        {
        }
	}
}
