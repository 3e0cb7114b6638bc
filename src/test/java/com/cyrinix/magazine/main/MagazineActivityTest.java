/*
 * Robolectric tests that drive the magazine and search activities through loading, flips,
 * gestures, the toolbar, the index dialog, the thumbnail gate, sound, links and search. They check
 * the page index text, drawn pixels, view states and shadowed media players. Helpers launch via
 * the package's launch intent, idle the main looper until loading ends, and send synthetic
 * touches. Native graphics mode makes drawn bitmaps hold real pixels, which the colour checks
 * need.
 */
package com.cyrinix.magazine.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyan.adultimages.vpussy.R;
import com.cyrinix.magazine.util.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MagazineActivityTest {
	/**
	 * The colour expected at (5, 5) of the view while the first page is shown.
	 */
	static final int PAGE1_RED = 0xFFC62828;
	/**
	 * Every media player created during a test, in creation order, so an index picks out a
	 * particular player.
	 */
	ArrayList<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	@Before
	public void registerMedia() {
		// Each data source reports 500 ms of media with no preparation delay, so players prepare
		// and start without real audio.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	/** Starts the activity as the launcher does, without waiting for its loader threads. */
	static ActivityController<MagazineActivity> launch() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.cyan.adultimages.vpussy");
		// Confirms the manifest's launcher entry resolves to MagazineActivity.
		assertEquals(MagazineActivity.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(MagazineActivity.class, launch).setup();
	}

	public static ActivityController<MagazineActivity> start() {
		return awaitLoading(launch());
	}

	/** Runs the main looper until the loaded pages enable search or an error dialog shows. */
	static ActivityController<MagazineActivity> awaitLoading(ActivityController<MagazineActivity> controller) {
		// A 10-second real-time cap ends the wait if loading never finishes, leaving the
		// assertions to fail instead of hanging.
		long end = System.currentTimeMillis() + 10000;
		while (!controller.get().findViewById(R.id.btn_search).isEnabled()
				&& ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end) {
			// Runs main-looper tasks due now, so results posted by the loader threads reach the
			// UI.
			idle(0);
		}
		return controller;
	}

	static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static String index(Activity activity) {
		return ((TextView) activity.findViewById(R.id.text_index)).getText().toString();
	}

	static View page(Activity activity) {
		return activity.findViewById(R.id.page_view);
	}

	static void touch(View view, int action, float x) {
		// The down time is 0, the event time is now, and the y coordinate is fixed at 200; only x
		// varies between events.
		view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 200, 0));
	}

	static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	static int pixel(View view) {
		return draw(view).getPixel(5, 5);
	}

	@Test
	public void opensMagazineOnFirstPage() throws Exception {
		ActivityController<MagazineActivity> controller;
		// Holding the main queue keeps the loader thread from handing in its result, so the screen
		// must come up before the pages are loaded.
		synchronized (Looper.getMainLooper().getQueue()) {
			controller = launch();
			assertFalse(controller.get().findViewById(R.id.btn_search).isEnabled());
		}
		MagazineActivity activity = awaitLoading(controller).get();
		assertEquals("1 / 4", index(activity));
		assertEquals(PAGE1_RED, pixel(page(activity)));
		assertEquals(4, ((Gallery) activity.findViewById(R.id.thumb_view)).getCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_next).getVisibility());
		assertFalse(activity.findViewById(R.id.btn_back).isEnabled());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_view).getVisibility());
		assertTrue(activity.findViewById(R.id.btn_search).isEnabled());
		draw(activity.getWindow().getDecorView()).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/screenshot.png"));
	}

	@Test
	public void leavingFreesThePageAndComingBackDrawsIt() {
		ActivityController<MagazineActivity> controller = start();
		// Once stopped, the page is no longer drawn red and the first player has ended, which
		// shows the bitmap and player were released.
		controller.pause().stop();
		assertNotEquals(PAGE1_RED, pixel(page(controller.get())));
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		// Restart and resume reload the pages, and waiting again lets the red first page come
		// back.
		awaitLoading(controller.restart().resume());
		assertEquals(PAGE1_RED, pixel(page(controller.get())));
	}

	@Test
	public void backAndNextFlipOnePageAndDropInputWhileBusy() {
		MagazineActivity activity = start().get();
		View next = activity.findViewById(R.id.btn_next);
		next.performClick();
		// The second click and the index tap fall inside the 300 ms flip, so both are dropped: one
		// page is advanced and no dialog opens.
		next.performClick();
		activity.findViewById(R.id.text_index).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// 400 ms covers the 300 ms flip animation.
		idle(400);
		assertEquals("2 / 4", index(activity));
		assertTrue(activity.findViewById(R.id.btn_back).isEnabled());
		for (int i = 0; i < 3; i++) {
			next.performClick();
			idle(400);
		}
		assertEquals("4 / 4", index(activity));
		// On the last page the next button is disabled.
		assertFalse(next.isEnabled());
		activity.findViewById(R.id.btn_back).performClick();
		idle(400);
		// A new activity opens on the saved index, so it shows the page reached by the back click.
		assertEquals("3 / 4", index(start().get()));
	}

	@Test
	public void swipeFlipsOnePage() {
		MagazineActivity activity = start().get();
		View page = page(activity);
		// Moving from x 250 to 50 in about 60 ms gives a fast leftward velocity, which counts as a
		// forward fling.
		touch(page, MotionEvent.ACTION_DOWN, 250);
		idle(30);
		touch(page, MotionEvent.ACTION_MOVE, 150);
		idle(30);
		touch(page, MotionEvent.ACTION_UP, 50);
		idle(400);
		assertEquals("2 / 4", index(activity));
	}

	@Test
	public void tapShowsOrHidesToolbarAndIsRemembered() {
		MagazineActivity activity = start().get();
		// Down and up at one point make a single tap, which hides the toolbar.
		touch(page(activity), MotionEvent.ACTION_DOWN, 100);
		touch(page(activity), MotionEvent.ACTION_UP, 100);
		for (int id : new int[] {R.id.thumb_view, R.id.btn_back, R.id.text_index, R.id.btn_search, R.id.btn_replay_audio}) {
			assertEquals(View.GONE, activity.findViewById(id).getVisibility());
		}
		// A fresh activity also hides the toolbar, because the choice was stored.
		assertEquals(View.GONE, start().get().findViewById(R.id.btn_next).getVisibility());
		activity.showOrHideToolbar();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_next).getVisibility());
	}

	@Test
	public void indexDialogGoesToTypedPage() {
		MagazineActivity activity = start().get();
		// Neither "x" nor the out-of-range "9" moves the page, as the dialog's prefilled "1" shows
		// each time; only "3" leads to page 3.
		for (String sTyped : new String[] {"x", "9", "3"}) {
			activity.findViewById(R.id.text_index).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			EditText input = (EditText) shadowOf(dialog).getView();
			assertEquals("1", input.getText().toString());
			input.setText(sTyped);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle(400);
		}
		assertEquals("3 / 4", index(activity));
	}

	@Test
	public void withoutThumbnailStripPinsButtonsToBottom() {
		MagazineActivity activity = start().get();
		Resources res = activity.getResources();
		// Swaps in a context whose resources report show_thumbnail as false and every other
		// boolean as true, changing what Application.getShowThumbnail returns.
		Application.context = new ContextWrapper(activity) {
			public Resources getResources() {
				return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
					public boolean getBoolean(int id) {
						return id != R.bool.show_thumbnail;
					}
				};
			}
		};
		// Hiding and showing again applies the layout under the new flag.
		activity.showOrHideToolbar();
		activity.showOrHideToolbar();
		assertEquals(View.GONE, activity.findViewById(R.id.thumb_view).getVisibility());
		int[] rules = ((RelativeLayout.LayoutParams) activity.findViewById(R.id.btn_next).getLayoutParams()).getRules();
		assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_RIGHT]);
	}

	@Test
	public void thumbnailJumpsOnlyAfterAdTouch() {
		MagazineActivity activity = start().get();
		Gallery thumbs = (Gallery) activity.findViewById(R.id.thumb_view);
		// Asks for the third page through the strip before any ad touch, which is refused with a
		// toast.
		thumbs.performItemClick(null, 2, 2);
		idle(400);
		assertEquals(activity.getString(R.string.info_click_ad), ShadowToast.getTextOfLatestToast());
		assertEquals("1 / 4", index(activity));
		// A touch on the ad view unlocks thumbnail jumps.
		touch(activity.findViewById(R.id.ad_view), MotionEvent.ACTION_DOWN, 0);
		thumbs.performItemClick(null, 2, 2);
		idle(400);
		assertEquals("3 / 4", index(activity));
	}

	@Test
	public void destroyArmsTheAdGateAgain() {
		ActivityController<MagazineActivity> controller = start();
		touch(controller.get().findViewById(R.id.ad_view), MotionEvent.ACTION_DOWN, 0);
		// After destroy, a new activity refuses the jump again, so the gate is not carried over.
		controller.pause().stop().destroy();
		MagazineActivity activity = start().get();
		((Gallery) activity.findViewById(R.id.thumb_view)).performItemClick(null, 1, 1);
		idle(400);
		assertEquals("1 / 4", index(activity));
	}

	@Test
	public void soundPlaysOnAudioPagesAndFollowsMute() {
		MagazineActivity activity = start().get();
		// The first page has audio, so its player has started once loading ends.
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		View mute = activity.findViewById(R.id.btn_mute);
		mute.performClick();
		// Muting ends the player and disables replay.
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		assertFalse(activity.findViewById(R.id.btn_replay_audio).isEnabled());
		mute.performClick();
		activity.findViewById(R.id.btn_replay_audio).performClick();
		// Unmuting and then replaying leave three players in all, the newest one started.
		assertEquals(3, players.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(2).getState());
	}

	@Test
	public void replayIsEnabledOnlyOnPagesWithAudio() {
		MagazineActivity activity = start().get();
		assertTrue(activity.findViewById(R.id.btn_replay_audio).isEnabled());
		activity.findViewById(R.id.btn_next).performClick();
		idle(400);
		assertFalse(activity.findViewById(R.id.btn_replay_audio).isEnabled());
		// Moving to a page without audio disables replay and creates no new player.
		assertEquals(1, players.size());
	}

	@Test
	public void searchResultReturnsToThatPage() {
		MagazineActivity activity = start().get();
		activity.findViewById(R.id.btn_search).performClick();
		// Takes the intent the search button sent for a result and starts the search activity with
		// it.
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		// Idling lets the search activity finish loading its texts.
		idle(0);
		((EditText) search.findViewById(R.id.text_search)).setText("mountain GREEN");
		search.findViewById(R.id.btn_search).performClick();
		ListView results = (ListView) search.findViewById(R.id.result_content);
		assertEquals(1, results.getCount());
		results.performItemClick(null, 0, 0);
		// Hands the search result back to the main activity, which jumps to the chosen page.
		shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
		assertEquals("4 / 4", index(activity));
	}

	@Test
	public void searchKeepsItsTextAndIgnoresBlankText() {
		start();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		ListView results = (ListView) search.findViewById(R.id.result_content);
		for (String sTyped : new String[] {"zebra", "green"}) {
			((EditText) search.findViewById(R.id.text_search)).setText(sTyped);
			search.findViewById(R.id.btn_search).performClick();
			// "zebra" matches no page, and "green" matches two.
			assertEquals(sTyped.equals("zebra") ? 0 : 2, results.getCount());
		}
		search.findViewById(R.id.btn_cancel_search).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(search).getResultCode());
		// A new search activity restores the saved text and shows its two results again.
		search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		idle(0);
		results = (ListView) search.findViewById(R.id.result_content);
		assertEquals(2, results.getCount());
		((EditText) search.findViewById(R.id.text_search)).setText("  ");
		search.findViewById(R.id.btn_search).performClick();
		// Blank text is ignored, leaving the earlier results in place.
		assertEquals(2, results.getCount());
	}

	@Test
	public void longPressOpensThePagesLink() {
		MagazineActivity activity = start().get();
		touch(page(activity), MotionEvent.ACTION_DOWN, 100);
		idle(1000);
		// On the first page a long press starts no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
		touch(page(activity), MotionEvent.ACTION_UP, 100);
		activity.findViewById(R.id.btn_next).performClick();
		idle(400);
		touch(page(activity), MotionEvent.ACTION_DOWN, 100);
		idle(1000);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The second page's long press opens its link in a view intent.
		assertEquals("https://example.com/", view.getDataString());
	}
}
