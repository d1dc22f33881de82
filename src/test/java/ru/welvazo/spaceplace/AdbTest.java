/*
 * Exercises the app's ADB check, its ADB port setting and its permission grants through
 * MainActivity's visible texts, using the Device helpers to tap, type and wait. Before each test a
 * stub ADB daemon is created and its port is stored under "adbPort", and platform permissions are
 * defined; after each test the daemon is closed. The sample catalog is served once for the whole
 * class, and the activities each test launched are ended after it, so their late work cannot reach
 * the next test. Tests set the daemon's allowNewKeys flag to control whether a key it has not seen
 * is accepted.
 */
package ru.welvazo.spaceplace;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AdbDaemon;
import stubs.PlatformPermissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.welvazo.spaceplace.Device.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdbTest {
	@ClassRule public static final ExternalResource SAMPLE_CATALOG = sampleCatalog();
	@Rule public final ExternalResource endActivities = endActivities();

	private AdbDaemon adb;

	@Before public void startDaemon() throws Exception {
		adb = new AdbDaemon(RuntimeEnvironment.getApplication());
		PlatformPermissions.define(RuntimeEnvironment.getApplication());
		// The port has to be stored before any test launches its activity. commit, unlike apply,
		// finishes the write before it returns.
		settings().edit().putInt("adbPort", adb.port()).commit();
	}

	@After public void stopDaemon() throws Exception {
		adb.close();
	}

	/**
	 * Calling launch with "" stores an empty primary address. The path then goes from the catalog
	 * to the settings, then to the ADB check, and starts a connection.
	 */
	private static MainActivity checkAdb() throws Exception {
		MainActivity activity = launch("");
		tap(activity, "Настройки");
		tap(activity, "Проверить ADB");
		tap(activity, "Подключиться");
		return activity;
	}

	/**
	 * The first check runs with the daemon's allowNewKeys as the daemon was created. The second
	 * check turns new keys off, so reaching the same working text again depends on the key that
	 * the first check used.
	 */
	@Test public void checkAdbHasANewKeyApprovedThenSignsWithTheKnownKey() throws Exception {
		MainActivity activity = checkAdb();
		waitFor(activity, "Подключение работает · SDK 35");
		tap(activity, "Готово");
		adb.allowNewKeys = false;
		tap(activity, "Проверить ADB");
		tap(activity, "Подключиться");
		waitFor(activity, "Подключение работает · SDK 35");
	}

	@Test public void aRefusedKeyEndsInTheAppsError() throws Exception {
		// Keys are refused from the start, so the check has to end in the app's own refusal
		// message and not in a working connection.
		adb.allowNewKeys = false;
		waitFor(checkAdb(), "ADB отклонил ключ SpacePlace");
	}

	/**
	 * 70000 is above 65535, so saving it keeps the range error on screen. 5037 is in range and
	 * then shows as the stored port. type sets every EditText in the latest dialog, so the second
	 * value replaces the first.
	 */
	@Test public void adbPortTakesOnlyOneTo65535() throws Exception {
		MainActivity activity = launch("");
		tap(activity, "Настройки");
		tap(activity, "Порт ADB");
		type("70000");
		tap(activity, "Сохранить");
		assertTrue(shows(activity, "Порт должен быть от 1 до 65535"));
		type("5037");
		tap(activity, "Сохранить");
		assertTrue(shows(activity, "Порт ADB · 5037"));
	}

	/**
	 * Package installs are allowed before the flow starts, so it goes straight to the installer,
	 * which Device.install plays. The first grant reports one runtime permission and one special
	 * access.
	 */
	@Test public void anInstallGrantsTheRuntimeAndTheSpecialPermissionAndGrantCanBeRepeated() throws Exception {
		shadowOf(packageManager()).setCanRequestPackageInstalls(true);
		MainActivity activity = launch(SAMPLE);
		tap(activity, "Карты");
		tap(activity, "Скачать");
		tap(activity, "Установить");
		install(activity, installerRequest(activity));
		waitFor(activity, "Установлено · новых runtime-разрешений: 1, специальных доступов: 1");
		// Masking requestedPermissionsFlags[0] with REQUESTED_PERMISSION_GRANTED makes the check
		// pass only when the granted bit is set for the first requested permission, whatever other
		// bits it carries.
		assertEquals(PackageInfo.REQUESTED_PERMISSION_GRANTED, PackageInfo.REQUESTED_PERMISSION_GRANTED
			& Installer.installed(packageManager(), "ru.example.maps", PackageManager.GET_PERMISSIONS)
				.requestedPermissionsFlags[0]);
		// tap looks in an open dialog first, so if the first tap opened a dialog, the second tap
		// hits the dialog's view with the same text. Repeating the grant reports 0 new runtime
		// permissions, because the first one is already granted.
		tap(activity, "Выдать права");
		tap(activity, "Выдать права");
		waitFor(activity, "новых runtime-разрешений: 0, специальных доступов: 1");
	}

	/**
	 * A package is installed straight into the shadow package manager, asking for a location
	 * permission and an overlay permission. The test expects the location permission to be listed
	 * as refused by Android.
	 */
	@Test public void aGrantThatAndroidIgnoresIsListedAsRefused() throws Exception {
		PackageInfo legacy = new PackageInfo();
		legacy.packageName = "ru.example.maps";
		legacy.versionName = "3.2";
		legacy.setLongVersionCode(5);
		legacy.lastUpdateTime = 1000;
		legacy.requestedPermissions = new String[] {"android.permission.ACCESS_FINE_LOCATION",
			"android.permission.SYSTEM_ALERT_WINDOW"};
		legacy.applicationInfo = new ApplicationInfo();
		legacy.applicationInfo.packageName = legacy.packageName;
		// Target SDK 22 is below API 23, where Android's runtime permission model begins.
		legacy.applicationInfo.targetSdkVersion = 22;
		shadowOf(packageManager()).installPackage(legacy);
		// The stored value "1000:5" repeats the package's lastUpdateTime of 1000 and its long
		// version code of 5.
		settings().edit().putString("manualGrant:ru.example.maps", "1000:5").commit();
		MainActivity activity = launch(SAMPLE);
		tap(activity, "Карты");
		tap(activity, "Выдать права");
		tap(activity, "Выдать права");
		waitFor(activity, "новых runtime-разрешений: 0, специальных доступов: 1\n"
			+ "Android отклонил: android.permission.ACCESS_FINE_LOCATION");
	}
}
