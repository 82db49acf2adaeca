// Stand-in for Unity's player class, which the game's Unity engine supplies on a device.
// It holds only what Advert uses: the game's activity and the message call back to Unity's scripts, which prints what it is sent.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {

	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message){
		System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
	}
}
