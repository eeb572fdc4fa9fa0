/*
 * Stand-in for GameActivity of the Android Games SDK (androidx.games:games-activity), which no
 * registry here serves. The real class hands the window, its input and its lifecycle to the
 * native game; this plain one is an Activity and nothing more, so that MainActivity, which uses
 * only what Activity offers, compiles and runs under Robolectric.
 */
package com.google.androidgamesdk;

import android.app.Activity;

public class GameActivity extends Activity {
}
