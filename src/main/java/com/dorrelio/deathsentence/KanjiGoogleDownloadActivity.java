/*
 * Connects this activity to the expansion-file downloader service, keeps the latest download
 * status and progress, and tells one listener about each change. beginDownload either resumes a
 * service that is already connected or asks the library to start the service, then creates a
 * client stub and connects it. The service calls back through onServiceConnected,
 * onDownloadStateChanged and onDownloadProgress. Those callbacks write the shared status fields
 * under the activity's lock, and the lock-taking getters read them. onResume and onStop attach and
 * detach the stub for as long as it exists.
 */
package com.dorrelio.deathsentence;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;

import com.telvator.kanji.KanjiActivity;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

public class KanjiGoogleDownloadActivity extends KanjiActivity implements IDownloaderClient {

    /**
     * getDownloadStatus returns one of these four codes, so a listener should compare against them
     * after its callback runs.
     */
    public final int GOOGLE_DOWNLOAD_STATUS_IN_PROGRESS = 0;
    public final int GOOGLE_DOWNLOAD_STATUS_COMPLETED_SUCCESS = 1;
    public final int GOOGLE_DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR = 2;
    public final int GOOGLE_DOWNLOAD_STATUS_INTERRUPTED_BY_USER = 3;

    /**
     * Holds the proxy created in onServiceConnected. While it is non-null, beginDownload takes the
     * resume path and pauseDownload has an effect. Only a completed download clears it.
     */
    private IDownloaderService mRemoteService = null;

    /**
     * Runs after every state change, after every progress update, and at once when no download is
     * required. It may be null, and every call site checks for that.
     */
    private Runnable mStatusChangeCallback = null;
    /**
     * Non-null only from the time beginDownload starts a download until the download fails or
     * completes, so lifecycle reconnects happen only in that window.
     */
    private IStub mDownloaderClientStub = null;
    
    //  IDownloaderClient status variables
    private int mDownloadCurrentSpeed = 0;
    /**
     * Snapshot of the last progress update; onDownloadProgress resets all four fields to 0 before
     * refilling them.
     */
    private int mDownloadTimeRemaining = 0;
    private int mDownloadCurrentBytes = 0;
    private int mDownloadTotalBytes = 0;
    
    /**
     * Starts as IN_PROGRESS, and the no-download path of beginDownload leaves it unchanged.
     */
    private int mDownloadCurStatus = GOOGLE_DOWNLOAD_STATUS_IN_PROGRESS;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
        
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
		// Detaches the client before the base class stops, so the service stops sending messages
		// to an activity that is not visible.
		if ( mDownloaderClientStub != null) {
			mDownloaderClientStub.disconnect( this);
		}
        super.onStop();
    }

	@Override
	protected void onPause( ) {
        super.onPause();
	}

    @Override
    protected void onResume() {
        super.onResume();
		// Reattaches after the base resume. Nothing happens before beginDownload has created a
		// stub, or after a failure or completion has cleared it.
		if ( mDownloaderClientStub != null) {
		    mDownloaderClientStub.connect( this);
		}    	
    }
    
    public void setDownloadStatusChangeCallback( Runnable downloadStatusChangeCallback)
    {
    	mStatusChangeCallback = downloadStatusChangeCallback;
    }
    
    public void beginDownload()
    {
    	// If already connected to the download service, just resume the download
    	if ( mRemoteService != null) 
    	{
    		// The status is written under the same lock the getters use, because the listener may
    		// read it from another thread.
    		synchronized (this) 
    		{
        		mDownloadCurStatus = GOOGLE_DOWNLOAD_STATUS_IN_PROGRESS;
    		}
        	
        	mRemoteService.requestContinueDownload();    		
    	} 
    	else 
    	{
	        try 
	        {
				Intent launchIntent = getIntent();
				// The notification relaunches this same activity class. NEW_TASK lets it start
				// from outside an activity, and CLEAR_TOP brings an existing instance forward
				// instead of stacking a new one.
				Intent intentToLaunchThisActivityFromNotification = new Intent( this, getClass());
				intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
													Intent.FLAG_ACTIVITY_CLEAR_TOP);
	
	           // Copying the launch action and categories makes the relaunch intent look like the
	           // one that opened the activity.
	           intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
	
	
	            Log.v( "Kanji", "expansion file service: check download");
	            
	           if (launchIntent.getCategories() != null) {
	
	               for (String category : launchIntent.getCategories()) {
	                   intentToLaunchThisActivityFromNotification.addCategory(category);
	               }
	           }
	
	           // Build PendingIntent used to open this activity from Notification
	            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);
	            // Request to start the download
	            int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, KanjiGoogleDownloaderService.class);
	        	// Any result other than NO_DOWNLOAD_REQUIRED means the library has started the
	        	// service, so the client side must be built and connected.
	        	if ( startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED )
	        	{
		            Log.v( "Kanji", "expansion file service: download initiated");
	            	
	            	synchronized (this)
	        		{
	            		mDownloadCurStatus = GOOGLE_DOWNLOAD_STATUS_IN_PROGRESS;
	        		}            	

		    		//  Instantiate the download facility
		    		mDownloaderClientStub = DownloaderClientMarshaller.CreateStub( this, KanjiGoogleDownloaderService.class);
		    		
		    		//  Attach to the service
	            	mDownloaderClientStub.connect( this);
	        	}
	        	else
	        	{
		            Log.v( "Kanji", "expansion file service: no download required");
		            
		            // Execute our status change callback immediately because we have already downloaded the required expansion files
		            if ( mStatusChangeCallback != null )
		            {
		            	// The listener runs at once, and no service callbacks follow on this path.
		            	mStatusChangeCallback.run();
		            }
	        	}
	        } 
	        catch ( PackageManager.NameNotFoundException e)
	        {
	            // If the package lookup fails, only a log line is written; the stub, the status
	            // and the callback are all left untouched.
	            Log.v( "Kanji", "expansion file service: exception occured, download not started");
	        }
    	}    	
    }

    public void pauseDownload()
    {
    	// Before the service has connected there is no proxy, so the request is ignored.
    	if ( mRemoteService != null)
    	{
            Log.v( "Kanji", "expansion file service: pause download");
    		mRemoteService.requestPauseDownload();
    	}
    }

    public int getDownloadStatus()
    {
    	int nStatus;
    	
    	// Each getter takes the same lock as the writers, so it returns the value from the most
    	// recent complete update.
    	synchronized (this) 
		{
    		nStatus = mDownloadCurStatus;
		}
    	
    	return nStatus;
    }


    public int getDownloadTimeRemaining()
    {
    	int result;
    	
    	synchronized (this) 
		{
    		result = mDownloadTimeRemaining;
		}
    	
    	return result;
    }

    public int getCurrentDownloadSpeed()
    {
    	int nDownloadSpeed;
    	
    	synchronized (this) 
		{
    		nDownloadSpeed = mDownloadCurrentSpeed;
		}
    	
    	return nDownloadSpeed;    	
    }
    
    public int getDownloadCurrentBytes()
    {
    	int nBytes;
    	
    	synchronized (this) 
		{
    		nBytes = mDownloadCurrentBytes;
		}
    	
    	return nBytes;    	   	
    }
    public int getDownloadTotalBytes()
    {
    	int nBytes;
    	
    	synchronized (this) 
		{
    		nBytes = mDownloadTotalBytes;
		}
    	
    	return nBytes;    	   	
    }    
    
	@Override
	public void onServiceConnected( Messenger m) {
		// Wraps the service messenger in a proxy, then hands the service this client's messenger
		// so that state and progress messages come back here.
		mRemoteService = DownloaderServiceMarshaller.CreateProxy( m);
		mRemoteService.onClientUpdated( mDownloaderClientStub.getMessenger());
	}

	@Override
	public void onDownloadStateChanged( int newState) {
	    // The library's many states collapse into the four local codes. After the switch, the
	    // listener is notified for every state, including ones that leave the status unchanged.
	    switch (newState) {
        // Idle, fetching-URL and connecting states keep the current status.
        case IDownloaderClient.STATE_IDLE:
            break;
        case IDownloaderClient.STATE_FETCHING_URL:
            break;
        case IDownloaderClient.STATE_CONNECTING:
            break;
        case IDownloaderClient.STATE_DOWNLOADING:
            Log.v("Kanji", "expansion file service: state changed to Downloading");
    		synchronized (this)
    		{
    			mDownloadCurStatus = GOOGLE_DOWNLOAD_STATUS_IN_PROGRESS;    		
    		}
            break;            
        case IDownloaderClient.STATE_FAILED_UNLICENSED:
        case IDownloaderClient.STATE_FAILED_FETCHING_URL:
        case IDownloaderClient.STATE_FAILED_CANCELED:
        case IDownloaderClient.STATE_FAILED:
        	{
	            Log.v("Kanji", "expansion file service: state changed to Failed");
	            synchronized (this) 
	    		{
	            	mDownloadCurStatus = GOOGLE_DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR;
	    		}
	            // A failure detaches and drops the stub but keeps mRemoteService, so a later
	            // beginDownload asks the service to continue instead of starting it again.
	            if ( mDownloaderClientStub != null) {
	            	mDownloaderClientStub.disconnect( this);
	            }
	            mDownloaderClientStub = null; 
        	}
            break;            
        case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
            Log.v("Kanji", "expansion file service: state changed to Paused By Request");
    		synchronized (this)
    		{
    			mDownloadCurStatus = GOOGLE_DOWNLOAD_STATUS_INTERRUPTED_BY_USER;
    		}
        	
        	break;            
        // Pauses that wait on cellular permission are reported as errors, not as user pauses, so
        // the listener has to inspect them itself.
        case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
        case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            synchronized (this) 
    		{
        		mDownloadCurStatus = GOOGLE_DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR;
    		}            
        	break;
        case IDownloaderClient.STATE_PAUSED_ROAMING:
        case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
    		synchronized (this) 
    		{
        		mDownloadCurStatus = GOOGLE_DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR;
    		}            
            Log.v("Kanji", "expansion file service: state changed to Forcibly Paused");
        	
        	break;
        case IDownloaderClient.STATE_COMPLETED:
            {
                synchronized (this) 
        		{
            		mDownloadCurStatus = GOOGLE_DOWNLOAD_STATUS_COMPLETED_SUCCESS;
        		}
                Log.v("Kanji", "expansion file service: download completed");

        		if ( mDownloaderClientStub != null) {
        			mDownloaderClientStub.disconnect( this);
        		}
        		// Completion clears both the stub and the proxy. The next beginDownload therefore
        		// goes back through startDownloadServiceIfRequired.
        		mDownloaderClientStub = null; 
                mRemoteService = null;
            }
            break;
        // Any state not listed above counts as an error.
        default:
    		synchronized (this) 
    		{
        		mDownloadCurStatus = GOOGLE_DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR;
    		}
            break;
    }
	    
    // Notify the listener of the status change
    if ( mStatusChangeCallback != null )
    {
    	mStatusChangeCallback.run();
    }
	}

	@Override
	public void onDownloadProgress( DownloadProgressInfo progress) {
    	synchronized (this) 
		{
			// Clear our progress info variables first
    		mDownloadCurrentSpeed = 0;
    		mDownloadTimeRemaining = 0;
    		mDownloadCurrentBytes = 0;
    		mDownloadTotalBytes = 0;
    	
	    	//  Now write the progress info values.  If something goes wrong, the
	    	//  affected values stay 0.  The calling activity should inspect the
	    	//  status code to determine whether this should be ignored or not.
	    	try
			{
		    	// Each field sits in its own try block, so a failure in one does not stop the
		    	// others from updating. The cast drops the fractional part of the speed.
		    	mDownloadCurrentSpeed = (int)progress.mCurrentSpeed;
			}
			catch ( Exception e )
			{
			}
	    	try
			{
		    	// Integer division by 1000 truncates the result, so 90500 becomes 90.
		    	mDownloadTimeRemaining = (int)(progress.mTimeRemaining / 1000);
			}
			catch ( Exception e )
			{
			}
	    	try
			{
		    	mDownloadCurrentBytes = (int)progress.mOverallProgress;
			}
			catch ( Exception e )
			{
			}
	    	try
			{
		    	mDownloadTotalBytes = (int)progress.mOverallTotal;	    	
			}
			catch ( Exception e )
			{
			}
		}
		
		
	    // Notify the listener of the progress update
	    if ( mStatusChangeCallback != null )
	    {
	    	// The callback runs after the lock is released, so the listener does not run while
	    	// holding the activity's monitor.
	    	mStatusChangeCallback.run();
	    }		
	}

}
