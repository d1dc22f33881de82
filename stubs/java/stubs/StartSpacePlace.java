package stubs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.welvazo.spaceplace.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the host's part (the sample catalog of stubs/www served on 127.0.0.1:8731, the
 * ADB daemon stand-in, both set in the app's settings, Android's permissions), launches MainActivity under Robolectric,
 * waits for the catalog and prints the screen's texts from top to bottom.
 */
@RunWith(RobolectricTestRunner.class)
public final class StartSpacePlace {
	@Test public void start() throws Exception {
		try (CatalogServer catalog = new CatalogServer(Paths.get("stubs/www"), 8731);
			AdbDaemon adb = new AdbDaemon(RuntimeEnvironment.getApplication())) {
			PlatformPermissions.define(RuntimeEnvironment.getApplication());
			RuntimeEnvironment.getApplication().getSharedPreferences("spaceplace", 0).edit()
				.putString("primary", catalog.url() + "/catalog/index.json")
				.putInt("adbPort", adb.port()).commit();
			Activity activity = Robolectric.setupActivity(MainActivity.class);
			waitFor(activity, "Каталог приложений");
			for (String text : texts(activity)) System.out.println(text);
		}
	}

	/**
	 * Runs the main looper until a text on the screen holds the given one and none is
	 * "Загрузка каталогов…".
	 */
	public static void waitFor(Activity activity, String shown) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			List<String> texts = texts(activity);
			if (texts.stream().anyMatch(text -> text.contains(shown)) && !texts.contains("Загрузка каталогов…"))
				return;
		}
		throw new AssertionError("Not shown: " + shown + " in " + texts(activity));
	}

	/** The visible texts of the activity and of the dialog over it, top to bottom. */
	public static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), texts);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
	}
}
