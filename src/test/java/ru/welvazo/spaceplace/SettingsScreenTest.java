package ru.welvazo.spaceplace;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.StartSpacePlace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ru.welvazo.spaceplace.Device.*;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
	private static String phrase(MainActivity activity) {
		List<String> phrases = Arrays.asList(DonationPhraseList.ALL);
		return StartSpacePlace.texts(activity).stream().filter(phrases::contains).findFirst().orElse(null);
	}

	@Test public void donationShowsTheBuiltInPhraseThenNeverTheSameTwiceAndOpensTheQrSheet() throws Exception {
		MainActivity activity = launch("");
		tap(activity, "Настройки");
		assertTrue(shows(activity, "Угостить автора\nвкусным пончиком"));
		tap(activity, "‹ Каталог");
		tap(activity, "Настройки");
		String second = phrase(activity);
		assertNotNull(second);
		tap(activity, "‹ Каталог");
		tap(activity, "Настройки");
		String third = phrase(activity);
		assertNotNull(third);
		assertNotEquals(second, third);
		tap(activity, third);
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertEquals("Поддержать автора", find(sheet.getWindow().getDecorView(), "Поддержать").getText().toString());
		ArrayList<View> qr = new ArrayList<>();
		sheet.getWindow().getDecorView().findViewsWithText(qr, "QR-код для поддержки автора",
			View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		assertNotNull(((ImageView) qr.get(0)).getDrawable());
	}
}
