/*
 * Drives one Advert on a Robolectric activity, taking every input from system properties, then
 * reports where the ad ended up and saves a screenshot. The activity is handed over through
 * UnityPlayer.currentActivity and the file server is started before any load. The main looper is
 * then idled until content gains a child or five seconds pass. After an optional show or hide, the
 * placed view's position and size are printed and the decor view is drawn to
 * target/advert-screen.png.
 */
package com.zenmebex.inhousead;

import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import com.unity3d.player.UnityPlayer;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: plays Unity's part on a Robolectric device. Run it with
 * mvn -q test -Dtest=AdvertExample [-Dfolder=stubs/ads] [-Dapp=1] [-Dslot=menu] [-Dposition=7] [-Dhidden=false]
 *     [-Dleft=0] [-Dvertical=0] [-Dthen=show|hide]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdvertExample {

	@Test
	public void playUnitysPart() throws Exception{
		// setup() takes the activity through its lifecycle, so its window and content view exist
		// before anything is placed.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		// AdServer.start also sets http.proxyHost and http.proxyPort to itself, so it must run
		// before any load. The folder is relative to the working directory.
		AdServer.start(System.getProperty("folder", "stubs/ads"));

		Advert advert = new Advert(Integer.parseInt(System.getProperty("app", "1")));
		String slot = System.getProperty("slot", "");
		int position = Integer.parseInt(System.getProperty("position", String.valueOf(Advert.Position.BottomCentered.ordinal())));
		boolean hidden = Boolean.parseBoolean(System.getProperty("hidden", "false"));
		int left = Integer.parseInt(System.getProperty("left", "0"));
		int vertical = Integer.parseInt(System.getProperty("vertical", "0"));
		// The two overloads order their arguments differently: position comes first without a slot
		// and third, after hidden, with one.
		if(slot.isEmpty()) advert.loadAd(position, hidden, left, vertical);
		else advert.loadAd(slot, hidden, position, left, vertical);

		ViewGroup content = activity.findViewById(android.R.id.content);
		// Queued main-looper tasks only run when idled, so the loop idles every 20 ms until a view
		// appears or the deadline passes.
		for(long end = System.currentTimeMillis() + 5000; content.getChildCount() == 0 && System.currentTimeMillis() < end; Thread.sleep(20)){
			shadowOf(Looper.getMainLooper()).idle();
		}
		String then = System.getProperty("then", "");
		if(then.equals("show")) advert.showAd();
		if(then.equals("hide")) advert.hideAd();
		// Idles once more so any work queued by show or hide is applied before the view is
		// measured.
		shadowOf(Looper.getMainLooper()).idle();

		View screen = activity.getWindow().getDecorView();
		if(content.getChildCount() == 0) System.out.println("No ad placed");
		else{
			// Content's first child is the overlay, and the ad is its first child.
			View ad = ((ViewGroup) content.getChildAt(0)).getChildAt(0);
			int[] at = new int[2];
			ad.getLocationInWindow(at);
			System.out.println("Ad " + Advert.Position.values()[position] + " at x=" + at[0] + " y=" + at[1] + ", " + ad.getWidth() + "x" + ad.getHeight() + " of a "
					+ screen.getWidth() + "x" + screen.getHeight() + " screen, " + (ad.getVisibility() == View.VISIBLE ? "visible" : "hidden"));
		}
		// The bitmap spans the whole decor view. NATIVE graphics mode on the class makes the draw
		// produce real pixels.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		File png = new File("target/advert-screen.png");
		try(FileOutputStream out = new FileOutputStream(png)){
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to " + png.getPath());
	}
}
