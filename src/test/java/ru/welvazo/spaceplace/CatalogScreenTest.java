package ru.welvazo.spaceplace;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.CatalogServer;
import stubs.StartSpacePlace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.welvazo.spaceplace.Device.*;

@RunWith(RobolectricTestRunner.class)
public class CatalogScreenTest {
	private static CatalogServer sample;

	@BeforeClass public static void serve() throws Exception {
		sample = serveSample();
	}

	@AfterClass public static void stop() {
		sample.close();
	}

	@Test public void catalogShowsTheCardsInTheIndexOrderAndWarnsOfAFailingSource() throws Exception {
		settings().edit().putString("repositories", "[\"http://127.0.0.1:8731/missing\"]").commit();
		MainActivity activity = launch(SAMPLE);
		List<String> texts = StartSpacePlace.texts(activity);
		int first = texts.indexOf("Карты");
		assertEquals(List.of("Карты", "Карты и навигация без интернета", "3.2",
			"Заметки", "Короткие заметки в дороге", "1.1",
			"Радио", "Интернет-радиостанции", "2.0"), texts.subList(first, first + 9));
		assertTrue(texts.toString(), shows(activity, "127.0.0.1 · HTTP 404"));
	}
}
