/*
 * Configures the library's DownloaderService for this app. Its getters supply the public key and
 * salt constants, and the alarm receiver name points at KanjiGoogleDownloadAlarmReceiver, which
 * restarts the service.
 */
package com.dorrelio.deathsentence;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class KanjiGoogleDownloaderService extends DownloaderService 
{

	public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	
    public static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    
    @Override
    public String getPublicKey() 
    {
        return BASE64_PUBLIC_KEY;
    }

    @Override
    public byte[] getSALT() 
    {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() 
    {
        // Returns the fully qualified name, because the base service refers to the receiver by
        // name and not by class object.
        return KanjiGoogleDownloadAlarmReceiver.class.getName();
    }
}
