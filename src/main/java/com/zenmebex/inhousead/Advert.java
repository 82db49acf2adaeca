/*
 * Fetches a JSON list of ad slots for one application id, picks a slot either by id or at random,
 * downloads its image and overlays it on the Unity activity as a clickable banner that opens the
 * slot's ad URL. The public loadAd overloads run on a new background thread, parse the list once
 * to choose an index, then call the private loadAd. The private loadAd fetches the list again,
 * resolves the slot, decodes the bitmap and posts the view changes to the UI thread. Every load,
 * and showAd and hideAd, reuse the instance's one ImageView and RelativeLayout, and report to
 * Unity through messages to the "IAS" object.
 */
package com.zenmebex.inhousead;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Advert{
	
	/**
	 * Captured once when the class is initialized, so Unity must have set its current activity
	 * before this class is first touched.
	 */
	private static final Activity UNITY_ACTIVITY = UnityPlayer.currentActivity;
	private final String m_BASE_URL = "http://ads.example/ad/";
	/**
	 * Created in the constructor and reused by every load, so each load replaces the previous ad
	 * instead of adding another.
	 */
	private final ImageView m_IMAGE_VIEW;
	private final RelativeLayout m_RELATIVE_LAYOUT;
	private final int m_applicationId;
	
	/**
	 * @param applicationId Application id used to look up the ad list
	 */
	public Advert(int applicationId){
		this.m_applicationId = applicationId;
		this.m_IMAGE_VIEW = new ImageView(UNITY_ACTIVITY);
		this.m_RELATIVE_LAYOUT = new RelativeLayout(UNITY_ACTIVITY);
	}
	
	/**
	 * Reports online whenever the system returns any active network info, without checking that
	 * network's connection state.
	 */
	private boolean isConnectedToInternet(){
		ConnectivityManager connectivityManager = (ConnectivityManager) UNITY_ACTIVITY.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		return activeNetwork != null;
	}
	
	/**
	 * Builds base + id + ".json", e.g. id 42 gives ".../ad/42.json", with "/true" appended when
	 * the flag is set. Returns "" when offline or on any failure, and the callers' JSONObject
	 * constructor then throws JSONException.
	 */
	private String getJSONString(boolean isHDFlag){
		if(!isConnectedToInternet()) return "";
		String jsonUrlString = m_BASE_URL + m_applicationId + ExtensionFileConstant.JSON_SUFFIX;
		if(isHDFlag) jsonUrlString = jsonUrlString + "/" + isHDFlag;
		
		try{
			URL jsonUrl = new URL (jsonUrlString);
			return readStream(jsonUrl.openConnection().getInputStream());
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return "";
	}
	
	/**
	 * Joins lines with their line breaks dropped and returns "" on a read error; the finally block
	 * closes the reader in every case.
	 */
	private String readStream(InputStream inputStream){
		BufferedReader reader = null;
		
		try{
			reader = new BufferedReader(new InputStreamReader(inputStream));
			StringBuilder stringBuilder = new StringBuilder();
			String line;
			
			while((line = reader.readLine()) != null) stringBuilder.append(line);
			
			return stringBuilder.toString();
		}
		catch (IOException e){
			e.printStackTrace();
		}
		finally{
			if(reader != null){
				try{
					reader.close();
				}
				catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		
		return "";
	}
	
	/**
	 * Looks up the slot whose "slotid" equals slotID; if none matches, the index is -1 and the
	 * private loadAd returns without showing anything.
	 */
	public void loadAd(final String slotID, final boolean startHidden, final int position, final int leftPaddingOffset, final int verticalPaddingOffset){
		Thread downloadThread = new Thread(new Runnable(){
			public void run(){
				try{
					String jsonString = getJSONString(false);
					JSONObject jsonObject = new JSONObject(jsonString);
					JSONArray slots = jsonObject.getJSONArray("slots");
					int index = findIndexWithId(slotID, slots);
					loadAd(index, startHidden, position, leftPaddingOffset, verticalPaddingOffset);
				}
				catch (JSONException e){
					e.printStackTrace();
				}
			}
		});
		downloadThread.start();
	}
	
	/**
	 * Requests a randomly chosen ad
	 * @param position Ordinal of the screen position of the ad
	 */
	public void loadAd(final int position, final boolean startHidden, final int leftPaddingOffset, final int verticalPaddingOffset){
		// Picks a slot uniformly at random, e.g. 3 slots give index 0, 1 or 2; an empty list ends
		// the load with nothing shown.
		Thread downloadThread = new Thread(new Runnable(){
			public void run(){
				try{
					String jsonString = getJSONString(false);
					JSONObject jsonObject = new JSONObject(jsonString);
					JSONArray adSlots = jsonObject.getJSONArray("slots");
					if(adSlots.length() == 0) return;
					int randomIndex = new Random().nextInt(adSlots.length());
					loadAd(randomIndex, startHidden, position, leftPaddingOffset, verticalPaddingOffset);
				}
				catch(JSONException e){
					e.printStackTrace();
				}
			}
		});
		downloadThread.start();
	}
	
	/**
	 * Runs on the caller's background thread because it does network and decoding work, and it
	 * fetches the slot list again instead of reusing the caller's copy. position is a Position
	 * ordinal and must be 0 to 8.
	 */
	private void loadAd(final int index, final boolean startHidden, final int position, final int leftPaddingOffset, final int verticalPaddingOffset){
		try{
			String jsonString = getJSONString(false);
			JSONObject jsonObject = new JSONObject(jsonString);
			JSONArray adSlots = jsonObject.getJSONArray("slots");
			
			// Catches the -1 from findIndexWithId and any index beyond the freshly fetched list.
			if(index < 0 || index >= adSlots.length()) return;
			
			JSONObject jsonObjectSlot = adSlots.getJSONObject(index);
			String slotAdUrl = jsonObjectSlot.getString("adurl");
			String adUrlString = "";
			
			// Do not advertise the running app itself
			if(slotAdUrl.equals(UNITY_ACTIVITY.getApplicationContext().getPackageName())){
				// The image URL is then also taken from the substituted slot, so the picture and
				// link stay matched.
				int suitableIndex = findSuitableIndex(adSlots);
				if(suitableIndex == -1){
					return;
				}
				jsonObjectSlot = adSlots.getJSONObject(suitableIndex);
				adUrlString = jsonObjectSlot.getString("adurl");
			}
			else adUrlString = slotAdUrl;
			
			final String adUrl = adUrlString;
			final String imgUrlString = jsonObjectSlot.getString("imgurl");
			URL imgUrl = new URL(imgUrlString);
			InputStream imgStream = imgUrl.openConnection().getInputStream();
			final Bitmap image = BitmapFactory.decodeStream(imgStream);
			imgStream.close();
			Display display = UNITY_ACTIVITY.getWindowManager().getDefaultDisplay();
			int displayHeight = display.getHeight();
			int displayWidth = display.getWidth();
			// Size is relative to the screen: a display 1080 high and 1920 wide gives an ad 1152
			// wide and 162 high.
			int adHeight = (int) (displayHeight * 0.15f);
			int adWidth = (int) (displayWidth * 0.6f);
			final RelativeLayout.LayoutParams layoutDefaults = new RelativeLayout.LayoutParams(adWidth, adHeight);
			
			// Maps the ordinal to alignment rules, e.g. 7 selects BottomCentered.
			switch(Position.values()[position]){
				case TopLeft:
					layoutDefaults.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
					layoutDefaults.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
					break;
				case TopCentered:
					layoutDefaults.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
					layoutDefaults.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
					break;
				case TopRight:
					layoutDefaults.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
					layoutDefaults.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
					break;
				case Left:
					layoutDefaults.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
					layoutDefaults.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
					break;
				case Center:
					layoutDefaults.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
					break;
				case Right:
					layoutDefaults.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
					layoutDefaults.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
					break;
				case BottomLeft:
					layoutDefaults.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
					layoutDefaults.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
					break;
				case BottomCentered:
					layoutDefaults.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
					layoutDefaults.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
					break;
				case BottomRight:
					layoutDefaults.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
					layoutDefaults.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
					break;
				default:
					layoutDefaults.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
					layoutDefaults.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
					break;
			}
			
			// Views may be changed only on the UI thread, so all changes are posted there; the
			// bitmap, URL and layout params are final locals captured by the runnable.
			UNITY_ACTIVITY.runOnUiThread(new Runnable(){
				public void run(){
					m_IMAGE_VIEW.setImageBitmap(image);
					m_IMAGE_VIEW.setVisibility((startHidden) ? View.INVISIBLE : View.VISIBLE);
					m_IMAGE_VIEW.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v){
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(adUrl));
							UNITY_ACTIVITY.startActivity(browserIntent);
						}
					});
					// Padding on the container shifts the whole overlay right and down by the
					// given offsets.
					m_RELATIVE_LAYOUT.setPadding(leftPaddingOffset, verticalPaddingOffset, 0, 0);
					// The ImageView is removed first because adding a view that already has a
					// parent throws; re-adding it applies the new layout params.
					m_RELATIVE_LAYOUT.removeView(m_IMAGE_VIEW);
					m_RELATIVE_LAYOUT.addView(m_IMAGE_VIEW, layoutDefaults);
					// The overlay is attached to the activity only on the first load; later loads
					// reuse it.
					if(m_RELATIVE_LAYOUT.getParent() == null) UNITY_ACTIVITY.addContentView(m_RELATIVE_LAYOUT, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				}
			});
			// Sent right after posting, so Unity may be told before the view has been updated.
			UnityPlayer.UnitySendMessage("IAS", "AdRecieved", "");
		}
		catch(IOException e){
			e.printStackTrace();
		}
		catch(JSONException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the first slot whose adurl is not this app's package name, or -1; slots lacking
	 * adurl are logged and skipped.
	 */
	private int findSuitableIndex(JSONArray adSlots){
		for(int i = 0; i < adSlots.length(); i++){
			try{
				JSONObject jsonObjectSlot = adSlots.getJSONObject(i);
				String slotAdUrl = jsonObjectSlot.getString("adurl");
				if(!slotAdUrl.equals(UNITY_ACTIVITY.getApplicationContext().getPackageName())){
					return i;
				}
			}
			catch(JSONException e){
				e.printStackTrace();
			}
		}
		
		return -1;
	}
	
	/**
	 * Returns the first slot with a matching slotid, or -1; slots lacking slotid are logged and
	 * skipped.
	 */
	private int findIndexWithId(String slotId, JSONArray slots){
		int indexOfSlot = -1;
		for(int i = 0; i < slots.length(); i++){
			try{
				JSONObject jsonObjectSlot = slots.getJSONObject(i);
				String itterationSlotId = jsonObjectSlot.getString("slotid");
				if(slotId.equals(itterationSlotId)){
					indexOfSlot = i;
					break;
				}
			}
			catch(JSONException e){
				e.printStackTrace();
			}
		}
		
		return indexOfSlot;
	}
	
	/**
	 * INVISIBLE keeps the ad's layout space; the message is sent whether or not an ad was ever
	 * loaded.
	 */
	public void showAd(){
		UNITY_ACTIVITY.runOnUiThread(new Runnable(){
			public void run(){
				m_IMAGE_VIEW.setVisibility(View.VISIBLE);
			}
		});
		UnityPlayer.UnitySendMessage("IAS", "AdShown", "");
	}
	
	public void hideAd(){
		UNITY_ACTIVITY.runOnUiThread(new Runnable(){
			public void run(){
				m_IMAGE_VIEW.setVisibility(View.INVISIBLE);
			}
		});
		UnityPlayer.UnitySendMessage("IAS", "AdHidden", "");
	}
	
	/**
	 * Callers pass these as ordinals, so reordering the constants changes which position an int
	 * selects.
	 */
	public enum Position{
		TopLeft,
		TopCentered,
		TopRight,
		Left,
		Center,
		Right,
		BottomLeft,
		BottomCentered,
		BottomRight
	}
}
