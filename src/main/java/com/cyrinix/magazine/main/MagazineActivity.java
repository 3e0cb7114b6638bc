/*
 * Runs a paged image viewer with a thumbnail strip, a toolbar, per-page audio, a search screen and
 * an ad view. onResume rebuilds the thumbnails and posts onShow, which installs a Handler and
 * starts a background load of ImageResource; the handler then restores the toolbar, refreshes the
 * page widget, enables search and shows the ad if it has not been touched. Pages change through
 * the back and next buttons, thumbnail taps, the page-number dialog and search results.
 * setImageProgress, given the new page index, updates the counter, the button states and the
 * audio. MagazineConfig holds the shared page index, the sound and toolbar flags and the ad-click
 * flag.
 */
package com.cyrinix.magazine.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.admoda.AdView;
import com.cyrinix.magazine.util.Application;
import com.cyrinix.magazine.util.MagazineConfig;
import com.cyrinix.magazine.view.ImagePageWidget;
import com.cyrinix.magazine.view.ImageResource;
import com.cyrinix.magazine.view.PaintContext;
import com.cyrinix.magazine.view.ThumbnailAdapter;
import com.cyan.adultimages.vpussy.R;
import com.iinmobi.adsdklib.AdSdk;

public class MagazineActivity extends Activity{
		
		private final boolean			REGISTER_FLAG = true;
		/**
		 * Request code for the search screen; onActivityResult acts only on results carrying this
		 * code.
		 */
		private final int 				SEARCH_REQUEST = 0;
		
		ImageView 						__backBtn = null; 
		ImageView 						__nextBtn = null;
		ImageView 						__toolbarbgBtn = null;
		ImageView 						__muteBtn = null;
		ImageView 						__replayaudioBtn = null;
		ImageView						__searchBtn = null;
		TextView	 					__indexView = null;
		/**
		 * Current toolbar state, read from MagazineConfig in each onResume and flipped together
		 * with the saved setting by the no-argument showOrHideToolbar.
		 */
		private boolean					__showFlag = true;
	
		private ImagePageWidget 		__view;
		private Gallery 				__thumbView = null;   
		/**
		 * Null until onShow runs; both loader threads post their result codes through it.
		 */
		Handler							__handler = null;    
		AdView							__adView = null;    
		/**
		 * Written only through setBusy; while true, taps on back, next and the page counter are
		 * ignored, but thumbnail taps are not checked against it.
		 */
		private boolean					__busy;

		private AdapterView.OnItemClickListener
										__thumbListener = new AdapterView.OnItemClickListener () {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position != MagazineConfig.getImageIndex()) {
					if (ImageResource.Instance().isEffective(position)) {
						if (!MagazineConfig.getClickedAd()) {
							Application.showHint(R.string.info_click_ad);
							return;
						}
						__view.autoFlipTo(position);
					}
				}
			}
		};
		
		/**
		 * The player for the clip now playing; playAudio builds a new one for each clip.
		 */
		private MediaPlayer				__player = null;
		
		/**
		 * Loads ImageResource off the UI thread and posts -1 when an SD card is needed but absent,
		 * else 0. It is started as new Thread(__initThread), so it serves only as a Runnable and
		 * each load gets a fresh Thread, because a Thread object can be started just once.
		 */
		Thread							__initThread = new Thread(){
			public void run(){
				ImageResource.Instance().init();

				if (!Application.SDCardExists() && ImageResource.Instance().needSDCard()) {
					Message msg = __handler.obtainMessage();
					msg.arg1 = -1;
					__handler.sendMessage(msg);
				}
				else {
					Message msg = __handler.obtainMessage();
					msg.arg1 = 0;
					__handler.sendMessage(msg);
				}
			}
		};
		
		/**
		 * Loads the search text in the background and posts code 1; it is started through a
		 * wrapper Thread like the loader above, so it can run again.
		 */
		Thread							__searchThread = new Thread(){
			public void run() {
				ImageResource.Instance().loadSearchText();
				Message msg = __handler.obtainMessage();
				msg.arg1 = 1;
				__handler.sendMessage(msg);
			}
		};
		
		/**
		 * Sets the ad-click flag on the first touch-down. It returns false so the event is not
		 * consumed and the ad view still handles the touch itself.
		 */
		private View.OnTouchListener	__adTouch = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					MagazineConfig.setClickedAd(true);
				}
				return false;
			}
		};
										
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			AdSdk.initSdk(this);
			// These static fields are set before any other use; the page-number dialog later
			// builds its AlertDialog on Application.mainActivity.
			Application.context = getApplicationContext();
			Application.mainActivity = this;
			Application.setFullScreen(this);
			setContentView(R.layout.main);
			
			__view = (ImagePageWidget)findViewById(R.id.page_view);
			__thumbView = (Gallery) findViewById(R.id.thumb_view);
			__thumbView.setOnItemClickListener (__thumbListener);
			
			__backBtn = (ImageView) findViewById(R.id.btn_back);
			__nextBtn = (ImageView) findViewById(R.id.btn_next);
			__indexView = (TextView) findViewById(R.id.text_index);
			__backBtn.setOnClickListener(__backClick);
			__nextBtn.setOnClickListener(__nextClick);
			__toolbarbgBtn = (ImageView) findViewById(R.id.toolbar_bg);
			__muteBtn = (ImageView) findViewById(R.id.btn_mute);
			__replayaudioBtn = (ImageView) findViewById(R.id.btn_replay_audio);
			__searchBtn = (ImageView) findViewById(R.id.btn_search);
			__muteBtn.setOnClickListener(__muteClick);
			__replayaudioBtn.setOnClickListener(__replayClick);
			__searchBtn.setOnClickListener(__searchClick);
			__adView = (AdView) findViewById(R.id.ad_view);
			__adView.setOnTouchListener(__adTouch);
		}
		
		@Override
		public void onResume() {
			super.onResume();
			// The ad stays hidden until the load result shows whether it has already been touched.
			__adView.setVisibility(View.GONE);
			initThumbnails();
			__showFlag = MagazineConfig.getShowToolbar();
			// onShow runs through the page view's message queue, after this resume pass, not
			// directly inside onResume.
			__view.post(
				new Runnable() {
					public void run() {
						MagazineActivity.this.onShow();
					}
				}
			); 
			// Search stays off until the search text is known to be loaded, either at code 0 or
			// when code 1 arrives.
			__searchBtn.setEnabled(false);
			__searchBtn.setImageResource(R.drawable.search_off);
		}
		
		/**
		 * The handler must be assigned before initResource() starts its loader thread, because that
		 * thread and the search loader both send their results through __handler. Codes: 0 means
		 * loaded, -1 means an SD card is needed but absent, 1 means search text is ready.
		 */
		private void onShow() {
			__handler = new Handler(){
				public void handleMessage(Message msg){
					if (msg.arg1 == 0){    //success
						MagazineActivity.this.showOrHideToolbar(__showFlag);
						MagazineActivity.this.__view.refresh();
						MagazineActivity.this.__indexView.setOnClickListener(__indexListener);
						if (!ImageResource.Instance().hasLoadSearch()) {
							new Thread(__searchThread).start();
						}
						else {
							__searchBtn.setEnabled(true);
							__searchBtn.setImageResource(R.drawable.search_on);
						}
						boolean clicked = MagazineConfig.getClickedAd();
						// The ad is shown only while the ad-click flag is still false.
						if (!clicked) {
							__adView.setVisibility(View.VISIBLE);
							__adView.bringToFront();
						}
					}
					if (msg.arg1 == -1) {
						MagazineActivity.this.showError(R.string.error_need_sdcard);
					}
					if (msg.arg1 == 1) {
						__searchBtn.setEnabled(true);
						__searchBtn.setImageResource(R.drawable.search_on);
					}
				}
			};
			initResource();
		}

		@Override
		protected void onStop() {
			// Bitmaps and audio are released when the activity leaves the screen; the next
			// onResume loads them again through onShow.
			__view.freeBitmaps();
			stopAudio();
			
			super.onStop();
		}
		
		@Override
		protected void onDestroy() {
			AdSdk.dismissFloat(this);
			// The ad-click flag is cleared here, so the thumbnail gate applies again the next time
			// the activity is created.
			MagazineConfig.setClickedAd(false);
			super.onDestroy();
		}
		
		@Override
		public void setRequestedOrientation(int requestedOrientation) {
			super.setRequestedOrientation(requestedOrientation);
		}
		
		@Override
		public int getRequestedOrientation() {
			return super.getRequestedOrientation();
		}
		
		@Override
		public void onConfigurationChanged(Configuration _newConfig) {
			super.onConfigurationChanged(_newConfig);
		}
		
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			if (requestCode == SEARCH_REQUEST && resultCode == RESULT_OK) {
				// The search screen returns the chosen page as a decimal string under
				// "search_selected_page"; it is parsed and passed to moveTo as it stands.
				String sPage = data.getCharSequenceExtra("search_selected_page").toString();
				 int iPage = Integer.parseInt(sPage);
				 __view.moveTo(iPage);
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
		
		public void initResource() {
			// The toolbar is hidden while loading; the success handler shows it again according to
			// __showFlag.
			showOrHideToolbar(false);
			new Thread(__initThread).start();
		}

		/**
		 * Flips the visible toolbar and saves the new state, so the next onResume restores it.
		 */
		public void showOrHideToolbar() {
			showOrHideToolbar(!__showFlag);
			MagazineConfig.setShowToolbar(!__showFlag);
			__showFlag = !__showFlag;
		}

		/**
		 * Hiding sets all eight controls to GONE. Showing raises each one to the front. With
		 * thumbnails off, back, counter and next are re-anchored to bottom-left, bottom-centre and
		 * bottom-right. Widths are then recomputed.
		 */
		private void showOrHideToolbar(boolean show) {
			if (!show) {
				__thumbView.setVisibility(View.GONE);
				__nextBtn.setVisibility(View.GONE);
				__indexView.setVisibility(View.GONE);
				__backBtn.setVisibility(View.GONE);
				__toolbarbgBtn.setVisibility(View.GONE);
				__muteBtn.setVisibility(View.GONE);
				__replayaudioBtn.setVisibility(View.GONE);
				__searchBtn.setVisibility(View.GONE);
			}
			else {
				__backBtn.setVisibility(View.VISIBLE);
				__backBtn.bringToFront();
				__indexView.setVisibility(View.VISIBLE);
				__indexView.bringToFront();
				__nextBtn.setVisibility(View.VISIBLE);
				__nextBtn.bringToFront();
				
				if (Application.getShowThumbnail()) {
					__thumbView.setVisibility(View.VISIBLE);
					__thumbView.bringToFront();
				}
				else {
					__thumbView.setVisibility(View.GONE);
					bringToBottom(__backBtn);
					bringToBottomCenter(__indexView);
					bringToBottomRight(__nextBtn);
				}
				
				__toolbarbgBtn.setVisibility(View.VISIBLE);
				__toolbarbgBtn.bringToFront();
				
				__muteBtn.setVisibility(View.VISIBLE);
				__muteBtn.bringToFront();
				
				__replayaudioBtn.setVisibility(View.VISIBLE);
				__replayaudioBtn.bringToFront();
				
				__searchBtn.setVisibility(View.VISIBLE);
				__searchBtn.bringToFront();
				
				resetToolbarPosition();
			}
		}
		
		/**
		 * Sizes the counter to its text plus 20 px; for example, "3 / 12" measured at 60 px gives
		 * 80 px. The toolbar background gets the page view's width minus the mute, replay and
		 * search widths; for example, 480 − 3 × 48 = 336. Before layout, getWidth returns 0 for
		 * these views.
		 */
		private void resetToolbarPosition() {
			String sProgress = __indexView.getText().toString();
			// This PaintContext is used only to measure the counter text with the label's font
			// size.
			PaintContext context = new PaintContext(null, 0, 0, 0);
			context.initTypeface((int)__indexView.getTextSize(), Typeface.NORMAL);
			int iProgressWidth = context.getStringWidth(sProgress) + 20;
			ViewGroup.LayoutParams lp = __indexView.getLayoutParams();
			lp.width = iProgressWidth;
			__indexView.setLayoutParams(lp);
			__indexView.setBackgroundResource(R.drawable.index_bg);
			
			int iMuteWidth = __muteBtn.getWidth();
			int iReplayWidth = __replayaudioBtn.getWidth();
			int iSearchWidth = __searchBtn.getWidth();
			int iBgWidth = __view.getWidth() - iMuteWidth - iReplayWidth - iSearchWidth;
			lp = __toolbarbgBtn.getLayoutParams();
			lp.width = iBgWidth;
			__toolbarbgBtn.setBackgroundResource(R.drawable.toolbar_bg);
			__toolbarbgBtn.setLayoutParams(lp);
		}
		
		public void setImageProgress(int currentIndex) {
			int iTotalCount = __view.ImageCount();
			// The counter is 1-based; index 0 of 12 pages reads "1 / 12".
			String sProgress = String.format("%d / %d", currentIndex + 1, iTotalCount);
			__indexView.setText(sProgress);
			// Scrolls the strip to the current page, then posts a reset of the selection to
			// INVALID_POSITION, which runs after this method returns.
			__thumbView.setSelection(currentIndex);
			__thumbView.post(
				new Runnable(){
					public void run() {
						__thumbView.setSelection(AdapterView.INVALID_POSITION);
					}
				}
			);
			resetToolbarPosition();
			enableButtons(currentIndex, iTotalCount);
			// playAudio stops any clip first, so turning pages never overlaps sounds.
			playAudio(currentIndex);
		}
		
		private void initThumbnails() {
			// The adapter is rebuilt on every resume from the image count ImageResource reports at
			// that moment.
			int iImageCount = ImageResource.Instance().imageCount();
			ThumbnailAdapter adapter = new ThumbnailAdapter(iImageCount);
			__thumbView.setAdapter(adapter);
		}
				
		private View.OnClickListener	__backClick = new View.OnClickListener() {
			public void onClick(View v) {
				// Flip requests are dropped while a flip is in progress, as reported through
				// setBusy.
				if (!__busy) {
					__view.autoFlipBy(-1);
				}
			}
		};

		private View.OnClickListener	__nextClick = new View.OnClickListener() {
			public void onClick(View v) {
				if (!__busy) {
					__view.autoFlipBy(1);
				}
			}
		};

		/**
		 * A dismiss-only notice; unlike showError it leaves the activity open.
		 */
		private void showDialog() {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.demo_message);
			builder.setTitle(R.string.demo_title);
	        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	            }
	        });
	        builder.create().show();
		}
		
		/**
		 * Pressing OK on an error closes the activity, since the viewer cannot go on without its
		 * resources.
		 */
		private void showError(int errorDescription) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(errorDescription);
			builder.setTitle(R.string.error_title);
	        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	                MagazineActivity.this.finish();
	            }
	        });
	        builder.create().show();
		}
		
		public View.OnClickListener	__muteClick = new View.OnClickListener() {
			public void onClick(View v) {
				// This toggles sound. On replays the current page's audio, off stops it. The
				// buttons are refreshed afterwards because replay availability depends on it.
				boolean bSoundOn = MagazineConfig.getSoundOn();
				if (bSoundOn) {
					bSoundOn = false;
				}
				else {
					bSoundOn = true;
				}
			
				MagazineConfig.setSoundOn(bSoundOn);
				if (bSoundOn) {
					__muteBtn.setImageResource(R.drawable.sound_on);
					MagazineActivity.this.replayAudio();
				}
				else {
					__muteBtn.setImageResource(R.drawable.sound_off);
					MagazineActivity.this.stopAudio();
				}
				
				int iIndex = MagazineConfig.getImageIndex();
				int iCount = __view.ImageCount();
				enableButtons(iIndex, iCount);
			}
		};

		public View.OnClickListener	__replayClick = new View.OnClickListener() {
			public void onClick(View v) {
				MagazineActivity.this.replayAudio();
			}
		};

		private View.OnClickListener	__searchClick = new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				// Started for a result, so the chosen page comes back through onActivityResult
				// under SEARCH_REQUEST.
				intent.setClass(getApplicationContext(), SearchActivity.class);
				MagazineActivity.this.startActivityForResult(intent, SEARCH_REQUEST);
			}
		};
		
		/**
		 * Back is off at index ≤ 0 and next is off at index ≥ count − 1. With 12 pages, index 11
		 * turns next off; with 0 pages, index 0 turns both off. The mute icon is synced from
		 * config, and replay follows the page's audio name.
		 */
		private void enableButtons(int index, int count) {
			if (index <= 0) {
				__backBtn.setEnabled(false);
				__backBtn.setImageResource(R.drawable.back_off);
			}
			else {
				__backBtn.setEnabled(true);
				__backBtn.setImageResource(R.drawable.back_on);
			}
			
			if (index >= count - 1) {
				__nextBtn.setEnabled(false);
				__nextBtn.setImageResource(R.drawable.next_off);
			}
			else {
				__nextBtn.setEnabled(true);
				__nextBtn.setImageResource(R.drawable.next_on);
			}
			
			boolean bSoundOn = MagazineConfig.getSoundOn();
			if (bSoundOn) {
				__muteBtn.setImageResource(R.drawable.sound_on);
			}
			else {
				__muteBtn.setImageResource(R.drawable.sound_off);
			}
	
			// A blank audio name means the page has no sound. Replay is enabled only when the page
			// has audio and sound is on.
			String sAudio = ImageResource.Instance().getAudioName(index);
			if (sAudio.trim().equals("")) {
				__replayaudioBtn.setEnabled(false);
				__replayaudioBtn.setImageResource(R.drawable.replay_off);
			}
			else {
				if (bSoundOn) {
					__replayaudioBtn.setEnabled(true);
					__replayaudioBtn.setImageResource(R.drawable.replay_on);
				}
				else {
					__replayaudioBtn.setEnabled(false);
					__replayaudioBtn.setImageResource(R.drawable.replay_off);
				}
			}
		}

		private View.OnClickListener	__indexListener = new View.OnClickListener() {
			public void onClick(View v) {
				if (!__busy) {
					// The dialog is built on the activity stored in onCreate; its input starts
					// with the 1-based current page.
					Activity activity = Application.mainActivity;
					AlertDialog.Builder alert = new AlertDialog.Builder(activity);
					final EditText input = new EditText(activity);
					String sPageText = Integer.toString(MagazineConfig.getImageIndex() + 1);
					input.setText(sPageText);
	
					alert.setTitle(R.string.input_page);
					alert.setView(input);
	
					alert.setPositiveButton(R.string.button_ok, new
					DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String value = input.getText().toString().trim();
							try {
								// The typed number is 1-based, so "5" becomes index 4. Non-numbers
								// are caught and ignored, and indexes that ImageResource does not
								// call effective are ignored. Unlike the thumbnail strip, this
								// path has no ad-click check.
								int index = Integer.parseInt(value) - 1;
								if (ImageResource.Instance().isEffective(index)) {
									__view.autoFlipTo(index);
								}
							}
							catch(Exception e){
							}
						}
					});
					
					alert.setNegativeButton(R.string.button_cancel, new
					DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					});
	
					alert.show();
				}
			}
		};
		
		/**
		 * The busy flag only gates back, next and the counter dialog; nothing else reads it.
		 */
		public void setBusy(boolean busy) {
			__busy = busy;
		}

		/**
		 * A blank URL does nothing. Otherwise the URL is opened with ACTION_VIEW, and any
		 * exception, such as no app to handle it, is swallowed.
		 */
		public void startUrl(String url) {
			if (!url.trim().equals(""))	{
				try {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
				catch (Exception e) {
				}
			}
		}
		
		/**
		 * Always stops the current clip first, then plays only if sound is on and the page's audio
		 * name is not blank. The name is an asset path opened through AssetManager.openFd, which
		 * works only for assets stored uncompressed. prepare is synchronous, so playback has begun
		 * when this returns. Any failure is printed and leaves the page silent.
		 */
		public void playAudio(int index) {
			stopAudio();
			boolean bSoundOn = MagazineConfig.getSoundOn();
			if (bSoundOn) {
				try {
					String sAudio = ImageResource.Instance().getAudioName(index);
					if (!sAudio.trim().equals("")) {
						__player = new MediaPlayer();
						__player.setOnCompletionListener(__onAudioComplete);
						__player.setLooping(false);
						
						AssetManager assetMgr = this.getAssets();
						AssetFileDescriptor afd = assetMgr.openFd(sAudio);
						__player.reset();
						__player.setDataSource(afd.getFileDescriptor(),
								afd.getStartOffset(), afd.getLength());
						afd.close();
						__player.prepare();
						__player.start();
					}
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Replays the clip for the page index stored in MagazineConfig.
		 */
		public void replayAudio() {
			int iIndex = MagazineConfig.getImageIndex();
			playAudio(iIndex);
		}
		
		/**
		 * Stops and releases the player when its clip ends, so the next play builds a fresh
		 * player.
		 */
		public MediaPlayer.OnCompletionListener	__onAudioComplete = new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				stopAudio();
			}
		};

		/**
		 * Stops, then releases. Exceptions from either call are ignored.
		 */
		public void stopAudio() {
			if (__player != null) {
				try { 
					__player.stop();
					__player.release();
				}
				catch(Exception e) {
				}
			}
		}

		/**
		 * These helpers replace the view's layout params entirely with WRAP_CONTENT plus the given
		 * rules, dropping any rules set in the XML layout.
		 */
		private void bringToBottom(View view) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
			    RelativeLayout.LayoutParams.WRAP_CONTENT,
			    RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			view.setLayoutParams(params);
		}

		private void bringToBottomRight(View view) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
			    RelativeLayout.LayoutParams.WRAP_CONTENT,
			    RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			view.setLayoutParams(params);
		}

		private void bringToBottomCenter(View view) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
			    RelativeLayout.LayoutParams.WRAP_CONTENT,
			    RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			view.setLayoutParams(params);
		}
}
