package ru.welvazo.spaceplace;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.CatalogServer;
import stubs.StartSpacePlace;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Drives MainActivity by its visible texts, as a user does. */
final class Device {
	/** The sample catalog's primary index; its directory names this port. */
	static final String SAMPLE = "http://127.0.0.1:8731/catalog/index.json";

	/** Serves the sample catalog while a test class runs. */
	static ExternalResource sampleCatalog() {
		return new ExternalResource() {
			private CatalogServer server;

			@Override protected void before() throws Exception {
				server = new CatalogServer(Paths.get("stubs/www"), 8731);
			}

			@Override protected void after() {
				server.close();
			}
		};
	}

	static SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("spaceplace", 0);
	}

	private static final List<ActivityController<MainActivity>> LAUNCHED = new ArrayList<>();
	static ActivityController<MainActivity> controller;

	/** Ends the activities that a test launched, so that their late work does nothing in the next test. */
	static ExternalResource endActivities() {
		return new ExternalResource() {
			@Override protected void after() {
				for (ActivityController<MainActivity> launched : LAUNCHED) launched.pause().stop().destroy();
				LAUNCHED.clear();
			}
		};
	}

	/** Launches the app on the given primary server (null: first run) and waits for its catalog. */
	static MainActivity launch(String primary) throws Exception {
		if (primary != null) settings().edit().putString("primary", primary).commit();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		LAUNCHED.add(controller);
		StartSpacePlace.waitFor(controller.get(), "Каталог приложений");
		return controller.get();
	}

	static PackageManager packageManager() {
		return RuntimeEnvironment.getApplication().getPackageManager();
	}

	/** Waits for the app to hand an APK to Android's package installer, and returns that request. */
	static Intent installerRequest(Activity activity) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
			if (started != null && Intent.ACTION_INSTALL_PACKAGE.equals(started.intent.getAction()))
				return started.intent;
		}
		throw new AssertionError("No installer: " + StartSpacePlace.texts(activity));
	}

	/** Plays Android's package installer: reads the APK through its content URI and installs it. */
	static void install(Activity activity, Intent request) throws Exception {
		File copy = File.createTempFile("installed", ".apk");
		try (InputStream apk = activity.getContentResolver().openInputStream(request.getData())) {
			Files.copy(apk, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		installApk(copy);
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static PackageInfo installApk(File apk) {
		PackageInfo info = packageManager().getPackageArchiveInfo(apk.getPath(),
			PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES | PackageManager.GET_PERMISSIONS);
		info.lastUpdateTime = System.nanoTime();
		shadowOf(packageManager()).installPackage(info);
		return info;
	}

	static void waitFor(Activity activity, String text) throws InterruptedException {
		StartSpacePlace.waitFor(activity, text);
	}

	static boolean shows(Activity activity, String text) {
		return StartSpacePlace.texts(activity).stream().anyMatch(shown -> shown.contains(text));
	}

	/**
	 * Taps the view that shows the text, or else one that holds it (or the nearest clickable
	 * one around it); an open dialog first.
	 */
	static void tap(Activity activity, String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		View view = null;
		for (boolean exact : new boolean[] {true, false}) {
			if (view == null && dialog != null && dialog.isShowing())
				view = find(dialog.getWindow().getDecorView(), text, exact);
			if (view == null) view = find(activity.getWindow().getDecorView(), text, exact);
		}
		assertNotNull("No " + text + " in " + StartSpacePlace.texts(activity), view);
		while (!view.isClickable()) view = (View) view.getParent();
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The view that the content description names, on the screen or in the open dialog. */
	static View described(Activity activity, String description) {
		ArrayList<View> found = new ArrayList<>();
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			dialog.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		activity.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		return found.isEmpty() ? null : found.get(0);
	}

	/** Types into the field of the open dialog. */
	static void type(String text) {
		ArrayList<View> fields = new ArrayList<>();
		ShadowDialog.getLatestDialog().getWindow().getDecorView().addFocusables(fields, View.FOCUS_FORWARD);
		for (View field : fields)
			if (field instanceof EditText) ((EditText) field).setText(text);
	}

	static TextView find(View view, String text) {
		return find(view, text, false);
	}

	static TextView find(View view, String text, boolean exact) {
		if (view.getVisibility() != View.VISIBLE) return null;
		String shown = view instanceof TextView ? ((TextView) view).getText().toString() : null;
		if (shown != null && (exact ? shown.equals(text) : shown.contains(text))) return (TextView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = find(((ViewGroup) view).getChildAt(i), text, exact);
				if (found != null) return found;
			}
		return null;
	}
}
