package ru.welvazo.spaceplace;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Paths;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.CatalogServer;
import stubs.StartSpacePlace;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Drives MainActivity by its visible texts, as a user does. */
final class Device {
	/** The sample catalog's primary index; its directory names this port. */
	static final String SAMPLE = "http://127.0.0.1:8731/catalog/index.json";

	static CatalogServer serveSample() throws Exception {
		return new CatalogServer(Paths.get("stubs/www"), 8731);
	}

	static SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("spaceplace", 0);
	}

	/** Launches the app on the given primary server and waits for its catalog. */
	static MainActivity launch(String primary) throws Exception {
		settings().edit().putString("primary", primary).commit();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		StartSpacePlace.waitFor(activity, "Каталог приложений");
		return activity;
	}

	static void waitFor(Activity activity, String text) throws InterruptedException {
		StartSpacePlace.waitFor(activity, text);
	}

	static boolean shows(Activity activity, String text) {
		return StartSpacePlace.texts(activity).stream().anyMatch(shown -> shown.contains(text));
	}

	/**
	 * Taps the view that shows the text, or else one that begins with it (or the nearest clickable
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
		while (!view.hasOnClickListeners()) view = (View) view.getParent();
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static TextView find(View view, String text) {
		return find(view, text, false);
	}

	static TextView find(View view, String text, boolean exact) {
		if (view.getVisibility() != View.VISIBLE) return null;
		String shown = view instanceof TextView ? ((TextView) view).getText().toString() : null;
		if (shown != null && (exact ? shown.equals(text) : shown.startsWith(text))) return (TextView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = find(((ViewGroup) view).getChildAt(i), text, exact);
				if (found != null) return found;
			}
		return null;
	}
}
