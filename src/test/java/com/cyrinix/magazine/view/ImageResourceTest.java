/*
 * Checks that when the page list names an image by absolute path and the SD card is unmounted, the
 * activity shows the need-SD-card error and finishes once its button is pressed. The list is fed
 * straight into the singleton, so the finally block reloads the bundled pages.txt afterwards.
 */
package com.cyrinix.magazine.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;

import com.cyan.adultimages.vpussy.R;
import com.cyrinix.magazine.main.MagazineActivity;
import com.cyrinix.magazine.main.MagazineActivityTest;
import com.cyrinix.magazine.util.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;

@RunWith(RobolectricTestRunner.class)
public class ImageResourceTest {
	@Test
	public void pagesOnAnAbsentSdCardShowAnErrorThatCloses() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// Instance reads pages.txt from the assets through this context, so it must be set first.
		Application.context = RuntimeEnvironment.getApplication();
		// Each line splits into image, audio and link fields. The second image starts with "/", so
		// it is read from the SD card.
		ImageResource.Instance().load(new ByteArrayInputStream("page1.png||\n/sdcard/magazine/page2.png||\n".getBytes()));
		try {
			MagazineActivity activity = MagazineActivityTest.start().get();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(activity.getString(R.string.error_need_sdcard), shadowOf(dialog).getMessage());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(activity.isFinishing());
		}
		finally {
			ImageResource.Instance().load(Application.context.getAssets().open("pages.txt"));
		}
	}
}
