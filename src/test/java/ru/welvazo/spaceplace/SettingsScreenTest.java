/*
 * Drives MainActivity's settings screen under Robolectric through the Device helpers. The tests
 * tap labelled views, type into the open input and wait for screen text, then check both what is
 * shown and what is saved in the app's settings. Three flows are covered: the donation entry, the
 * primary catalog address, and repositories added by hand.
 */
package ru.welvazo.spaceplace;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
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
	@ClassRule public static final ExternalResource SAMPLE_CATALOG = sampleCatalog();
	@Rule public final ExternalResource endActivities = endActivities();

	/**
	 * Returns the first visible text that is one of DonationPhraseList.ALL, searching the activity
	 * and then any showing dialog from top to bottom. Returns null when no such text is on screen.
	 */
	private static String phrase(MainActivity activity) {
		List<String> phrases = Arrays.asList(DonationPhraseList.ALL);
		return StartSpacePlace.texts(activity).stream().filter(phrases::contains).findFirst().orElse(null);
	}

	@Test public void donationShowsTheBuiltInPhraseThenNeverTheSameTwiceAndOpensTheQrSheet() throws Exception {
		MainActivity activity = launch("");
		tap(activity, "Настройки");
		// The first visit shows the fixed two-line phrase. Each later visit shows a phrase from
		// the list, and two visits in a row must show different ones.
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
		// Tapping the phrase opens a sheet; its QR image is found by content description and must
		// hold a drawable.
		tap(activity, third);
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertEquals("Поддержать автора", find(sheet.getWindow().getDecorView(), "Поддержать").getText().toString());
		ArrayList<View> qr = new ArrayList<>();
		sheet.getWindow().getDecorView().findViewsWithText(qr, "QR-код для поддержки автора",
			View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		assertNotNull(((ImageView) qr.get(0)).getDrawable());
	}

	@Test public void primaryServerTakesValidAddressesTogglesItsListAndSwitchesOff() throws Exception {
		MainActivity activity = launch("");
		tap(activity, "Настройки");
		tap(activity, "Изменить адрес");
		// Plain HTTP to a public host is refused with an explanation, while a loopback IP with a
		// port is accepted.
		type("http://example.org");
		tap(activity, "Сохранить");
		assertTrue(shows(activity, "Для публичного репозитория требуется HTTPS. HTTP доступен для локального IP."));
		type("http://127.0.0.1:8731");
		tap(activity, "Сохранить");
		waitFor(activity, "Список с сервера · 1");
		// The saved value is compared with SAMPLE, not with the text that was typed.
		assertEquals(SAMPLE, settings().getString("primary", null));
		// Turning the "Дополнительный" list off changes the counter from 1 to 0/1 and marks that
		// list as switched off.
		tap(activity, "Список с сервера");
		tap(activity, "Дополнительный");
		tap(activity, "Готово");
		waitFor(activity, "Список с сервера · 0/1");
		assertTrue(shows(activity, "Дополнительный · Отключён"));
		tap(activity, "Изменить адрес");
		// Switching the primary server off clears the address and leaves the catalog showing only
		// the hint to add a repository.
		tap(activity, "Отключить");
		waitFor(activity, "Адрес не задан");
		assertTrue(shows(activity, "Добавьте репозиторий в настройках."));
	}

	@Test public void manualRepositoriesAreAddedOnceAndRemoved() throws Exception {
		MainActivity activity = launch("");
		tap(activity, "Настройки");
		tap(activity, "Добавить репозиторий");
		type("http://127.0.0.1:8731/extra");
		tap(activity, "Добавить");
		// A base address is shown expanded to its catalog/index.json URL, so typing that full URL
		// next counts as the same server.
		waitFor(activity, "http://127.0.0.1:8731/extra/catalog/index.json");
		tap(activity, "Добавить репозиторий");
		type("http://127.0.0.1:8731/extra/catalog/index.json");
		tap(activity, "Добавить");
		assertTrue(shows(activity, "Этот сервер уже настроен"));
		tap(activity, "Отмена");
		tap(activity, "‹ Каталог");
		assertTrue(shows(activity, "Радио"));
		tap(activity, "Настройки");
		// Removing the only repository stores an empty JSON array and brings back the hint.
		tap(activity, "Удалить");
		waitFor(activity, "Добавьте репозиторий в настройках.");
		assertEquals("[]", settings().getString("repositories", null));
	}
}
