/*
 * Tests Advert's slot choice, placement, visibility, messages and tap handling by acting as Unity.
 * All tests share one activity and one server, while System.out is swapped per test so printed
 * UnitySendMessage lines can be searched. Each test makes an Advert, loads, waits in receivedAd
 * for the received message, then checks the ImageView under content. The centre pixel identifies
 * the slot, and RelativeLayout rules give the position. @Before clears content and redirects
 * output, and @After restores the console.
 */
package com.zenmebex.inhousead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.app.Activity;
import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.unity3d.player.UnityPlayer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Plays Unity's part against the ad server stand-in serving stubs/ads: app 1 has the slots menu (red), pause (green) and gameover (blue); app 2 the same with menu advertising the running game; app 3 none. */
@RunWith(RobolectricTestRunner.class)
public class AdvertTest {

	/**
	 * Centre-pixel colours of the menu, pause and gameover images, as ARGB with full alpha.
	 */
	private static final int RED = 0xFFD32F2F, GREEN = 0xFF388E3C, BLUE = 0xFF1976D2;
	// Advert keeps the activity that Unity had when it was first used, so every test shares one
	private static Activity activity;
	/**
	 * JUnit builds a new instance per test, so this buffer holds only the current test's output.
	 */
	private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
	private final PrintStream console = System.out;

	@Before
	public void playUnity() throws IOException{
		// Only the first test creates the activity and starts the server; later tests reuse both.
		if(activity == null){
			activity = Robolectric.buildActivity(Activity.class).setup().get();
			UnityPlayer.currentActivity = activity;
			AdServer.start("stubs/ads");
		}
		// Removes views left by an earlier test, so getChildAt(0) and the child count see only
		// this test's ad.
		content().removeAllViews();
		// Points the reused activity at the current test environment's instrumentation, so a tap's
		// activity start is recorded where shadowOf(activity) looks.
		ReflectionHelpers.setField(activity, "mInstrumentation", ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
		// Autoflush makes each println reach the buffer at once, so polling sees it without delay.
		System.setOut(new PrintStream(sent, true));
	}

	@After
	public void restoreConsole(){
		System.setOut(console);
	}

	private ViewGroup content(){
		return activity.findViewById(android.R.id.content);
	}

	/** Waits up to two seconds for Unity to be told of a received ad; the ad's view, or null when none came */
	private ImageView receivedAd() throws InterruptedException{
		// Searches all output since the test began, so a second load must reset the buffer first
		// or this returns at once.
		for(long end = System.currentTimeMillis() + 2000; !sent.toString().contains("AdRecieved"); Thread.sleep(20)){
			if(System.currentTimeMillis() > end) return null;
		}
		// Runs queued main-looper work so the view tree reflects the load before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		return (ImageView) ((ViewGroup) content().getChildAt(0)).getChildAt(0);
	}

	private static int colour(ImageView ad){
		Bitmap image = ((BitmapDrawable) ad.getDrawable()).getBitmap();
		// The images are 96 x 32, so (48, 16) is their centre.
		assertEquals(96, image.getWidth());
		assertEquals(32, image.getHeight());
		return image.getPixel(48, 16);
	}

	private static void assertRules(ImageView ad, int... verbs){
		// getRules() is indexed by verb, and RelativeLayout.TRUE marks a set rule. Verbs not
		// passed in are not checked.
		int[] rules = ((RelativeLayout.LayoutParams) ad.getLayoutParams()).getRules();
		for(int verb : verbs) assertEquals(RelativeLayout.TRUE, rules[verb]);
	}

	@Test
	public void slotAdLiesAtItsPositionWithTheOffsets() throws Exception{
		new Advert(1).loadAd("pause", false, Advert.Position.Center.ordinal(), 5, 7);
		ImageView ad = receivedAd();
		assertEquals(GREEN, colour(ad));
		assertRules(ad, RelativeLayout.CENTER_IN_PARENT);
		// 60% x 15% of Robolectric's 320 x 470 screen
		assertEquals(192, ad.getLayoutParams().width);
		// 15% of 470 is 70.5, and 70 is expected, so the fraction is dropped.
		assertEquals(70, ad.getLayoutParams().height);
		View overlay = (View) ad.getParent();
		// The offsets show up as the overlay's padding: 5 on the left and 7 on top.
		assertEquals(5, overlay.getPaddingLeft());
		assertEquals(7, overlay.getPaddingTop());
		assertEquals(View.VISIBLE, ad.getVisibility());
	}

	@Test
	public void slotAdStartsHiddenWhenAsked() throws Exception{
		new Advert(1).loadAd("gameover", true, Advert.Position.BottomRight.ordinal(), 0, 0);
		ImageView ad = receivedAd();
		assertEquals(BLUE, colour(ad));
		assertRules(ad, RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_RIGHT);
		// INVISIBLE rather than GONE, so the hidden ad keeps its place in the layout.
		assertEquals(View.INVISIBLE, ad.getVisibility());
	}

	@Test
	public void randomAdIsOneOfTheSlots() throws Exception{
		new Advert(1).loadAd(Advert.Position.TopLeft.ordinal(), false, 0, 0);
		ImageView ad = receivedAd();
		int colour = colour(ad);
		assertTrue(colour == RED || colour == GREEN || colour == BLUE);
		assertRules(ad, RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_LEFT);
	}

	@Test
	public void tapOpensTheAdsAddress() throws Exception{
		new Advert(1).loadAd("menu", false, 0, 0, 0);
		receivedAd().performClick();
		// The tap must start an ACTION_VIEW intent carrying the ad's market address.
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("market://details?id=com.example.racer", opened.getDataString());
	}

	@Test
	public void runningGamesOwnAdIsReplacedByTheFirstOtherSlot() throws Exception{
		// App 2's menu ad advertises the running game, so the test first checks which package that
		// is.
		assertEquals("org.robolectric.default", activity.getPackageName());
		new Advert(2).loadAd("menu", false, 0, 0, 0);
		ImageView ad = receivedAd();
		// Green is pause, the first other slot, and its tap opens the puzzle game.
		assertEquals(GREEN, colour(ad));
		ad.performClick();
		assertEquals("market://details?id=com.example.puzzle", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void showAndHideTurnTheAdsVisibility() throws Exception{
		Advert advert = new Advert(1);
		advert.loadAd("menu", true, 0, 0, 0);
		ImageView ad = receivedAd();
		advert.showAd();
		// Idles so queued visibility changes apply before checking them. Unity must also be sent
		// AdShown with an empty message.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertTrue(sent.toString().contains("UnitySendMessage(IAS, AdShown, )"));
		advert.hideAd();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, ad.getVisibility());
		assertTrue(sent.toString().contains("UnitySendMessage(IAS, AdHidden, )"));
	}

	@Test
	public void loadingAgainMovesTheOneAd() throws Exception{
		Advert advert = new Advert(1);
		advert.loadAd("menu", false, 0, 0, 0);
		receivedAd();
		// Clearing the output makes receivedAd wait for the second load's message.
		sent.reset();
		advert.loadAd("gameover", false, Advert.Position.TopRight.ordinal(), 0, 0);
		ImageView ad = receivedAd();
		assertEquals(BLUE, colour(ad));
		assertRules(ad, RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_RIGHT);
		// A single child shows that the second load moved the existing ad rather than adding
		// another.
		assertEquals(1, content().getChildCount());
	}

	@Test
	public void nothingIsPlacedForAnUnknownSlotNoSlotsOrWithoutNetwork() throws Exception{
		new Advert(1).loadAd("credits", false, 0, 0, 0);
		assertNull(receivedAd());
		// on Android an exception that no thread catches ends the game; app 3 has no slots
		Throwable[] uncaught = new Throwable[1];
		// Records any exception no thread catches, so a failing load for app 3 shows up as
		// non-null instead of ending the run.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught[0] = e);
		new Advert(3).loadAd(0, false, 0, 0);
		assertNull(receivedAd());
		assertNull(uncaught[0]);
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// A null active network makes the device look offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		try{
			new Advert(1).loadAd("menu", false, 0, 0, 0);
			assertNull(receivedAd());
		}
		finally{
			// The connectivity manager and the default handler outlive this test, so both are
			// restored even when an assertion fails.
			shadowOf(connectivity).setActiveNetworkInfo(network);
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
	}
}
