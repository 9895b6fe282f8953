// Stand-in for the game engine's Java side: the game view and the bridge to native code only log
// what they are given. The engine itself is not rebuilt here.
package com.telvator.kanji;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

public class KanjiActivity extends Activity
{
    private static final String TAG = "Kanji";

    protected GameView view;
    protected final JniBridge jniBridge = new JniBridge();

    @Override
    protected void onCreate( Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState);
        view = new GameView( this);
        setContentView( view);
    }

    /** The game's view; the engine would pass each user event on to the game. */
    public static class GameView extends View
    {
        public GameView( Context context)
        {
            super( context);
        }

        public void onUserEvent( int eventId)
        {
            Log.d( TAG, "game view: user event " + eventId);
        }
    }

    /** The bridge to native code; each call logs where the engine would run native code. */
    public static class JniBridge
    {
        public void onCreate( Activity activity) { Log.d( TAG, "jni: onCreate"); }
        public void onStart( View view) { Log.d( TAG, "jni: onStart"); }
        public void onStop() { Log.d( TAG, "jni: onStop"); }
        public void onPause() { Log.d( TAG, "jni: onPause"); }
        public void onResume() { Log.d( TAG, "jni: onResume"); }
        public void onDestroy() { Log.d( TAG, "jni: onDestroy"); }
    }
}
