// Stand-in for Google's expansion-file downloader library, which no registry here serves: a
// progress report from the download service.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo
{
    public long mOverallTotal;
    public long mOverallProgress;
    /** Milliseconds. */
    public long mTimeRemaining;
    public float mCurrentSpeed;
}
