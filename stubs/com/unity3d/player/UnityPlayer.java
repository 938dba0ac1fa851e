// Stand-in for Unity's engine, which is not on these machines: what Unity would receive is logged.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static void UnitySendMessage(String gameObjectName, String methodName,
			String message) {
		// Nothing reaches any script in this stub; the message is only logged as
		// object.method(message).
		Log.i("Unity", gameObjectName + "." + methodName + "(" + message + ")");
	}
}
