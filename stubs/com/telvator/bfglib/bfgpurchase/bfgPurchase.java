// Stand-in for the publisher's SDK (com.telvator.bfglib): billing through the store, which is not
// rebuilt. It answers unpaid: only a test's own call to setPaid makes a product paid.
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.telvator.bfglib.NSNotificationCenter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class bfgPurchase
{
    private static final String TAG = "bfgPurchase";

    private static bfgPurchase s_instance = new bfgPurchase();

    private final Set<String> m_paid = new HashSet<String>();
    private boolean m_bSetUp = false;
    private boolean m_bInUse = false;

    public static bfgPurchase sharedInstance()
    {
        return s_instance;
    }

    /** For tests only: billing state lasts the process, so each test begins with a new one. */
    public static void reset()
    {
        s_instance = new bfgPurchase();
    }

    /** For tests only: the store reports the product as paid from now on. */
    public void setPaid( String sku)
    {
        m_paid.add( sku);
    }

    public void setupService( Activity activity)
    {
        m_bSetUp = true;
        post( "NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED", null);
        post( "NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED", null);
    }

    public void startUsingService()
    {
        m_bInUse = true;
    }

    public void resumeUsingService()
    {
        m_bInUse = true;
    }

    public void stopUsingService()
    {
        m_bInUse = false;
    }

    public void cleanupService()
    {
        m_bSetUp = false;
        m_bInUse = false;
    }

    public void handleActivityResult( int requestCode, int resultCode, Intent data)
    {
        Log.d( TAG, "activity result " + requestCode + ", " + resultCode);
    }

    public void acquireProductInformation( List<String> skus)
    {
        post( "NOTIFICATION_PURCHASE_PRODUCTINFORMATION", skus);
    }

    public String getAppstoreName()
    {
        return "Google";
    }

    public void restorePurchase( String sku)
    {
        if (m_paid.contains( sku))
        {
            post( "NOTIFICATION_RESTORE_SUCCEEDED", sku);
        }
        post( "NOTIFICATION_RESTORE_COMPLETED", null);
    }

    /** False when the service is not set up and in use; then no notification follows. */
    public boolean beginPurchase( String sku)
    {
        if (!m_bSetUp || !m_bInUse)
        {
            return false;
        }
        post( "NOTIFICATION_PURCHASE_ASKUSER", sku);
        return true;
    }

    public void completePurchase( String sku)
    {
        post( m_paid.contains( sku) ? "NOTIFICATION_PURCHASE_SUCCEEDED" : "NOTIFICATION_PURCHASE_FAILED", sku);
    }

    private static void post( String name, Object object)
    {
        NSNotificationCenter.defaultCenter().postNotification( name, object);
    }
}
