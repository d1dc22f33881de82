/*
 * Drives MainActivity's catalog and details screens against the sample catalog served on port
 * 8731, and reads the screen through StartSpacePlace.texts and the Device helpers. The tests cover
 * card order with a failing extra repository, a first run with no stored server, and a details
 * screen with its screenshot viewer, link and back navigation. They also cover video playback,
 * whose length Robolectric's ShadowMediaPlayer reports, and the stored theme and catalog view
 * settings.
 */
package ru.welvazo.spaceplace;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.StartSpacePlace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.welvazo.spaceplace.Device.*;

@RunWith(RobolectricTestRunner.class)
public class CatalogScreenTest {
	@ClassRule public static final ExternalResource SAMPLE_CATALOG = sampleCatalog();
	@Rule public final ExternalResource endActivities = endActivities();

	@Test public void catalogShowsTheCardsInTheIndexOrderAndWarnsOfAFailingSource() throws Exception {
		// "repositories" holds a JSON array of index URLs. This one names a path on the sample
		// server that the test expects to answer with 404, so the warning shows the host with HTTP
		// 404 while the primary catalog still loads.
		settings().edit().putString("repositories", "[\"http://127.0.0.1:8731/missing\"]").commit();
		MainActivity activity = launch(SAMPLE);
		List<String> texts = StartSpacePlace.texts(activity);
		// Other texts can come before the cards, so the slice starts at the first "Карты" and
		// takes nine entries: name, summary and version for each of the three apps, in index
		// order.
		int first = texts.indexOf("Карты");
		assertEquals(List.of("Карты", "Карты и навигация без интернета", "3.2",
			"Заметки", "Короткие заметки в дороге", "1.1",
			"Радио", "Интернет-радиостанции", "2.0"), texts.subList(first, first + 9));
		assertTrue(texts.toString(), shows(activity, "127.0.0.1 · HTTP 404"));
	}

	@Test public void firstRunStoresTheDefaultServerAndWarnsThatItFailed() throws Exception {
		// With null, "primary" stays unset, as on a first run. The app must then store the default
		// index URL, and only the status prefix up to its error is checked.
		MainActivity activity = launch(null);
		assertTrue(shows(activity, "Основной сервер · spaceplace.example · "));
		assertEquals("https://spaceplace.example/catalog/index.json", settings().getString("primary", null));
	}

	@Test public void detailsShowTheScreenshotsAViewerALinkAndTheVersionsAndReturn() throws Exception {
		MainActivity activity = launch(SAMPLE);
		tap(activity, "Заметки");
		List<String> texts = StartSpacePlace.texts(activity);
		assertTrue(texts.toString(), texts.containsAll(List.of("Заметки", "ru.example.notes", "1.1 · 2", "1.0 · 1", "›")));
		assertEquals(2, texts.stream().filter("Скачать"::equals).count());
		// Tapping the second screenshot opens a viewer whose description adds a close hint.
		// Tapping the viewer must dismiss that dialog.
		described(activity, "Скриншот 2 из 3").performClick();
		View viewer = described(activity, "Скриншот 2 из 3. Нажмите, чтобы закрыть");
		viewer.performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		TextView description = find(activity.getWindow().getDecorView(), "Подробнее");
		((Spanned) description.getText()).getSpans(0, description.length(), URLSpan.class)[0].onClick(description);
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.parse("https://example.org/notes"), browser.getData());
		assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
		tap(activity, "‹ Каталог");
		assertTrue(shows(activity, "Каталог приложений"));
		tap(activity, "Радио");
		// Back from another details page must also return to the catalog, not only the "‹ Каталог"
		// button.
		activity.onBackPressed();
		assertTrue(shows(activity, "Каталог приложений"));
	}

	/**
	 * Makes every media source report the given duration, then opens the radio details. The
	 * TextureView is the first child of the play label's parent. It is given a SurfaceTexture
	 * before the tap so that playback has a surface.
	 */
	private static MainActivity playVideo(int durationMs) throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
		MainActivity activity = launch(SAMPLE);
		tap(activity, "Радио");
		TextureView video = (TextureView) ((ViewGroup) find(activity.getWindow().getDecorView(), "▶ Смотреть").getParent()).getChildAt(0);
		video.setSurfaceTexture(new SurfaceTexture(0));
		tap(activity, "▶ Смотреть");
		return activity;
	}

	@Test public void videoDownloadsToTheCachePlaysAndPauses() throws Exception {
		MainActivity activity = playVideo(2000);
		waitFor(activity, "Ⅱ Пауза");
		// Exactly one cached file may carry the "spaceplace-video-" prefix after the download.
		assertEquals(1, activity.getCacheDir().list((folder, name) -> name.startsWith("spaceplace-video-")).length);
		tap(activity, "Ⅱ Пауза");
		assertTrue(shows(activity, "▶ Смотреть"));
	}

	@Test public void aVideoOverFortySecondsIsRefused() throws Exception {
		// 40_001 ms is one millisecond over the 40-second limit, so the video is refused and a
		// retry is offered.
		MainActivity activity = playVideo(40_001);
		waitFor(activity, "Видео должно длиться до 40 секунд");
		assertTrue(shows(activity, "▶ Повторить"));
	}

	@Test public void themeAndCatalogViewAreStoredAndRendered() throws Exception {
		MainActivity activity = launch(SAMPLE);
		assertNotNull(described(activity, "Превью Карты"));
		tap(activity, "Настройки");
		tap(activity, "Тема · Тёмная");
		tap(activity, "Светлая");
		assertTrue(settings().getBoolean("lightTheme", false));
		assertTrue(shows(activity, "Тема · Светлая"));
		tap(activity, "Вид каталога · Превью");
		tap(activity, "Иконки");
		tap(activity, "‹ Каталог");
		assertTrue(shows(activity, "Карты и навигация без интернета"));
		// After switching to icons, the summary still shows but no preview is described any more.
		assertNull(described(activity, "Превью Карты"));
	}
}
