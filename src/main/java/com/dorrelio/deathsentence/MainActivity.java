/*
 * Main game activity. It builds on the download activity and connects its lifecycle to bfgManager,
 * jniBridge and, when a product is configured, bfgPurchase billing. Billing runs on named
 * notifications. Setup triggers a product lookup, the lookup triggers a restore on the Google
 * store, and the restore result is reported when the restore completes. A purchase goes from
 * purchase() through an ask-user notification to completePurchase and then to a success or failure
 * notification. Each outcome reaches view as a distinct onUserEvent code and is dropped while view
 * is null.
 */
package com.dorrelio.deathsentence;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgScreenReceiver;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends KanjiGoogleDownloadActivity
{
	private static final String CLASS_TAG = "Kanji::DeathSentence::MainActivity";

    /**
     * These fields are static, so they outlive this instance within the process. A null SKU means
     * no in-app product is configured, and every billing call is then skipped.
     */
    private static String m_productSKU;
    /**
     * Set by purchase() and cleared by either purchase result. It limits failure reports to
     * purchases that purchase() started.
     */
    private static boolean m_bUserTriggeredPurchase = false;
    /**
     * Set when a restore reports the configured SKU, and reset when the user id arrives.
     * notification_restore_completed reads it to pick the outcome.
     */
    private static boolean m_bPurchaseRestored = false;
    
    private BroadcastReceiver m_bfgScreenReceiver;
    
    /** Called when the activity is first created. */
    public void onCreate( Bundle savedInstanceState)
    {
        Log.d( CLASS_TAG, "onCreate");
        
        super.onCreate( savedInstanceState);

        IntentFilter filter = new IntentFilter( Intent.ACTION_SCREEN_ON);
        filter.addAction( Intent.ACTION_SCREEN_OFF);
        m_bfgScreenReceiver = new bfgScreenReceiver();
        // Registered here and unregistered in onDestroy, which also nulls the field so it is never
        // unregistered twice.
        registerReceiver( m_bfgScreenReceiver, filter);	
        
        bfgManager.activityCreated( this);
        
        try
        {
        	// Reads the product SKU from the application's "iap" meta-data. On any exception the
        	// SKU keeps its earlier value, which is null on a first launch.
        	ApplicationInfo app = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
            if (app.metaData != null)
            {
            	m_productSKU = app.metaData.getString("iap");
            }
        }
        catch (Exception e)
        {
        }

        bfgManager.initializeWithActivity( this, savedInstanceState);
        
        // The second argument names the handler method as a string, so it must stay in step with
        // _handleColdStart.
        NSNotificationCenter.defaultCenter().addObserver(this, "_handleColdStart", "BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", null);
        
        if (m_productSKU != null)
        {
        	initializePurchases();
        }

        jniBridge.onCreate( this);
    }
        
    public void onDestroy()
    {
        Log.d( CLASS_TAG, "onDestroy");

        // Cleans up billing only under the same SKU check that decided whether it was set up.
        if ( m_productSKU != null )
        {
            bfgPurchase.sharedInstance().cleanupService();        	
        }
        
        bfgManager.destroy();
        
        jniBridge.onDestroy();

        if ( m_bfgScreenReceiver != null )
        {
            unregisterReceiver( m_bfgScreenReceiver);
            m_bfgScreenReceiver = null;
        }

        super.onDestroy();
    }

    public void finish()
    {
        Log.d( CLASS_TAG, "finish");
        super.finish();
        // bfgManager is told about the finish only after the base class has run it.
        bfgManager.activityFinished( this);
    }    

    @Override
    protected void onStart()
    {
        Log.d( CLASS_TAG, "onStart");
        super.onStart();

        jniBridge.onStart( view);

        if ( m_productSKU != null )
        {
	        bfgPurchase.sharedInstance().startUsingService();        	
        }
    }

    @Override
    protected void onStop()
    {
        Log.d( CLASS_TAG, "onStop");

        // The native side stops before super.onStop, which also detaches the downloader stub.
        jniBridge.onStop();
        
        super.onStop();

        bfgManager.stop( this);
    }

    @Override
    protected void onPause()
    {
        Log.d( CLASS_TAG, "onPause");

        // Billing stops before the base pause and resumes in onResume after bfgManager has
        // resumed.
        if ( m_productSKU != null )
        {
        	bfgPurchase.sharedInstance().stopUsingService();        	
        }

        jniBridge.onPause();

        super.onPause();
        bfgManager.pause( this);
    }

    @Override
    protected void onResume()
    {
        Log.d( CLASS_TAG, "onResume");
        
        super.onResume();

        jniBridge.onResume();

        bfgManager.resume( this);

        if ( m_productSKU != null )
        {
        	bfgPurchase.sharedInstance().resumeUsingService();        	
        }
    }

    public void onBackPressed()
    {
        Log.d( CLASS_TAG, "onBackPressed");
        super.onBackPressed();
        bfgManager.activityFinished( this);
    } 
 
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {     	
    	return super.onKeyDown(keyCode, event);
    }
    
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
    	return super.onKeyUp(keyCode, event);
    }
        
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		super.onActivityResult(requestCode, resultCode, data);
		
        if ( m_productSKU != null )
        {
            bfgPurchase.sharedInstance().handleActivityResult( requestCode, resultCode, data );
        }
    }
    
    public void purchase()
    {
        if ( m_productSKU != null )
        {
    		Log.d( CLASS_TAG, "purchase " + m_productSKU );
    		
    		m_bUserTriggeredPurchase = true;
    		
            // beginPurchase runs on the UI thread of bfgManager's parent activity. A false return
            // is reported as a failure at once; otherwise the outcome arrives through
            // notifications.
            bfgManager.getParentViewController().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                	if ( !bfgPurchase.sharedInstance().beginPurchase( m_productSKU) )
                	{
                		onPurchaseFailed();
                	}
                }
            }); 
        }
        else
        {
    		Log.d( CLASS_TAG, "purchase: no product configured" );
    		// With no product configured, the purchase fails immediately, so the caller still gets
    		// a failure event.
    		onPurchaseFailed();
        }
    }
    
    private void initializePurchases()
    { 
    	Log.d( CLASS_TAG, "initializePurchases");
        
        // Each registration pairs a handler method named by a string with a notification name, so
        // renaming a handler needs the matching string changed too.
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_billing_init_succeeded", "NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_productinformation", "NOTIFICATION_PURCHASE_PRODUCTINFORMATION", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_askuser", "NOTIFICATION_PURCHASE_ASKUSER", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_succeeded", "NOTIFICATION_PURCHASE_SUCCEEDED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_failed", "NOTIFICATION_PURCHASE_FAILED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_restore_succeeded", "NOTIFICATION_RESTORE_SUCCEEDED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_restore_failed", "NOTIFICATION_RESTORE_FAILED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_restore_completed", "NOTIFICATION_RESTORE_COMPLETED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_application_resigned", "bfg_app_pause", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_application_resumed", "bfg_app_resume", null);
        
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_playhaven_virtual_good_promotion", "BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_get_user_id_succeeded", "NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED", null);
        
    	// Observers are added before the service is set up, so the first billing notifications
    	// already have handlers.
    	bfgPurchase.sharedInstance().setupService( bfgManager.getParentViewController() );
    }
    
    public void _handleColdStart( NSNotification notification)
    {	    	
    	Log.d( CLASS_TAG, "_handleColdStart");
    }
        
    public void notification_billing_init_succeeded( NSNotification notification)
    {
    	Log.d( CLASS_TAG, "notification_billing_init_succeeded");
    	
        if ( m_productSKU != null )
        {
			Log.d( CLASS_TAG, "request information on " + m_productSKU);
			
	        bfgManager.getParentViewController().runOnUiThread(new Runnable()
	        {
	            @Override
	            public void run()
	            {
	            	// The product lookup takes a list, and here it holds only the single
	            	// configured SKU.
	            	List<String> skus = new ArrayList<String>();
	            	skus.add(m_productSKU);
	            	
	            	bfgPurchase.sharedInstance().acquireProductInformation( skus);
	            }
	        });
        }
    }
    
    public void notification_productinformation( final NSNotification notification)
    {
    	Log.d( CLASS_TAG, "notification_productinformation");
    	
    	// A restore is requested only when the store name equals "Google", ignoring case; with
    	// other stores this handler only logs.
    	if ( bfgPurchase.sharedInstance().getAppstoreName().equalsIgnoreCase( "Google" ))
    	{
    		bfgPurchase.sharedInstance().restorePurchase( m_productSKU);	
    	}
    }
    
    public void notification_application_resigned( final NSNotification notification)
    {
    	Log.d( CLASS_TAG, "notification_application_resigned");
    }
    
    public void notification_application_resumed( final NSNotification notification)
    {
    	Log.d( CLASS_TAG, "notification_application_resumed");
    	
    	bfgPurchase.sharedInstance().resumeUsingService();
    }

    public void notification_restore_succeeded( final NSNotification notification)
    {
    	Log.d( CLASS_TAG, "notification_restore_succeeded");

		String restoredSKU = (String)notification.getObject();
		
		if ( restoredSKU != null)
		{
			// The comparison ignores case. A non-matching SKU leaves the flag as it was, so once
			// any restore has matched, the result stays true until the user id resets it.
			if ( restoredSKU.equalsIgnoreCase( m_productSKU))
			{
				m_bPurchaseRestored = true;
			}
		}
    }
    
    public void notification_restore_failed( final NSNotification notification)
    {
    	Log.d( CLASS_TAG, "notification_restore_failed");
    }
 
    public void notification_restore_completed( final NSNotification notification)
    {
    	Log.d( CLASS_TAG, "notification_restore_completed");
    	
    	// The restore outcome is reported once, when the restore completes, not for each restored
    	// item.
    	if ( m_bPurchaseRestored )
    	{
    		onRestoreSucceeded();
    	}
    	else
    	{
    		onRestoreFailed();
    	}
    }

    public void notification_purchase_succeeded( final NSNotification notification)
    {
    	String productId = (String)notification.getObject();
    	
    	Log.d( CLASS_TAG, "notification_purchase_succeeded, product id: " + productId);
    	     	
    	m_bUserTriggeredPurchase = false;
    	
    	// A success for a different product id is reported as a failure of the configured product.
    	if ( productId.equalsIgnoreCase( m_productSKU))
    	{
    		onPurchaseSucceeded();
    	}
    	else
    	{
    		onPurchaseFailed();
    	}
    }
    
    public void notification_purchase_failed( final NSNotification notification)
    {    	
    	Log.d( CLASS_TAG, "notification_purchase_failed, product id: " + notification.getObject());
     	
    	// Failures of purchases that purchase() did not start are only logged, and the flag is
    	// cleared in both cases.
    	if ( m_bUserTriggeredPurchase )
    	{
    		onPurchaseFailed();
    	}
    	
    	m_bUserTriggeredPurchase = false;
    }
    
    public void notification_askuser( final NSNotification notification)
    {
    	Log.d( CLASS_TAG, "notification_askuser");
    	
        bfgManager.getParentViewController().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {            	
            	// The notification's object is passed on as the product id to finish the purchase
            	// on the UI thread.
            	bfgPurchase.sharedInstance().completePurchase( (String)notification.getObject() );
            }
        });    	
    }
    
    public void notification_get_user_id_succeeded( final NSNotification notification )
    {
    	Log.d( CLASS_TAG, "notification_get_user_id_succeeded");

    	// Clears any earlier restore result so the next restore starts from false.
    	m_bPurchaseRestored = false;
    }
    
    public void notification_playhaven_virtual_good_promotion( final NSNotification notification )
    {
    	Log.d( CLASS_TAG, "notification_playhaven_virtual_good_promotion");

    	// A promotion goes through the same path as a user purchase, including setting the
    	// user-triggered flag.
    	purchase();
    }
    
    private void onPurchaseSucceeded()
    {
    	if ( view != null )
		{
			view.onUserEvent( 300001);			
		}
    }
    
    private void onPurchaseFailed()
    {
    	if ( view != null )
		{
			view.onUserEvent( 300002);
		}
    }
    
    private void onRestoreSucceeded()
    {
    	if ( view != null )
		{
			view.onUserEvent( 300003);
		}
    }
    
    private void onRestoreFailed()
    {
    	if ( view != null )
		{
			view.onUserEvent( 300004);
		}
    }    
}
