// Stand-in for Unity's activity, which is not on these machines: a plain Activity.
package com.unity3d.player;

import android.app.Activity;

/**
 * Unlike Unity's activity, this empty subclass starts no engine or player view.
 */
public class UnityPlayerActivity extends Activity {
}
