/*
 * Walks installs end to end against the sample catalog: choosing a repository, the unknown-apps
 * setting, Android's installer as played by Device.install, a wrong checksum, an update,
 * self-update prompts, and an install still pending when the activity is recreated. Installed
 * packages are read back from Robolectric's shadow package manager by Installer.installed. Most
 * flows also check that no APK is left in the cache's "installer" folder.
 */
package ru.welvazo.spaceplace;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.CatalogServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.welvazo.spaceplace.Device.*;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {
	@ClassRule public static final ExternalResource SAMPLE_CATALOG = sampleCatalog();
	@Rule public final ExternalResource endActivities = endActivities();

	private static String installedVersion(String packageName) {
		return Installer.installed(packageManager(), packageName, 0).versionName;
	}

	/**
	 * listFiles returns null when the folder does not exist, and that case counts as no files.
	 */
	private static File[] installerFiles(Activity activity) {
		File[] files = new File(activity.getCacheDir(), "installer").listFiles();
		return files == null ? new File[0] : files;
	}

	@Test public void installGoesThroughTheSourceChooserTheUnknownAppsSettingAndTheInstaller() throws Exception {
		settings().edit().putBoolean("autoGrant", false).commit();
		// Installs are not allowed at first, so the app must open the unknown-apps setting.
		// Allowing installs and returning RESULT_OK then lets the flow reach the installer.
		shadowOf(packageManager()).setCanRequestPackageInstalls(false);
		MainActivity activity = launch(SAMPLE);
		tap(activity, "Радио");
		tap(activity, "Скачать");
		assertTrue(shows(activity, "Выберите репозиторий"));
		tap(activity, "Дополнительный · 127.0.0.1:8731");
		tap(activity, "Установить");
		tap(activity, "Открыть настройки");
		Intent unknownApps = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, unknownApps.getAction());
		shadowOf(packageManager()).setCanRequestPackageInstalls(true);
		shadowOf(activity).receiveResult(unknownApps, Activity.RESULT_OK, null);
		Intent request = installerRequest(activity);
		// The installer gets the APK through the app's own content authority.
		assertEquals("ru.welvazo.spaceplace.apk", request.getData().getAuthority());
		install(activity, request);
		waitFor(activity, "Установлено");
		assertEquals("2.0", installedVersion("ru.example.radio"));
		assertEquals(0, installerFiles(activity).length);
	}

	@Test public void aWrongSha256StopsTheInstallBeforeTheInstaller() throws Exception {
		// Builds a private copy of the catalog in which the maps entry's recorded sha256 is
		// replaced by 64 zeros while the APK stays unchanged. The download's check must then fail
		// before any installer request is made.
		Path www = Files.createTempDirectory("www");
		for (String name : new String[] {"catalog/apk", "catalog/img"})
			Files.createDirectories(www.resolve(name));
		Files.copy(Paths.get("stubs/www/catalog/apk/maps.apk"), www.resolve("catalog/apk/maps.apk"));
		shadowOf(packageManager()).setCanRequestPackageInstalls(true);
		Files.writeString(www.resolve("catalog/index.json"), Files.readString(Paths.get("stubs/www/catalog/index.json"))
			.replace("9d60b73823c6c40b659ecd09c2d409a885932567dea65eb91439bbc9afad2895", "0".repeat(64)));
		// try-with-resources closes the extra server even when an assertion fails.
		try (CatalogServer wrong = new CatalogServer(www, 0)) {
			MainActivity activity = launch(wrong.url() + "/catalog/index.json");
			tap(activity, "Карты");
			tap(activity, "Скачать");
			tap(activity, "Установить");
			waitFor(activity, "Ошибка загрузки или проверки · Размер или SHA-256 APK не совпадает с каталогом");
			assertNull(shadowOf(activity).getNextStartedActivityForResult());
			assertEquals(0, installerFiles(activity).length);
		}
	}

	@Test public void updateReplacesTheInstalledVersion() throws Exception {
		settings().edit().putBoolean("autoGrant", false).commit();
		// Notes 1.0 is installed before launch, so the catalog offers an update to 1.1. The second
		// tap hits a view in an open dialog first, if there is one.
		installApk(new File("stubs/www/catalog/apk/notes-1.apk"));
		shadowOf(packageManager()).setCanRequestPackageInstalls(true);
		MainActivity activity = launch(SAMPLE);
		assertTrue(shows(activity, "Установлено 1.0"));
		tap(activity, "Обновить");
		tap(activity, "Обновить");
		install(activity, installerRequest(activity));
		waitFor(activity, "Установлена версия 1.1");
		assertEquals("1.1", installedVersion("ru.example.notes"));
		// Once 1.1 is installed, no update prompt for the app remains.
		assertFalse(shows(activity, "Обновить «"));
	}

	/**
	 * The first check fails because the signing of the server's version differs from the installed
	 * app's. Copying the signing info of spaceplace-2.apk into the installed package makes them
	 * match. The next launch then shows a prompt, which is postponed. The launch after that must
	 * not show it, and the settings check then offers 1.1 and installs it.
	 */
	@Test public void selfUpdatePromptsCanBePostponedAndInstallsFromTheSettings() throws Exception {
		PackageManager packageManager = packageManager();
		PackageInfo signed = packageManager.getPackageArchiveInfo(
			new File("stubs/www/catalog/apk/spaceplace-2.apk").getPath(), Installer.signingFlag());
		MainActivity activity = launch(SAMPLE);
		tap(activity, "Настройки");
		tap(activity, "Проверить обновления");
		waitFor(activity, "Подпись версии на сервере отличается от установленного SpacePlace.");
		// getInternalMutablePackageInfo edits the package info that the shadow package manager
		// returns.
		shadowOf(packageManager).getInternalMutablePackageInfo("ru.welvazo.spaceplace").signingInfo = signed.signingInfo;
		shadowOf(packageManager).setCanRequestPackageInstalls(true);
		activity = launch(SAMPLE);
		waitFor(activity, "Каталог загружается быстрее.");
		tap(activity, "Отложить");
		activity = launch(SAMPLE);
		assertFalse(shows(activity, "Каталог загружается быстрее."));
		tap(activity, "Настройки");
		tap(activity, "Проверить обновления");
		waitFor(activity, "SpacePlace 1.1");
		tap(activity, "Обновить");
		install(activity, installerRequest(activity));
		waitFor(activity, "SpacePlace обновлён");
		assertEquals("1.1", installedVersion("ru.welvazo.spaceplace"));
	}

	@Test public void aPendingInstallSurvivesRecreationWithoutASecondInstaller() throws Exception {
		settings().edit().putBoolean("autoGrant", false).commit();
		shadowOf(packageManager()).setCanRequestPackageInstalls(true);
		MainActivity activity = launch(SAMPLE);
		// An old APK is put in the installer folder while an install is pending.
		File stale = new File(activity.getCacheDir(), "installer/00000000-0000-0000-0000-000000000000.apk");
		tap(activity, "Заметки");
		tap(activity, "Скачать");
		tap(activity, "Установить");
		Intent request = installerRequest(activity);
		Files.write(stale.toPath(), new byte[] {1});
		// 2 * 86_400_000 ms is two days, so the file is dated two days back.
		stale.setLastModified(System.currentTimeMillis() - 2 * 86_400_000L);
		// Recreating the activity must not start a second installer request or remove the old
		// file. The original request is then completed against the new activity, and the next
		// fresh launch removes the old file.
		controller.recreate();
		activity = controller.get();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertTrue(stale.exists());
		install(activity, request);
		waitFor(activity, "Установлено");
		assertEquals("1.1", installedVersion("ru.example.notes"));
		launch(SAMPLE);
		assertFalse(stale.exists());
	}
}
