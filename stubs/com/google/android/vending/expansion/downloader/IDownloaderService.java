// Stand-in for Google's expansion-file downloader library, which no registry here serves: the
// requests a client sends to the download service.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService
{
    void requestPauseDownload();

    void requestContinueDownload();

    void onClientUpdated( Messenger clientMessenger);
}
