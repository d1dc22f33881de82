/*
 * Tests how Catalog loads, validates, normalises addresses, follows redirects and merges sources,
 * using a JDK HttpServer on a loopback port that the system picks. ROUTES maps a request path to a
 * body, or to a redirect when the value starts with "→ ". Tests fill ROUTES, then load through
 * Catalog.loadFeed or Catalog.load. sample reads the checked-in sample index and applies one
 * change to it. error turns a thrown exception into its message, or "passed" if nothing is thrown,
 * so expected messages can be compared as strings.
 */
package ru.welvazo.spaceplace;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class CatalogTest {
	/** Path to body, or to "→ Location" for a redirect. */
	private static final Map<String, String> ROUTES = new HashMap<>();
	private static HttpServer server;
	private static String base;

	@BeforeClass public static void serve() throws Exception {
		// Port 0 lets the system pick a free port. base is then built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// try-with-resources closes each exchange once its response is sent, which ends that
			// exchange.
			try (exchange) {
				String route = ROUTES.get(exchange.getRequestURI().getPath());
				// A length of -1 sends headers with no body. Paths without a route answer 404.
				if (route == null) exchange.sendResponseHeaders(404, -1);
				else if (route.startsWith("→ ")) {
					// substring(2) drops the arrow and its space, so "→ /current/index.json"
					// redirects to "/current/index.json".
					exchange.getResponseHeaders().add("Location", route.substring(2));
					exchange.sendResponseHeaders(302, -1);
				} else {
					byte[] body = route.getBytes(StandardCharsets.UTF_8);
					// A positive length fixes the body size in the headers before the bytes are
					// written.
					exchange.sendResponseHeaders(200, body.length);
					exchange.getResponseBody().write(body);
				}
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass public static void stop() {
		server.stop(0);
	}

	private static JSONObject sample(Change change) throws Exception {
		JSONObject index = new JSONObject(Files.readString(Paths.get("stubs/www/catalog/index.json")));
		change.apply(index);
		return index;
	}

	private static JSONObject app(JSONObject index, int position) {
		return index.optJSONArray("apps").optJSONObject(position);
	}

	/**
	 * Publishes the index at path and loads it with true. The unchanged sample loaded with false
	 * yields an empty directory, while this path yields one entry.
	 */
	private static Catalog.Feed feed(String path, Object index) throws Exception {
		ROUTES.put(path, index.toString());
		return Catalog.loadFeed(URI.create(base + path), true);
	}

	/**
	 * Only Exception is caught, so assertion failures and other Errors still end the test.
	 */
	private static String error(ThrowingRunnable run) {
		try {
			run.run();
			return "passed";
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	private interface ThrowingRunnable {
		void run() throws Exception;
	}

	private interface Change {
		void apply(JSONObject index) throws Exception;
	}

	/**
	 * Each change breaks one required field in one app, and loading the index must fail with that
	 * change's message: schemaVersion 2; a 64-character sha256 written with uppercase letters; two
	 * extra signer hashes; no screenshots, below the minimum of 1; a package name without a dot; a
	 * numeric name. The same path is reused, and each call to feed overwrites its route.
	 */
	@Test public void oneBadRequiredFieldRejectsTheWholeIndex() throws Exception {
		Map<String, Change> changes = new HashMap<>();
		changes.put("Версия формата каталога не поддерживается", index -> index.put("schemaVersion", 2));
		changes.put("Некорректная контрольная сумма SHA-256", index ->
			app(index, 2).optJSONArray("releases").optJSONObject(0).put("sha256", "9D60" + "0".repeat(60)));
		changes.put("Некорректные данные версии", index ->
			app(index, 1).optJSONArray("releases").optJSONObject(0).optJSONArray("signerSha256").put("f".repeat(64)).put("f".repeat(64)));
		changes.put("Нужно от 1 до 8 скриншотов", index -> app(index, 0).put("screenshots", new org.json.JSONArray()));
		changes.put("Некорректное имя пакета", index -> app(index, 0).put("packageName", "notes"));
		changes.put("Некорректное поле: name", index -> app(index, 0).put("name", 42));
		for (Map.Entry<String, Change> change : changes.entrySet())
			assertEquals(change.getKey(), error(() -> feed("/bad.json", sample(change.getValue()))));
	}

	@Test public void optionalPartsFallBackWithoutFailingTheIndex() throws Exception {
		// The leading byte order mark must be tolerated. A video of 40_001 ms becomes null, and a
		// missing summary falls back to the description. A 200-character summary is cut to 179
		// characters plus "…". An update entry naming another package gives no update.
		Catalog.Feed feed = feed("/optional.json", "\uFEFF" + sample(index -> {
			app(index, 1).optJSONObject("video").put("durationMs", 40_001);
			app(index, 0).remove("summary");
			app(index, 2).put("summary", "ж".repeat(200));
			index.optJSONObject("spacePlaceUpdate").put("packageName", "ru.example.other");
		}));
		assertEquals(3, feed.listings.size());
		assertNull(feed.listings.get(1).video);
		assertEquals(feed.listings.get(0).description, feed.listings.get(0).summary);
		assertEquals("ж".repeat(179) + "…", feed.listings.get(2).summary);
		assertNull(feed.update);
		// appOrder maps each package name to its position in the index.
		assertEquals(Map.of("ru.example.maps", 0, "ru.example.notes", 1, "ru.example.radio", 2), feed.appOrder);
		assertEquals(1, feed.directory.size());
		// With the sample unchanged, the radio video resolves against the server's address.
		assertEquals(URI.create(base + "/video/radio.mp4"), feed("/plain.json", sample(index -> {})).listings.get(1).video);
		assertEquals(0, Catalog.loadFeed(URI.create(base + "/plain.json"), false).directory.size());
	}

	@Test public void repositoryUriNormalisesAddressesAndRefusesUnsafeOnes() {
		String https = "Для публичного репозитория требуется HTTPS. HTTP доступен для локального IP.";
		String[][] cases = {
			{"spaceplace.example", "https://spaceplace.example/catalog/index.json"},
			{" https://spaceplace.example:443/repo/ ", "https://spaceplace.example/repo/catalog/index.json"},
			{"http://192.168.1.5:8080", "http://192.168.1.5:8080/catalog/index.json"},
			{"http://172.31.0.1/a/b/../index.json", "http://172.31.0.1/a/index.json"},
			{"https://spaceplace.example/index.json?v=2", "https://spaceplace.example/index.json?v=2"},
			{"https://spaceplace.example/?v=2", "Укажите URL индекса или адрес репозитория без параметров"},
			{"http://example.org", https},
			{"http://172.32.0.1", https},
			{"http://127.0.0.1:0", "Порт репозитория должен быть от 1 до 65535"},
			{"https://user@spaceplace.example", "Некорректный URL"},
			{"https://spaceplace.example:65536", "Некорректный URL"},
		};
		for (String[] value : cases) {
			String[] result = {null};
			String error = error(() -> result[0] = Catalog.repositoryUri(value[0]).toString());
			// value[0] is the assertion message, so a failure names its input.
			assertEquals(value[0], value[1], result[0] != null ? result[0] : error);
		}
	}

	/**
	 * A redirect on the same server keeps HTTP, and relative assets resolve against the final
	 * location, here /current/. The following must fail: a redirect to another port, a path that
	 * redirects to itself, an icon on another port, and an HTTP icon in a listing whose index is
	 * HTTPS.
	 */
	@Test public void assetsAndRedirectsKeepHttpOnTheSameLocalServer() throws Exception {
		ROUTES.put("/moved/index.json", "→ /current/index.json");
		ROUTES.put("/current/index.json", sample(index -> {}).toString());
		Catalog.Feed moved = Catalog.loadFeed(URI.create(base + "/moved/index.json"), false);
		assertEquals(URI.create(base + "/current/img/notes-icon.png"), moved.listings.get(0).icon);
		ROUTES.put("/away.json", "→ http://127.0.0.1:1/index.json");
		ROUTES.put("/loop.json", "→ /loop.json");
		String sameServer = "HTTP-файл должен находиться на том же локальном сервере";
		assertEquals(sameServer, error(() -> Catalog.loadFeed(URI.create(base + "/away.json"), false)));
		assertEquals("Слишком много перенаправлений", error(() -> Catalog.loadFeed(URI.create(base + "/loop.json"), false)));
		assertEquals(sameServer, error(() -> feed("/other-port.json", sample(index -> app(index, 0).put("icon", "http://127.0.0.1:1/icon.png")))));
		assertEquals(sameServer, error(() -> new Catalog.Listing(app(sample(index -> app(index, 0)
			.put("icon", "http://127.0.0.1/icon.png")), 0), "Пример", URI.create("https://spaceplace.example/catalog/index.json"))));
	}

	/**
	 * A 10-byte stream passes with a limit of exactly 10 and fails with a limit of 9.
	 */
	@Test public void readAcceptsExactlyTheLimit() throws Exception {
		assertEquals(10, Catalog.read(new ByteArrayInputStream(new byte[10]), 10).length);
		assertEquals("Файл слишком большой", error(() -> Catalog.read(new ByteArrayInputStream(new byte[10]), 9)));
	}

	/**
	 * The second source is the extra index with "../../catalog/" stripped and its radio renamed
	 * "Радио 2". The merge keeps the first name seen, "Радио", and holds releases of version code
	 * 3 from both sources. Radio comes first because the order map gives it 0. "Заметки" sorts
	 * before "Карты" by name, and release keys run newest first, 2 then 1.
	 */
	@Test public void mergeKeepsTheFirstListingAddsTheOtherSourcesReleasesAndSortsByAppOrderThenName() throws Exception {
		ROUTES.put("/sample.json", sample(index -> {}).toString());
		List<Catalog.Listing> listings = new ArrayList<>(Catalog.load(URI.create(base + "/sample.json")));
		ROUTES.put("/extra.json", Files.readString(Paths.get("stubs/www/extra/catalog/index.json"))
			.replace("../../catalog/", "").replace("\"Радио\"", "\"Радио 2\""));
		listings.addAll(Catalog.load(URI.create(base + "/extra.json")));
		List<Catalog.App> apps = Catalog.merge(listings, Map.of("ru.example.radio", 0));
		assertEquals("Радио", apps.get(0).listing.name);
		assertEquals(2, apps.get(0).releases.get(3L).size());
		assertEquals("Заметки", apps.get(1).listing.name);
		assertEquals(List.of(2L, 1L), new ArrayList<>(apps.get(1).releases.keySet()));
		assertEquals("Карты", apps.get(2).listing.name);
	}
}
