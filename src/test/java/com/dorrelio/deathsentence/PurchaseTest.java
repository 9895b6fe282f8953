/*
 * Checks how MainActivity turns the billing stub's notifications into user events, read back from
 * the game view's log lines. Each test starts with a new billing stub, and each launch with a new
 * notification center. Posted notifications run only when the main looper does, so each step idles
 * before its events are read, and the log is reset so that earlier events do not count.
 */
package com.dorrelio.deathsentence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest
{
    private static final String SKU = "full_game";
    private static final String EVENT_PREFIX = "game view: user event ";

    /** The events the game view got, in order. */
    private static List<Integer> events()
    {
        List<Integer> events = new ArrayList<Integer>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag( "Kanji"))
        {
            if (item.msg.startsWith( EVENT_PREFIX))
            {
                // The text after the prefix must be an integer, or valueOf throws
                // NumberFormatException.
                events.add( Integer.valueOf( item.msg.substring( EVENT_PREFIX.length())));
            }
        }
        return events;
    }

    private static boolean storeAsked()
    {
        return ShadowLog.getLogsForTag( "Kanji::DeathSentence::MainActivity").stream().anyMatch( item -> item.msg.equals( "notification_askuser"));
    }

    private static void post( String name, Object object)
    {
        NSNotificationCenter.defaultCenter().postNotification( name, object);
        Start.idle();
    }

    @Before
    public void newStore()
    {
        bfgPurchase.reset();
    }

    @Test
    public void startRestoresOnlyAPaidProduct()
    {
        Start.launch();
        // Nothing is paid, so the restore posts only its completion, giving 300004.
        assertEquals( Arrays.asList( 300004), events());

        // Resetting the log drops the first launch's events; the second launch also gets a new
        // notification center, so the first activity's observers do not answer.
        ShadowLog.reset();
        bfgPurchase.sharedInstance().setPaid( SKU);
        Start.launch();
        // With the product paid, the restore reports success before completion, yet only 300003 is
        // logged.
        assertEquals( Arrays.asList( 300003), events());
    }

    @Test
    public void purchaseReportsTheStoresAnswerForTheConfiguredProduct()
    {
        MainActivity game = Start.launch().get();
        ShadowLog.reset();

        game.purchase();
        Start.idle();
        assertTrue( storeAsked());
        assertEquals( Arrays.asList( 300002), events());

        post( "NOTIFICATION_PURCHASE_FAILED", SKU);
        // A failure for the configured product adds no event.
        assertEquals( Arrays.asList( 300002), events());
        post( "NOTIFICATION_PURCHASE_SUCCEEDED", "other_product");
        // A success for another product adds a second 300002, not 300001.
        assertEquals( Arrays.asList( 300002, 300002), events());

        bfgPurchase.sharedInstance().setPaid( SKU);
        game.purchase();
        Start.idle();
        // Once the store reports the product as paid, the same call ends in 300001.
        assertEquals( Arrays.asList( 300002, 300002, 300001), events());
    }

    @Test
    public void purchaseWhilePausedIsRefusedUntilResumed()
    {
        ActivityController<MainActivity> controller = Start.launch();
        ShadowLog.reset();

        controller.pause();
        controller.get().purchase();
        assertFalse( storeAsked());
        // No idle before these checks: the refusal is logged from inside purchase itself, because
        // the billing stub is not in use while paused and so posts nothing.
        assertEquals( Arrays.asList( 300002), events());

        controller.resume();
        controller.get().purchase();
        Start.idle();
        assertTrue( storeAsked());
    }

    @Test
    public void promotionStartsAPurchase()
    {
        Start.launch();
        bfgPurchase.sharedInstance().setPaid( SKU);
        ShadowLog.reset();

        // The promotion's post carries no object; the purchase it starts ends in 300001 because
        // the product is paid.
        post( "BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE", null);
        assertEquals( Arrays.asList( 300001), events());
    }
}
