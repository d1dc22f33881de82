/*
 * Runs a catalog browser and installer for Android apps. It gathers app listings from an optional
 * primary server, from the sources that server lists, and from repositories the user adds by hand.
 * It downloads a chosen APK, hands it to the system installer, checks the outcome itself, and can
 * then grant permissions through a local ADB connection; it also offers updates of itself that the
 * primary server advertises. Screen state lives in fields, chiefly settingsOpen and current, and
 * every change rebuilds the whole view tree through render(). Long work runs on the single-thread
 * executor work, which fans catalog loads out to fetchers, while images load on their own pool.
 * Results come back through runOnUiThread, which checks isDestroyed, and the loading and
 * installing flags keep a refresh and a package operation from overlapping.
 */
package ru.welvazo.spaceplace;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.LruCache;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

public final class MainActivity extends Activity {
	/**
	 * Primary catalog on first start, and the fallback when a stored primary address fails to
	 * parse in readSettings.
	 */
	private static final String DEFAULT = "https://spaceplace.example/catalog/index.json";
	/**
	 * Request codes let onActivityResult tell the return from the install-permission settings
	 * screen apart from the return from the system installer.
	 */
	private static final int REQUEST_SOURCE_ACCESS = 21;
	private static final int REQUEST_APK_INSTALL = 22;
	/**
	 * One day in milliseconds (24 * 60 * 60 * 1000); choosing to postpone stores now plus this
	 * value, and maybePromptUpdate stays silent until that moment has passed.
	 */
	private static final long UPDATE_SNOOZE_MS = 86_400_000;

	/**
	 * Two fixed colour sets in ARGB; render picks one from the lightTheme setting each time it
	 * runs, and every builder helper reads colours from the chosen set.
	 */
	private enum Palette {
		DARK(0xFF0E1420, 0xFF192234, 0xFF28364B, 0xFFEEF2F8, 0xFFB7C5D8, 0xFFD9FF74, 0x33FFFFFF),
		LIGHT(0xFFEFF3F7, 0xFFFFFFFF, 0xFFDDE6EE, 0xFF172335, 0xFF4B5C70, 0xFF356015, 0x241D3F32);

		final int background;
		final int panel;
		final int control;
		final int text;
		final int muted;
		final int accent;
		final int ripple;

		Palette(int background, int panel, int control, int text, int muted, int accent, int ripple) {
			this.background = background;
			this.panel = panel;
			this.control = control;
			this.text = text;
			this.muted = muted;
			this.accent = accent;
			this.ripple = ripple;
		}
	}

	/**
	 * Runs one job at a time in submission order: catalog refresh, APK download, permission
	 * grants, update check and ADB check. A refresh job blocks while it waits on its fetcher
	 * futures, so a job queued behind it starts only after it ends.
	 */
	private final ExecutorService work = Executors.newSingleThreadExecutor();
	/**
	 * Loads each secondary catalog in parallel, four at a time, on behalf of the refresh job
	 * running on work.
	 */
	private final ExecutorService fetchers = Executors.newFixedThreadPool(4);
	/**
	 * Decodes images for picture() and is also handed to VideoTile; onDestroy interrupts it with
	 * shutdownNow.
	 */
	private final ExecutorService images = Executors.newFixedThreadPool(3);
	/**
	 * Budget is counted in bytes, because sizeOf returns each bitmap's byte count; 24 MiB is
	 * 25,165,824 bytes, and least recently used bitmaps are evicted once the total passes that.
	 */
	private final LruCache<URI, Bitmap> cachedImages = new LruCache<URI, Bitmap>(24 * 1024 * 1024) {
		@Override protected int sizeOf(URI key, Bitmap value) { return value.getByteCount(); }
	};
	/**
	 * Repositories added by hand, in the order added; readSettings and editRepository keep
	 * duplicates out.
	 */
	private final List<URI> repositories = new ArrayList<>();
	/**
	 * Sources from the primary server's directory that the user unchecked, persisted as a string
	 * set; entries stay here even after the server stops listing them.
	 */
	private final Set<URI> disabledDirectorySources = new LinkedHashSet<>();
	private SharedPreferences settings;
	/**
	 * Null means no primary server; storeSources then writes an empty string, which readSettings
	 * maps back to null.
	 */
	private URI primary;
	/**
	 * Source address to display name, as listed by the primary feed; it is replaced on each
	 * finished refresh and emptied by setPrimary.
	 */
	private Map<URI, String> directory = Collections.emptyMap();
	private List<Catalog.App> apps = Collections.emptyList();
	/**
	 * Self-update offered by the primary server; it is read by maybePromptUpdate and cleared
	 * whenever the primary changes.
	 */
	private Catalog.SelfUpdate advertisedUpdate;
	/**
	 * App whose detail page is shown; null shows the catalog grid. confirmInstall depends on it
	 * being set.
	 */
	private Catalog.App current;
	/**
	 * Key of the update prompt already shown by this activity instance, so the prompt appears once
	 * even if the user neither postpones nor installs.
	 */
	private String promptedUpdate = "";
	/**
	 * loading covers a catalog refresh and installing covers any package operation; most actions
	 * refuse to start while either is set.
	 */
	private boolean loading, installing, checkingUpdate, refreshAfterInstall, foreground;
	private boolean settingsOpen;
	/**
	 * Describes a downloaded APK that is waiting for or returning from the system installer; it is
	 * saved with the instance state so a recreated activity can still check the result.
	 */
	private Bundle pendingInstallation;
	private Palette palette;
	private Context uiContext;
	private LinearLayout root, content;
	private TextView message;
	private Dialog activeDialog;
	private VideoTile videoTile;
	/**
	 * Install step waiting for the user to allow app installs in system settings; non-null blocks
	 * a second request and suppresses update prompts.
	 */
	private Runnable installAfterSourceAccess;
	/**
	 * Phrase on the donation panel; selectDonationPhrase replaces it each time settings open.
	 */
	private String donationPhrase = "Угостить автора\nвкусным пончиком";
	private String catalogMessage = "", installMessage = "";

	/**
	 * A restored pending installation means an install result is still due, so the catalog load is
	 * deferred (refreshAfterInstall) until finishPackageOperation runs. cleanInstallerCache must
	 * run after pendingInstallation is restored, because it skips cleaning while an APK is
	 * pending.
	 */
	@Override public void onCreate(Bundle state) {
		super.onCreate(state);
		settings = getSharedPreferences("spaceplace", MODE_PRIVATE);
		if (state != null) pendingInstallation = state.getBundle("pendingInstallation");
		installing = pendingInstallation != null;
		refreshAfterInstall = installing;
		readSettings();
		cleanInstallerCache();
		render();
		if (!installing) refresh();
	}

	/**
	 * The stored bundle includes its launched flag, so a recreated activity does not open the
	 * installer a second time.
	 */
	@Override protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putBundle("pendingInstallation", pendingInstallation);
	}

	/**
	 * Launching the installer here covers a download that finished while the activity was in the
	 * background; launchNativeInstaller does nothing if there is nothing pending or it has already
	 * launched.
	 */
	@Override protected void onResume() {
		super.onResume();
		foreground = true;
		launchNativeInstaller();
		maybePromptUpdate();
	}

	/**
	 * Cleared before the pause completes so background callbacks show dialogs or launch the
	 * installer only while the activity is visible.
	 */
	@Override protected void onPause() {
		foreground = false;
		if (videoTile != null) videoTile.pausePlayback();
		super.onPause();
	}

	/**
	 * Entries that fail to parse are skipped one by one, so a single bad stored address does not
	 * drop the others.
	 */
	private void readSettings() {
		for (String source : settings.getStringSet("disabledDirectorySources", Collections.emptySet())) {
			try { disabledDirectorySources.add(Catalog.repositoryUri(source)); } catch (Exception ignored) {}
		}
		try {
			JSONArray existing = new JSONArray(settings.getString("repositories", "[]"));
			for (int i = 0; i < existing.length(); i++) {
				try {
					URI repository = Catalog.repositoryUri(existing.getString(i));
					if (!repositories.contains(repository)) repositories.add(repository);
				} catch (Exception ignored) {}
			}
		} catch (JSONException ignored) {}
		// Compared by URI equality against the parsed manual entries.
		URI defaultCatalog = URI.create(DEFAULT);
		String configuredPrimary = settings.getString("primary", null);
		if (configuredPrimary == null) {
			// Runs only when no primary was ever stored. If a repositories list exists, the
			// default is removed from it; it becomes the primary only if it was in that list,
			// otherwise primary is null. With no stored list at all the default becomes primary.
			// storeSources then writes the primary key, so this branch runs once.
			primary = settings.contains("repositories") && !repositories.remove(defaultCatalog) ? null : defaultCatalog;
			storeSources();
		} else if (!configuredPrimary.isEmpty()) {
			try { primary = Catalog.repositoryUri(configuredPrimary); }
			catch (Exception e) { primary = defaultCatalog; }
		}
	}

	/**
	 * Screen size feeds the column count, tile sizes and dialog widths, so the view tree is
	 * rebuilt from the new configuration.
	 */
	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		render();
	}

	/**
	 * Re-renders on return so installed versions and update buttons reflect packages changed while
	 * the activity was stopped.
	 */
	@Override protected void onRestart() {
		super.onRestart();
		if (!installing && !settingsOpen && !apps.isEmpty()) render();
	}

	/**
	 * Back from the detail page or the settings goes to the catalog; only from the catalog does it
	 * leave the activity.
	 */
	@Override public void onBackPressed() {
		if (settingsOpen || current != null) {
			settingsOpen = false;
			current = null;
			render();
		} else super.onBackPressed();
	}

	/**
	 * Tasks still queued on fetchers never ran, and their futures are cancelled so a waiting
	 * refresh job gets a CancellationException and returns. shutdown on work lets the running job
	 * finish; its UI callbacks check isDestroyed.
	 */
	@Override protected void onDestroy() {
		if (activeDialog != null) activeDialog.dismiss();
		images.shutdownNow();
		for (Runnable task : fetchers.shutdownNow())
			if (task instanceof Future) ((Future<?>)task).cancel(false);
		work.shutdown();
		super.onDestroy();
	}

	/**
	 * The source lists are copied on the UI thread, so the background job never touches the live
	 * collections, and the copies are compared again when the results arrive.
	 */
	private void refresh() {
		if (installing) return;
		// A refresh is already running; the callback of that run reloads if the sources changed in
		// the meantime.
		if (loading) { render(); return; }
		loading = true;
		catalogMessage = "Загрузка каталогов…";
		render();
		URI server = primary;
		List<URI> additional = new ArrayList<>(repositories);
		Set<URI> disabled = new LinkedHashSet<>(disabledDirectorySources);
		work.execute(() -> {
			List<Catalog.Listing> listings = new ArrayList<>();
			List<String> warnings = new ArrayList<>();
			Map<URI, String> sourceDirectory = new LinkedHashMap<>();
			Set<URI> uniqueSources = new LinkedHashSet<>();
			Catalog.SelfUpdate loadedUpdate = null;
			Map<String, Integer> appOrder = Collections.emptyMap();
			// The feed may report an index address different from the server address; both are
			// removed from the secondary sources below so the primary catalog is not loaded twice.
			URI index = server;
			if (server != null) {
				try {
					Catalog.Feed feed = Catalog.loadFeed(server, true);
					listings.addAll(feed.listings);
					sourceDirectory.putAll(feed.directory);
					uniqueSources.addAll(feed.directory.keySet());
					index = feed.index;
					loadedUpdate = feed.update;
					appOrder = feed.appOrder;
					// Counted addresses the feed rejected are reported as one warning rather than
					// failing the whole refresh.
					if (feed.invalidSources > 0)
						warnings.add("Пропущено адресов основного сервера: " + feed.invalidSources);
				} catch (Exception e) {
					warnings.add("Основной сервер · " + server.getHost() + " · " + reason(e));
				}
			}
			// Disabled directory entries are removed before manual entries are added, so a source
			// disabled in the directory but also added by hand still loads.
			uniqueSources.removeAll(disabled);
			uniqueSources.addAll(additional);
			uniqueSources.remove(server);
			uniqueSources.remove(index);
			Map<URI, Future<List<Catalog.Listing>>> tasks = new LinkedHashMap<>();
			// Iteration order is directory sources first, then manual ones, so merged listings
			// keep primary, then directory, then manual order.
			for (URI catalog : uniqueSources) {
				// Stops without a UI callback once onDestroy has shut the pool down.
				if (fetchers.isShutdown()) return;
				try { tasks.put(catalog, fetchers.submit(() -> Catalog.load(catalog))); }
				catch (RejectedExecutionException e) { return; }
			}
			for (Map.Entry<URI, Future<List<Catalog.Listing>>> task : tasks.entrySet()) {
				// Futures are awaited in submission order; one failing source only adds a warning
				// with its host.
				try { listings.addAll(task.getValue().get()); }
				catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
				catch (CancellationException e) { return; }
				catch (ExecutionException e) { warnings.add(task.getKey().getHost() + " · " + reason(e.getCause())); }
			}
			// Combines all listings into apps, using the order the primary feed supplied.
			List<Catalog.App> loaded = Catalog.merge(listings, appOrder);
			Catalog.SelfUpdate update = loadedUpdate;
			runOnUiThread(() -> {
				if (isDestroyed()) return;
				// Cleared before the source check so the recursive refresh below is not stopped by
				// its own loading guard.
				loading = false;
				// Sources changed while loading: load again with the current ones.
				if (!Objects.equals(server, primary) || !additional.equals(repositories)
						|| !disabled.equals(disabledDirectorySources)) {
					refresh();
					return;
				}
				// Only reached when the sources did not change, so the results match the current
				// settings.
				apps = loaded;
				directory = sourceDirectory;
				advertisedUpdate = update;
				// The open detail page is matched again by package name in the new list; if the
				// app is gone, the view falls back to the catalog.
				if (current != null) {
					String packageName = current.listing.packageName;
					current = null;
					for (Catalog.App app : apps)
						if (app.listing.packageName.equals(packageName)) current = app;
				}
				// Warnings take priority, then the no-sources hint, then the empty-catalog hint; a
				// non-empty result clears the message.
				if (!warnings.isEmpty()) catalogMessage = TextUtils.join("\n", warnings);
				else if (server == null && uniqueSources.isEmpty())
					catalogMessage = "Добавьте репозиторий в настройках.";
				else catalogMessage = loaded.isEmpty() ? "В подключённых каталогах пока нет приложений." : "";
				render();
				maybePromptUpdate();
			});
		});
	}

	/**
	 * Rebuilds everything from state. Old views are discarded, so message and videoTile are reset
	 * and only point at views of the new tree.
	 */
	private void render() {
		videoTile = null;
		boolean lightTheme = settings.getBoolean("lightTheme", false);
		palette = lightTheme ? Palette.LIGHT : Palette.DARK;
		uiContext = new ContextThemeWrapper(this, lightTheme ? android.R.style.Theme_Material_Light :
				android.R.style.Theme_Material);
		getWindow().getDecorView().setSystemUiVisibility(lightTheme
				? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0);
		root = column();
		root.setBackgroundColor(palette.background);
		root.setPadding(dp(24), dp(12), dp(24), 0);
		// System bar insets are added to the fixed padding; the bottom has no base padding, only
		// the inset.
		root.setOnApplyWindowInsetsListener((view, insets) -> {
			int side = dp(24);
			view.setPadding(insets.getSystemWindowInsetLeft() + side, dp(12) + insets.getSystemWindowInsetTop(),
					side + insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
			return insets;
		});
		setContentView(root);
		// Asks for insets again because the new root replaced the content view and has not
		// received any yet.
		root.requestApplyInsets();

		// Stays null unless the screen built below has a status line, so showInstallStatus then
		// only updates the field.
		message = null;
		LinearLayout header = row();
		header.setGravity(Gravity.CENTER_VERTICAL);
		root.addView(header);
		if (settingsOpen || current != null) addButton(header, "‹ Каталог", this::onBackPressed);
		TextView title = label("SpacePlace", 29, palette.accent, true);
		title.setPadding(dp(8), 0, dp(16), 0);
		header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		if (!settingsOpen) {
			// Disabled while loading or installing, so a refresh cannot start in the middle of
			// either.
			Button reload = addButton(header, "Обновить каталог", this::refresh);
			reload.setEnabled(!installing && !loading);
			addButton(header, "Настройки", () -> { selectDonationPhrase(); settingsOpen = true; render(); });
		}

		ScrollView scroller = new ScrollView(uiContext);
		scroller.setFillViewport(true);
		root.addView(scroller, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		content = column();
		content.setPadding(0, dp(20), 0, dp(24));
		scroller.addView(content);
		if (settingsOpen) renderSettings();
		else if (current != null) renderDetails();
		else renderCatalog();

		// The detail page shows the install message inside its versions panel, so the bottom line
		// appears only on the catalog and the settings.
		if (!installMessage.isEmpty() && (current == null || settingsOpen)) {
			message = label(installMessage, 16, palette.accent, false);
			root.addView(message);
		}
	}

	/**
	 * Lays cards out in rows of a computed column count, either as preview cards or as compact
	 * icon rows.
	 */
	private void renderCatalog() {
		content.addView(label("Каталог приложений", 26, palette.text, true));
		if (!catalogMessage.isEmpty()) spaced(content, label(catalogMessage, 17, palette.muted, false), 12);
		boolean compact = settings.getBoolean("iconLayout", false);
		// 48 dp is the 24 dp side padding on both sides set in render.
		int screenWidth = getResources().getConfiguration().screenWidthDp - 48;
		// Columns equal usable width divided by card width, clamped to 1..3, or 1..4 in compact
		// mode. For an 800 dp screen: 752 / 320 = 2 preview columns, or 752 / 230 = 3 compact
		// ones.
		int columns = Math.max(1, Math.min(compact ? 4 : 3, screenWidth / (compact ? 230 : 320)));
		LinearLayout rowLayout = null;
		for (int i = 0; i < apps.size(); i++) {
			Catalog.App app = apps.get(i);
			// A new row starts every columns cards.
			if (i % columns == 0) {
				rowLayout = row();
				spaced(content, rowLayout, compact ? 9 : 16);
			}
			LinearLayout card = compact ? row() : column();
			stylePanel(card);
			card.setMinimumHeight(dp(compact ? 82 : 235));
			// The ripple goes into the foreground with a rounded mask, so the touch effect follows
			// the card's corners.
			card.setForeground(new RippleDrawable(ColorStateList.valueOf(palette.ripple), null, shape(palette.panel)));
			card.setFocusable(true);
			card.setOnClickListener(click -> openApp(app));
			LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
			// The last card of a row has no right margin, keeping rows flush at both edges.
			cardParams.rightMargin = i % columns == columns - 1 ? 0 : dp(12);
			rowLayout.addView(card, cardParams);
			LinearLayout text = column();
			if (compact) {
				card.setGravity(Gravity.CENTER_VERTICAL);
				card.addView(picture(app.listing.icon, ""), new LinearLayout.LayoutParams(dp(46), dp(46)));
				LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
				textParams.leftMargin = dp(10);
				card.addView(text, textParams);
			} else {
				ImageView preview = picture(app.listing.preview, "Превью " + app.listing.name);
				preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
				card.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(137)));
				spaced(card, text, 10);
			}
			TextView name = label(app.listing.name, compact ? 17 : 20, palette.text, true);
			name.setMaxLines(compact ? 1 : 2);
			name.setEllipsize(TextUtils.TruncateAt.END);
			text.addView(name);
			TextView summary = label(app.listing.summary, compact ? 13 : 15, palette.muted, false);
			summary.setMaxLines(compact ? 2 : 3);
			summary.setEllipsize(TextUtils.TruncateAt.END);
			spaced(text, summary, 4);
			// Looked up with the signing flag so the returned info includes the signers that the
			// update check compares.
			PackageInfo installed = Installer.installed(getPackageManager(), app.listing.packageName,
					Installer.signingFlag());
			// For an app that is not installed, shows the version of the first release in the
			// first branch, by the maps' iteration order; a listing with no releases would make
			// next() throw.
			Catalog.Release displayed = installed == null ? app.releases.values().iterator().next().values()
							.iterator().next() : null;
			TextView status = label(installed == null ? displayed.version
					: "Установлено " + installedVersion(installed), compact ? 12 : 14, palette.muted, false);
			status.setSingleLine();
			status.setEllipsize(TextUtils.TruncateAt.END);
			spaced(text, status, 3);
			// An empty list means no newer release applies to this installation.
			List<Catalog.Release> updates = Installer.latestUpdate(app, installed, getPackageName());
			if (!updates.isEmpty()) addUpdateButton(text, app, updates);
		}
		// Pads a partial last row with empty weighted views so its cards keep the width of a full
		// row. With 5 apps in 3 columns, 5 % 3 = 2 and one spacer is added.
		if (rowLayout != null && apps.size() % columns != 0) {
			for (int i = apps.size() % columns; i < columns; i++)
				rowLayout.addView(new View(uiContext), new LinearLayout.LayoutParams(0, 1, 1));
		}
	}

	/**
	 * Clears an old install result when opening a page, but keeps it while an install is running
	 * so progress stays visible.
	 */
	private void openApp(Catalog.App app) {
		current = app;
		if (!installing) installMessage = "";
		render();
	}

	/**
	 * Falls back to the numeric version code when the package has no version name.
	 */
	private String installedVersion(PackageInfo installed) {
		return TextUtils.isEmpty(installed.versionName) ? Long.toString(Installer.code(installed))
				: installed.versionName;
	}

	/**
	 * Opens the app's detail page first, because confirmInstall needs current to be that app; the
	 * first source sets the version in the accessibility text.
	 */
	private void addUpdateButton(LinearLayout parent, Catalog.App app, List<Catalog.Release> sources) {
		Button update = addButton(parent, "Обновить", () -> {
			if (current != app) openApp(app);
			chooseSource(sources, true);
		});
		update.setContentDescription("Обновить «" + app.listing.name + "» до версии " + sources.get(0).version);
		update.setEnabled(!installing && !loading);
	}

	private void renderDetails() {
		Catalog.Listing app = current.listing;
		LinearLayout heading = row();
		heading.setGravity(Gravity.CENTER_VERTICAL);
		content.addView(heading);
		heading.addView(picture(app.icon, ""), new LinearLayout.LayoutParams(dp(48), dp(48)));
		TextView title = label(app.name, 27, palette.text, true);
		title.setPadding(dp(12), 0, 0, 0);
		heading.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		renderScreenshots(app);

		int width = getResources().getConfiguration().screenWidthDp;
		// At 600 dp or more the description and versions panels sit side by side; narrower screens
		// stack them.
		LinearLayout columns = width >= 600 ? row() : column();
		spaced(content, columns, 14);
		LinearLayout description = column();
		stylePanel(description);
		LinearLayout versions = column();
		stylePanel(versions);
		if (width >= 600) {
			// Weights 1.15 to 1 give the description a little more than half the row.
			LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.15f);
			descriptionParams.rightMargin = dp(14);
			columns.addView(description, descriptionParams);
			columns.addView(versions, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		} else {
			columns.addView(description);
			spaced(columns, versions, 14);
		}
		description.addView(label("Описание", 22, palette.text, true));
		TextView text = label(app.description, 17, palette.text, false);
		// Linkify marks web addresses; each found span is then replaced, and the text is swapped
		// in only if at least one link was found.
		SpannableString displayed = new SpannableString(app.description);
		if (Linkify.addLinks(displayed, Linkify.WEB_URLS)) {
			for (URLSpan existing : displayed.getSpans(0, displayed.length(), URLSpan.class)) {
				Uri address = Uri.parse(existing.getURL());
				int start = displayed.getSpanStart(existing);
				int end = displayed.getSpanEnd(existing);
				int flags = displayed.getSpanFlags(existing);
				displayed.removeSpan(existing);
				// Links without a host or with a scheme other than http or https lose their span
				// and stay plain text.
				if (address.getHost() == null || !("https".equalsIgnoreCase(address.getScheme()) ||
						"http".equalsIgnoreCase(address.getScheme()))) continue;
				// The replacement span opens the address as a browsable intent and turns a missing
				// handler into a notice instead of a crash.
				displayed.setSpan(new URLSpan(address.toString()) {
					@Override public void onClick(View view) {
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, address)
									.addCategory(Intent.CATEGORY_BROWSABLE));
						} catch (ActivityNotFoundException e) {
							notice("Открыть ссылку", "На устройстве нет приложения для открытия этой ссылки.");
						}
					}
				}, start, end, flags);
			}
			text.setText(displayed);
			text.setLinkTextColor(palette.accent);
			text.setMovementMethod(LinkMovementMethod.getInstance());
		}
		spaced(description, text, 8);
		spaced(description, label(app.packageName, 14, palette.muted, false), 10);

		versions.addView(label("Версии", 22, palette.text, true));
		PackageInfo installed = Installer.installed(getPackageManager(), app.packageName, Installer.signingFlag());
		if (installed != null) {
			spaced(versions, label("Установлена версия " + installedVersion(installed), 16, palette.accent, true), 8);
			List<Catalog.Release> update = Installer.latestUpdate(current, installed, getPackageName());
			if (!update.isEmpty()) addUpdateButton(versions, current, update);
			// onActivityResult stores the installation id after a verified install; the grant
			// button appears only while the installed package still has that id, so a reinstall
			// from elsewhere hides it.
			String grantKey = "manualGrant:" + app.packageName;
			String expectedInstallation = settings.getString(grantKey, "");
			if (expectedInstallation.equals(Installer.installationId(installed))) {
				Button grant = addButton(versions, "Выдать права", () -> confirmGrant(app, expectedInstallation));
				grant.setEnabled(!installing && !loading);
			}
		}
		// Each branch maps source to release for one version; the first option supplies the shown
		// version, and with several sources the count is added on a second line, for example two
		// sources of one build.
		for (Map.Entry<Long, Map<URI, Catalog.Release>> branch : current.releases.entrySet()) {
			List<Catalog.Release> options = new ArrayList<>(branch.getValue().values());
			Catalog.Release latest = options.get(0);
			String label = latest.version + " · " + latest.code;
			if (options.size() > 1) label += "\nИсточников: " + options.size();
			LinearLayout releaseRow = row();
			releaseRow.setGravity(Gravity.CENTER_VERTICAL);
			releaseRow.addView(label(label, 16, palette.text, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			Button download = addButton(releaseRow, "Скачать", () -> chooseSource(options, false));
			download.setContentDescription("Скачать версию " + latest.version);
			download.setEnabled(!installing && !loading);
			spaced(versions, releaseRow, 6);
		}
		// Kept in message so showInstallStatus can update progress here without re-rendering.
		message = label(installMessage, 15, palette.muted, false);
		message.setTextIsSelectable(true);
		spaced(versions, message, 8);
	}

	/**
	 * Builds a horizontal strip of an optional video tile followed by the screenshots, with arrow
	 * buttons that scroll one tile at a time.
	 */
	private void renderScreenshots(Catalog.Listing app) {
		FrameLayout shots = new FrameLayout(uiContext);
		clippedPanel(shots, palette.panel);
		int width = getResources().getConfiguration().screenWidthDp;
		int height = getResources().getConfiguration().screenHeightDp;
		// Tile width is 46% of the width left after margins, clamped to 108..430 dp. On a 400 dp
		// wide screen: (400 - 72) * 46 / 100 = 150 dp.
		int shotWidth = Math.min(430, Math.max(108, (width - 72) * 46 / 100));
		int tileWidth = dp(shotWidth);
		// Height aims for 16:9 of the tile width, capped at half the screen height and at 230 dp,
		// and never under 100 dp. For 150 dp tiles: 150 * 9 / 16 = 84, which is raised to 100 dp.
		int tileHeight = dp(Math.max(100, Math.min(230, Math.min(height / 2, shotWidth * 9 / 16))));
		spaced(content, shots, 12);
		HorizontalScrollView scroller = new HorizontalScrollView(uiContext);
		scroller.setHorizontalScrollBarEnabled(false);
		scroller.setOverScrollMode(View.OVER_SCROLL_NEVER);
		shots.addView(scroller, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, tileHeight));
		LinearLayout strip = row();
		scroller.addView(strip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		if (app.video != null) {
			Button play = styledButton("▶ Смотреть");
			TextView caption = label("Видео", 16, palette.muted, true);
			// Stored in videoTile so pauses on dialog open and in onPause reach the current tile.
			videoTile = new VideoTile(uiContext, app.video, images, play, caption, dp(8));
			clippedPanel(videoTile, palette.control);
			strip.addView(videoTile, new LinearLayout.LayoutParams(tileWidth, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		for (int i = 0; i < app.screenshots.size(); i++) {
			URI screenshot = app.screenshots.get(i);
			String label = "Скриншот " + (i + 1) + " из " + app.screenshots.size();
			ImageView shot = picture(screenshot, label);
			shot.setScaleType(ImageView.ScaleType.FIT_CENTER);
			shot.setFocusable(true);
			shot.setOnClickListener(click -> fullScreenshot(screenshot, label));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(tileWidth, ViewGroup.LayoutParams.MATCH_PARENT);
			// Only the first tile in the strip has no left gap, whether or not a video came first.
			params.leftMargin = strip.getChildCount() == 0 ? 0 : dp(5);
			strip.addView(shot, params);
		}
		Button left = galleryArrow(shots, "‹", "Листать влево", Gravity.LEFT);
		Button right = galleryArrow(shots, "›", "Листать вправо", Gravity.RIGHT);
		// One step is a tile plus the 5 dp gap, so each press moves exactly one tile.
		left.setOnClickListener(click -> scroller.smoothScrollBy(-(tileWidth + dp(5)), 0));
		right.setOnClickListener(click -> scroller.smoothScrollBy(tileWidth + dp(5), 0));
		// Arrows show only when there is more content in their direction; they are checked on
		// scroll and on layout, because the strip's extent is known only after layout.
		Runnable updateArrows = () -> {
			left.setVisibility(scroller.canScrollHorizontally(-1) ? View.VISIBLE : View.GONE);
			right.setVisibility(scroller.canScrollHorizontally(1) ? View.VISIBLE : View.GONE);
		};
		scroller.setOnScrollChangeListener((view, x, y, oldX, oldY) -> updateArrows.run());
		scroller.addOnLayoutChangeListener((view, newLeft, newTop, newRight, newBottom, oldLeft, oldTop, oldRight, oldBottom) ->
				updateArrows.run());
	}

	/**
	 * Uses a fixed dark translucent background in both themes so the arrow stays visible over
	 * images; it starts hidden until updateArrows runs.
	 */
	private Button galleryArrow(FrameLayout parent, String label, String description, int horizontalGravity) {
		Button arrow = styledButton(label);
		arrow.setTextColor(0xFFF5F8FF);
		arrow.setTextSize(28);
		arrow.setPadding(0, 0, 0, 0);
		arrow.setContentDescription(description);
		arrow.setBackground(new RippleDrawable(ColorStateList.valueOf(0x55FFFFFF), shape(0x990E1420), null));
		FrameLayout.LayoutParams position = new FrameLayout.LayoutParams(dp(48), dp(54),
				horizontalGravity | Gravity.CENTER_VERTICAL);
		position.leftMargin = position.rightMargin = dp(6);
		parent.addView(arrow, position);
		arrow.setVisibility(View.GONE);
		return arrow;
	}

	/**
	 * picture() reuses the cached bitmap when present, otherwise it loads the image again; a tap
	 * anywhere closes the viewer.
	 */
	private void fullScreenshot(URI screenshot, String label) {
		Dialog viewer = new Dialog(uiContext);
		viewer.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ImageView image = picture(screenshot, label + ". Нажмите, чтобы закрыть");
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.setBackgroundColor(0xFF080C13);
		image.setClipToOutline(false);
		image.setOnClickListener(click -> viewer.dismiss());
		viewer.setContentView(image);
		viewer.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		openDialog(viewer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	private void clippedPanel(View view, int color) {
		view.setBackground(shape(color));
		view.setClipToOutline(true);
	}

	/**
	 * A single source goes straight to confirmation. With several, each caption adds the first 12
	 * hash characters when their SHA-256 values differ, so the user can tell the files apart.
	 */
	private void chooseSource(List<Catalog.Release> options, boolean update) {
		if (options.size() == 1) { confirmInstall(options.get(0), update); return; }
		boolean sameFile = true;
		for (Catalog.Release option : options) sameFile &= option.sha256.equals(options.get(0).sha256);
		Sheet sheet = new Sheet(sameFile ? "Выберите репозиторий" : "Источники предлагают разные файлы");
		for (Catalog.Release option : options) {
			String caption = option.sourceLabel() + " · " + option.version + "\n" + option.index
					+ (sameFile ? "" : "\nSHA-256 " + option.sha256.substring(0, 12));
			sheet.option(caption, () -> confirmInstall(option, update));
		}
		sheet.action("Отмена", false, null);
		sheet.show();
	}

	/**
	 * Installs of this app's own package are refused here and sent to the update check instead.
	 * The autoGrant setting is read now and passed on, so changing it during the install does not
	 * affect this run.
	 */
	private void confirmInstall(Catalog.Release release, boolean update) {
		if (current == null || installing || loading) return;
		String packageName = current.listing.packageName;
		if (packageName.equals(getPackageName())) {
			notice("Обновление SpacePlace",
					"Откройте настройки SpacePlace и нажмите «Проверить обновления».");
			return;
		}
		boolean autoGrant = settings.getBoolean("autoGrant", true);
		Sheet sheet = new Sheet((update ? "Обновить «" : "Скачать и установить «") + current.listing.name + "»?");
		sheet.text("Версия " + release.version + " · " + release.sourceLabel() + "\n" + release.index
				+ "\n\nСертификат APK (SHA-256)\n" + TextUtils.join("\n", release.signers));
		sheet.text(autoGrant
				? "Подтвердите установку в Android. Автовыдача разрешений работает через доступный локальный ADB."
				: "Подтвердите установку в Android. Затем можно выдать разрешения вручную.");
		sheet.action("Отмена", false, null);
		sheet.action(update ? "Обновить" : "Установить", true,
				() -> requestInstall(packageName, release, autoGrant));
		sheet.show();
	}

	/**
	 * Without install permission the operation is parked in installAfterSourceAccess, and the
	 * system settings screen opens; onActivityResult resumes the operation only if the permission
	 * was then granted.
	 */
	private void requestInstall(String packageName, Catalog.Release release, boolean autoGrant) {
		if (installing || loading || installAfterSourceAccess != null) return;
		Runnable operation = () -> downloadApk(packageName, release, autoGrant);
		if (getPackageManager().canRequestPackageInstalls()) {
			operation.run();
			return;
		}
		Sheet access = new Sheet("Установка приложений");
		access.text("Разрешите SpacePlace устанавливать приложения в настройках Android. После первой установки " +
				"SpacePlace выдайте ему права в iSpace Toolbox.");
		access.action("Отмена", false, null);
		access.action("Открыть настройки", true, () -> {
			Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
					Uri.parse("package:" + getPackageName()));
			try {
				// Set before the launch so a quick return still finds the continuation; it is
				// reset if the launch throws.
				installAfterSourceAccess = operation;
				startActivityForResult(settings, REQUEST_SOURCE_ACCESS);
			} catch (RuntimeException e) {
				installAfterSourceAccess = null;
				notice("Установка приложений",
						"Выдайте SpacePlace разрешение на установку приложений в iSpace Toolbox и повторите попытку.");
			}
		});
		access.show();
	}

	/**
	 * The download and check run on work with progress text; the installed package's id is
	 * captured before installing, so onActivityResult can tell a real change from an untouched
	 * package.
	 */
	private void downloadApk(String packageName, Catalog.Release release, boolean autoGrant) {
		if (installing || loading) return;
		installing = true;
		installMessage = "Загрузка APK…";
		render();
		work.execute(() -> {
			try {
				File apk = Installer.prepareApk(getApplicationContext(), packageName, release,
						this::showInstallStatus, percent ->
								showInstallStatus("Загрузка APK… " + percent + "%"));
				PackageInfo previous = Installer.installed(getPackageManager(), packageName, 0);
				runOnUiThread(() -> {
					// The prepared file is deleted if the activity went away while downloading,
					// since nothing would install it.
					if (isDestroyed() || isFinishing()) { apk.delete(); return; }
					Bundle pending = new Bundle();
					// Only the file name is kept; ApkProvider turns it back into a content URI and
					// a file.
					pending.putString("file", apk.getName());
					pending.putString("package", packageName);
					pending.putLong("version", release.code);
					pending.putStringArrayList("signers", new ArrayList<>(release.signers));
					pending.putString("before", previous == null ? "" : Installer.installationId(previous));
					pending.putBoolean("autoGrant", autoGrant);
					pendingInstallation = pending;
					showInstallStatus("APK проверен. Подтвердите установку в Android.");
					// In the background, onResume launches the installer later.
					if (foreground) launchNativeInstaller();
				});
			} catch (Exception e) {
				runOnUiThread(() -> finishPackageOperation("Ошибка загрузки или проверки · " + reason(e)));
			}
		});
	}

	/**
	 * The launched flag is set before the start, so the onResume that follows the installer's
	 * return does not open it again.
	 */
	private void launchNativeInstaller() {
		if (pendingInstallation == null || pendingInstallation.getBoolean("launched")) return;
		Uri apk = ApkProvider.uri(this, pendingInstallation.getString("file"));
		Intent installer = new Intent(Intent.ACTION_INSTALL_PACKAGE);
		installer.setDataAndType(apk, ApkProvider.APK_MIME);
		// The clip data carries the URI so the read grant on the intent applies to it.
		installer.setClipData(ClipData.newRawUri("APK", apk));
		installer.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		installer.putExtra(Intent.EXTRA_RETURN_RESULT, true);
		try {
			pendingInstallation.putBoolean("launched", true);
			startActivityForResult(installer, REQUEST_APK_INSTALL);
		} catch (RuntimeException e) {
			// A failed launch removes the APK and ends the operation, then explains how to allow
			// installs.
			discardInstallFile(pendingInstallation);
			pendingInstallation = null;
			finishPackageOperation("Android не открыл установщик · " + reason(e));
			notice("Установка приложений", "Проверьте, что SpacePlace получил право установки приложений в " +
					"iSpace Toolbox или настройках Android.");
		}
	}

	@Override protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		// The parked install resumes only if the permission is now granted; otherwise a notice
		// explains it.
		if (request == REQUEST_SOURCE_ACCESS) {
			Runnable continuation = installAfterSourceAccess;
			installAfterSourceAccess = null;
			if (continuation != null && getPackageManager().canRequestPackageInstalls()) continuation.run();
			else notice("Установка приложений", "Разрешите SpacePlace устанавливать приложения в настройках " +
					"Android или iSpace Toolbox и повторите попытку.");
		}
		if (request == REQUEST_APK_INSTALL && pendingInstallation != null) {
			Bundle pending = pendingInstallation;
			// Cleared first so a second result for the same request finds nothing to check.
			pendingInstallation = null;
			discardInstallFile(pending);
			String appPackage = pending.getString("package");
			PackageInfo after = Installer.installed(getPackageManager(), appPackage, Installer.signingFlag());
			String installation = after == null ? "" : Installer.installationId(after);
			// The installer's result code is not trusted. Success needs the expected version code,
			// a changed installation id compared with the one taken before the download, and
			// matching signers. An unchanged package, as after a cancelled reinstall of the same build,
			// therefore does not count as success.
			boolean installed = after != null && Installer.code(after) == pending.getLong("version") &&
					!installation.equals(pending.getString("before")) &&
					Installer.hasSigners(after, pending.getStringArrayList("signers"));
			if (!installed) {
				finishPackageOperation(result == Activity.RESULT_OK
						? "Android не подтвердил установленную версию"
						: "Установка отменена или отклонена Android");
				return;
			}
			// Cleared here because runPackageOperation refuses to start while installing is set.
			installing = false;
			// An update of this app ends without a permission grant.
			if (appPackage.equals(getPackageName())) {
				finishPackageOperation("SpacePlace обновлён");
				return;
			}
			// Records the new installation id so the detail page can offer a manual grant for
			// exactly this installation.
			settings.edit().putString("manualGrant:" + appPackage, installation).apply();
			if (pending.getBoolean("autoGrant")) {
				runPackageOperation("Установлено · Выдача разрешений…",
						() -> grantPermissions(appPackage, installation, true));
			} else finishPackageOperation("Установлено");
		}
	}

	/**
	 * Revokes the installer's read grant before deleting the APK.
	 */
	private void discardInstallFile(Bundle pending) {
		Uri apk = ApkProvider.uri(this, pending.getString("file"));
		revokeUriPermission(apk, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		ApkProvider.file(this, apk).delete();
	}

	/**
	 * Deletes installer files older than one day, but never while an install is pending, so the
	 * APK waiting for the installer survives.
	 */
	private void cleanInstallerCache() {
		if (pendingInstallation != null) return;
		File[] files = new File(getCacheDir(), "installer").listFiles();
		if (files == null) return;
		long old = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1);
		for (File file : files) if (file.lastModified() < old) file.delete();
	}

	/**
	 * Passes the installation id that the button was offered for, so the grant applies only to
	 * that installation.
	 */
	private void confirmGrant(Catalog.Listing app, String expectedInstallation) {
		Sheet sheet = new Sheet("Выдать права приложению «" + app.name + "»?");
		sheet.text("SpacePlace запросит разрешения из манифеста приложения через локальный ADB. " +
				"Если ADB недоступен, выдайте права в iSpace Toolbox.");
		sheet.action("Отмена", false, null);
		sheet.action("Выдать права", true,
				() -> runPackageOperation("Выдача разрешений…",
						() -> grantPermissions(app.packageName, expectedInstallation, false)));
		sheet.show();
	}

	/**
	 * Runs on work via runPackageOperation; both success and failure go through showInstallStatus,
	 * whose text finishPackageOperation then keeps.
	 */
	private void grantPermissions(String packageName, String expectedInstallation, boolean automatic) {
		try {
			String result = Installer.grantInstalled(getApplicationContext(), packageName, expectedInstallation,
					settings.getInt("adbPort", 5555));
			showInstallStatus((automatic ? "Установлено · " : "") + result);
		} catch (Exception e) {
			showInstallStatus((automatic ? "Установлено. " : "") +
					"Не удалось выдать права · " + reason(e) +
					"\nВыдайте права приложению в iSpace Toolbox или повторите выдачу после проверки ADB.");
		}
	}

	/**
	 * Marks installing, shows the status, runs the operation on work, and always finishes on the
	 * UI thread, even if the operation throws.
	 */
	private void runPackageOperation(String status, Runnable operation) {
		if (installing || loading) return;
		installing = true;
		installMessage = status;
		render();
		work.execute(() -> {
			try { operation.run(); }
			finally { runOnUiThread(() -> finishPackageOperation(installMessage)); }
		});
	}

	/**
	 * After the first operation that ends in a recreated activity, the deferred catalog load from
	 * onCreate runs instead of a plain render.
	 */
	private void finishPackageOperation(String status) {
		if (isDestroyed()) return;
		installing = false;
		installMessage = status;
		if (refreshAfterInstall) {
			refreshAfterInstall = false;
			refresh();
		} else {
			render();
		}
		maybePromptUpdate();
	}

	/**
	 * Safe to call from any thread: it posts to the UI thread and updates the live status view
	 * without a full render.
	 */
	private void showInstallStatus(String status) {
		runOnUiThread(() -> {
			if (isDestroyed()) return;
			installMessage = status;
			if (message != null) message.setText(status);
		});
	}

	/**
	 * Builds the panels for appearance, primary server, installs and ADB, self-update, and the
	 * manual repository list.
	 */
	private void renderSettings() {
		content.addView(label("Настройки", 26, palette.text, true));
		LinearLayout appearance = column();
		stylePanel(appearance);
		spaced(content, appearance, 14);
		appearance.addView(label("Оформление", 21, palette.text, true));
		boolean lightTheme = settings.getBoolean("lightTheme", false);
		boolean compactLayout = settings.getBoolean("iconLayout", false);
		addButton(appearance, "Тема · " + (lightTheme ? "Светлая" : "Тёмная"),
				() -> chooseSetting("Тема", new String[] { "Тёмная", "Светлая" }, "lightTheme"));
		addButton(appearance, "Вид каталога · " + (compactLayout ? "Иконки" : "Превью"),
				() -> chooseSetting("Вид каталога", new String[] { "Превью", "Иконки" }, "iconLayout"));
		renderDonation();

		LinearLayout server = column();
		stylePanel(server);
		spaced(content, server, 14);
		server.addView(label("Основной сервер", 21, palette.text, true));
		spaced(server, label(primary == null ? "Адрес не задан" : primary.toString(), 16, palette.muted, false), 6);
		addButton(server, "Изменить адрес", () -> editRepository(true)).setEnabled(!installing);
		if (!directory.isEmpty()) {
			// Counts enabled directory sources; with 5 listed and 2 disabled the button reads 3/5,
			// and with none disabled it reads 5.
			int enabled = directory.size();
			for (URI sourceCatalog : directory.keySet())
				if (disabledDirectorySources.contains(sourceCatalog)) enabled--;
			addButton(server, "Список с сервера · " + (enabled == directory.size() ? String.valueOf(enabled) :
					enabled + "/" + directory.size()), this::chooseDirectorySources).setEnabled(!installing);
			for (Map.Entry<URI, String> entry : directory.entrySet()) {
				boolean sourceDisabled = disabledDirectorySources.contains(entry.getKey());
				spaced(server, label(entry.getValue() + (sourceDisabled ? " · Отключён" : "") + "\n" +
						entry.getKey(), 14, palette.muted, false), 8);
			}
		}

		LinearLayout install = column();
		stylePanel(install);
		spaced(content, install, 14);
		Switch grant = new Switch(uiContext);
		grant.setTextColor(palette.text);
		grant.setTextSize(19);
		grant.setMinHeight(dp(52));
		grant.setText("Автоматически выдавать разрешения");
		grant.setThumbTintList(checkedTint(palette.accent, palette.muted));
		grant.setChecked(settings.getBoolean("autoGrant", true));
		// Saved on each toggle; installs that have already started keep the value they read.
		grant.setOnCheckedChangeListener((button, checked) -> settings.edit().putBoolean("autoGrant", checked).apply());
		install.addView(grant);
		spaced(install, label("После установки SpacePlace выдайте ему права в iSpace Toolbox. Для автоматической " +
				"и ручной выдачи прав из SpacePlace нужен локальный ADB. Если он недоступен, выдайте права " +
				"приложениям в Toolbox.", 15, palette.muted, false), 4);

		LinearLayout adbControls = row();
		adbControls.setGravity(Gravity.CENTER_VERTICAL);
		spaced(install, adbControls, 8);
		// The port is captured at render time; editPort re-renders after saving, so both buttons
		// get the new value.
		int savedPort = settings.getInt("adbPort", 5555);
		addButton(adbControls, "Порт ADB · " + savedPort, () -> editPort(savedPort));
		Button checkAdb = addButton(adbControls, "Проверить ADB", () -> checkAdb(savedPort));
		checkAdb.setEnabled(!installing && !loading);

		LinearLayout updates = column();
		stylePanel(updates);
		spaced(content, updates, 14);
		updates.addView(label("SpacePlace " + installedVersion(ownPackage()), 21, palette.text, true));
		Button checkUpdates = addButton(updates, "Проверить обновления", this::checkUpdate);
		checkUpdates.setEnabled(!installing && !loading);

		LinearLayout extra = row();
		extra.setGravity(Gravity.CENTER_VERTICAL);
		extra.addView(label("Добавленные вручную", 22, palette.text, true),
				new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		addButton(extra, "Добавить репозиторий", () -> editRepository(false)).setEnabled(!installing);
		spaced(content, extra, 18);
		for (URI repository : repositories) {
			LinearLayout repositoryRow = row();
			repositoryRow.setGravity(Gravity.CENTER_VERTICAL);
			stylePanel(repositoryRow);
			repositoryRow.addView(label(repository.toString(), 16, palette.text, false),
					new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			Button remove = addButton(repositoryRow, "Удалить", () -> {
				// Removed from the list, persisted, then reloaded, so the catalog drops that
				// repository's apps.
				repositories.remove(repository);
				storeSources();
				refresh();
			});
			remove.setEnabled(!installing);
			spaced(content, repositoryRow, 8);
		}
		if (!catalogMessage.isEmpty()) spaced(content, label(catalogMessage, 15, palette.muted, false), 8);
	}

	/**
	 * The first opening shows the default phrase (-2 stored means never chosen, -1 means default).
	 * Later openings draw a random phrase other than the previous one: draw from one fewer and
	 * shift indexes at or above the previous one up. With 5 phrases and previous 2, nextInt(4)
	 * gives 0..3, mapped to 0, 1, 3, 4.
	 */
	private void selectDonationPhrase() {
		int previous = settings.getInt("donationPhrase", -2);
		int selected;
		if (previous == -2) selected = -1;
		else {
			int pool = DonationPhraseList.ALL.length;
			if (previous >= 0 && previous < pool) pool--;
			selected = ThreadLocalRandom.current().nextInt(pool);
			if (previous >= 0 && previous < DonationPhraseList.ALL.length && selected >= previous)
				selected++;
		}
		settings.edit().putInt("donationPhrase", selected).apply();
		donationPhrase = selected == -1 ? "Угостить автора\nвкусным пончиком" : DonationPhraseList.ALL[selected];
	}

	private void renderDonation() {
		LinearLayout donation = row();
		donation.setGravity(Gravity.CENTER_VERTICAL);
		stylePanel(donation);
		donation.setForeground(new RippleDrawable(ColorStateList.valueOf(palette.ripple),
				null, shape(palette.panel)));
		donation.setFocusable(true);
		donation.setClickable(true);
		// Line breaks are replaced with spaces so screen readers read the phrase as one sentence.
		donation.setContentDescription(donationPhrase.replace('\n', ' ') + ". Открыть QR-код");
		donation.setOnClickListener(click -> showDonation());
		donation.addView(label(donationPhrase, 18, palette.accent, true),
				new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		ImageView donut = new ImageView(uiContext);
		donut.setScaleType(ImageView.ScaleType.FIT_CENTER);
		donut.setImageResource(R.drawable.space_donut);
		donation.addView(donut, new LinearLayout.LayoutParams(dp(74), dp(66)));
		spaced(content, donation, 14);
	}

	/**
	 * Bitmap filtering is turned off so the QR code keeps hard pixel edges when scaled. Its side
	 * is the screen height minus 162 dp, clamped to 144..256 dp.
	 */
	private void showDonation() {
		Sheet sheet = new Sheet("Поддержать автора");
		ImageView qr = new ImageView(uiContext);
		qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
		qr.setImageResource(R.drawable.donation_qr);
		qr.getDrawable().setFilterBitmap(false);
		qr.setContentDescription("QR-код для поддержки автора");
		int side = dp(Math.max(144, Math.min(256, getResources().getConfiguration().screenHeightDp - 162)));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(side, side);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		sheet.body.addView(qr, params);
		sheet.text("Отсканируйте QR-код камерой телефона.");
		sheet.action("Закрыть", true, null);
		sheet.show();
	}

	private PackageInfo ownPackage() {
		return Installer.installed(getPackageManager(), getPackageName(), Installer.signingFlag());
	}

	/**
	 * Called after refreshes, operations and dialog closes; it prompts only when idle, visible and
	 * with no dialog open. It also needs a newer version code, a supported SDK and signers that
	 * match the installed app.
	 */
	private void maybePromptUpdate() {
		if (advertisedUpdate == null || primary == null || installing || loading || checkingUpdate || !foreground ||
				installAfterSourceAccess != null || activeDialog != null || isFinishing() || isDestroyed()) return;
		PackageInfo installed = ownPackage();
		Catalog.Release update = advertisedUpdate.release;
		if (update.code <= Installer.code(installed) || update.minSdk > Build.VERSION.SDK_INT ||
				!Installer.hasSigners(installed, update.signers)) return;
		String key = updateKey(primary, update);
		// A key that was never postponed reads 0, which is always in the past, so the prompt
		// shows.
		if (!key.equals(promptedUpdate) && settings.getLong(key, 0) <= System.currentTimeMillis())
			showUpdate(advertisedUpdate, primary);
	}

	/**
	 * Ties a postponement to one server and one version code, so a newer build or another server
	 * prompts again.
	 */
	private String updateKey(URI catalog, Catalog.Release update) {
		return "postponedUpdate:" + catalog + "#" + update.code;
	}

	/**
	 * promptedUpdate is set before showing, so the dismiss listener's maybePromptUpdate does not
	 * reopen the same prompt. Install starts only if the primary did not change while the sheet
	 * was open.
	 */
	private void showUpdate(Catalog.SelfUpdate update, URI catalog) {
		Catalog.Release release = update.release;
		String key = promptedUpdate = updateKey(catalog, release);
		Sheet sheet = new Sheet("SpacePlace " + release.version);
		sheet.text("Установлена версия " + installedVersion(ownPackage()) +
				". Обновление с основного сервера.");
		sheet.text(update.notes);
		sheet.action("Отложить", false, () -> settings.edit().putLong(key,
				System.currentTimeMillis() + UPDATE_SNOOZE_MS).apply());
		sheet.action("Обновить", true, () -> {
			if (catalog.equals(primary)) requestInstall(getPackageName(), release, false);
		});
		sheet.show();
	}

	/**
	 * Shows a progress sheet while work checks the server. The result is dropped if the activity
	 * ended, the primary changed, or the progress sheet was closed or replaced.
	 */
	private void checkUpdate() {
		if (checkingUpdate || installing || loading) return;
		URI server = primary;
		if (server == null) {
			notice("Обновления SpacePlace", "Укажите адрес основного сервера в настройках.");
			return;
		}
		checkingUpdate = true;
		Sheet progress = new Sheet("Обновления SpacePlace");
		progress.text("Проверяем основной сервер…");
		progress.action("Закрыть", false, null);
		progress.show();
		work.execute(() -> {
			Catalog.SelfUpdate loaded = null;
			String failure = null;
			try { loaded = Catalog.loadUpdate(server); }
			catch (Exception e) { failure = reason(e); }
			Catalog.SelfUpdate found = loaded;
			String error = failure;
			runOnUiThread(() -> {
				checkingUpdate = false;
				if (isDestroyed() || isFinishing() || !server.equals(primary) || activeDialog != progress.dialog)
					return;
				// Set even on failure, when found is null, so a stale offer is cleared.
				advertisedUpdate = found;
				if (error != null) {
					notice("Обновления SpacePlace", "Не удалось проверить обновления · " + error);
					return;
				}
				PackageInfo installed = ownPackage();
				if (found == null || found.release.code <= Installer.code(installed)) {
					notice("Обновления SpacePlace", "На основном сервере нет версии новее " +
							installedVersion(installed) + ".");
				} else if (found.release.minSdk > Build.VERSION.SDK_INT) {
					notice("Обновления SpacePlace",
							"Новой версии нужна более свежая версия Android.");
				} else if (!Installer.hasSigners(installed, found.release.signers)) {
					notice("Обновления SpacePlace",
							"Подпись версии на сервере отличается от установленного SpacePlace.");
				} else showUpdate(found, server);
			});
		});
	}

	/**
	 * The connection is closed by try-with-resources after one property query. The result becomes
	 * a dialog only if the user is still here with no other dialog open; otherwise it goes to the
	 * status line.
	 */
	private void checkAdb(int port) {
		Sheet notice = new Sheet("Проверка локального ADB");
		notice.text("При первом подключении Android может запросить доверие к ключу SpacePlace.");
		notice.action("Отмена", false, null);
		notice.action("Подключиться", true, () -> work.execute(() -> {
			String result;
			try (LocalAdb adb = LocalAdb.connect(getApplicationContext(), port)) {
				result = "Подключение работает · SDK " + adb.shell("getprop ro.build.version.sdk");
			} catch (Exception e) {
				result = reason(e);
			}
			String status = result;
			runOnUiThread(() -> {
				if (foreground && !isDestroyed() && activeDialog == null) notice("Локальный ADB", status);
				else showInstallStatus(status);
			});
		}));
		notice.show();
	}

	/**
	 * Accepts only 1..65535; empty text and non-digits also fail in parseInt, so 70000 and an
	 * empty field both show the same error.
	 */
	private void editPort(int current) {
		Sheet sheet = new Sheet("Порт локального ADB");
		EditText field = sheet.input(String.valueOf(current), "5555", InputType.TYPE_CLASS_NUMBER);
		TextView error = sheet.error();
		sheet.action("Отмена", false, null);
		sheet.submit(field, "Сохранить", () -> {
			try {
				int port = Integer.parseInt(field.getText().toString());
				if (port < 1 || port > 65535) throw new NumberFormatException();
				settings.edit().putInt("adbPort", port).apply();
				sheet.dialog.dismiss();
				render();
			} catch (NumberFormatException e) {
				showInputError(error, "Порт должен быть от 1 до 65535");
			}
		});
		sheet.show();
	}

	/**
	 * Builds one checkbox per directory source and writes the disabled set only if it changed,
	 * then reloads.
	 */
	private void chooseDirectorySources() {
		Sheet sheet = new Sheet("Репозитории от основного сервера");
		Map<URI, CheckBox> choices = new LinkedHashMap<>();
		for (Map.Entry<URI, String> entry : directory.entrySet()) {
			URI sourceCatalog = entry.getKey();
			String caption = entry.getValue() + "\n" + sourceCatalog +
					(repositories.contains(sourceCatalog) ? "\nТакже добавлен вручную" : "");
			CheckBox choice = new CheckBox(uiContext);
			choice.setText(caption);
			choice.setTextSize(15);
			choice.setTextColor(palette.text);
			choice.setButtonTintList(checkedTint(palette.accent, palette.muted));
			choice.setMinHeight(dp(52));
			choice.setChecked(!disabledDirectorySources.contains(sourceCatalog));
			spaced(sheet.body, choice, 6);
			choices.put(sourceCatalog, choice);
		}
		sheet.action("Отмена", false, null);
		sheet.action("Готово", true, () -> {
			Set<URI> previous = new LinkedHashSet<>(disabledDirectorySources);
			for (Map.Entry<URI, CheckBox> choice : choices.entrySet()) {
				if (choice.getValue().isChecked()) disabledDirectorySources.remove(choice.getKey());
				else disabledDirectorySources.add(choice.getKey());
			}
			if (!previous.equals(disabledDirectorySources)) {
				Set<String> stored = new LinkedHashSet<>();
				for (URI disabled : disabledDirectorySources) stored.add(disabled.toString());
				settings.edit().putStringSet("disabledDirectorySources", stored).apply();
				refresh();
			}
		});
		sheet.show();
	}

	/**
	 * Handles two-valued boolean settings where index 1 stores true; the check mark shows on the
	 * stored value.
	 */
	private void chooseSetting(String title, String[] values, String key) {
		Sheet sheet = new Sheet(title);
		boolean selected = settings.getBoolean(key, false);
		for (int i = 0; i < values.length; i++) {
			boolean value = i == 1;
			sheet.option((i == (selected ? 1 : 0) ? "✓  " : "     ") + values[i], () -> {
				settings.edit().putBoolean(key, value).apply();
				render();
			});
		}
		sheet.action("Отмена", false, null);
		sheet.show();
	}

	/**
	 * Parses the input with Catalog.repositoryUri; any exception message shows under the field and
	 * keeps the sheet open. The duplicate check applies only to additions.
	 */
	private void editRepository(boolean replaceServer) {
		Sheet sheet = new Sheet(replaceServer ? "Адрес основного сервера" : "Адрес репозитория");
		EditText address = sheet.input(replaceServer && primary != null ? primary.toString() : "",
				"spaceplace.example", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		address.setSelectAllOnFocus(replaceServer);
		TextView error = sheet.error();
		sheet.action("Отмена", false, null);
		if (replaceServer) sheet.action("Отключить", false, () -> setPrimary(null));
		sheet.submit(address, replaceServer ? "Сохранить" : "Добавить", () -> {
			try {
				URI repository = Catalog.repositoryUri(address.getText().toString());
				if (!replaceServer && (repository.equals(primary) || repositories.contains(repository)))
					throw new IllegalArgumentException("Этот сервер уже настроен");
				sheet.dialog.dismiss();
				if (replaceServer) setPrimary(repository);
				else {
					repositories.add(repository);
					storeSources();
					refresh();
				}
			} catch (Exception e) {
				showInputError(error, reason(e));
			}
		});
		sheet.show();
	}

	private void showInputError(TextView error, String text) {
		error.setText(text);
		error.setVisibility(View.VISIBLE);
	}

	/**
	 * The old server's update offer and directory are cleared before saving and reloading, so
	 * nothing from it stays on screen.
	 */
	private void setPrimary(URI server) {
		primary = server;
		advertisedUpdate = null;
		directory = Collections.emptyMap();
		storeSources();
		refresh();
	}

	/**
	 * A null primary is stored as an empty string, which readSettings keeps apart from a missing
	 * key.
	 */
	private void storeSources() {
		JSONArray stored = new JSONArray();
		for (URI repository : repositories) stored.put(repository.toString());
		settings.edit().putString("primary", primary == null ? "" : primary.toString())
					.putString("repositories", stored.toString()).apply();
	}

	/**
	 * Cache hits show at once; misses load on the images pool, and a failed or rejected image
	 * leaves the rounded placeholder.
	 */
	private ImageView picture(URI source, String description) {
		ImageView view = new ImageView(uiContext);
		view.setScaleType(ImageView.ScaleType.CENTER_CROP);
		view.setBackground(shape(palette.control));
		view.setClipToOutline(true);
		view.setContentDescription(description);
		Bitmap cached = cachedImages.get(source);
		if (cached != null) {
			view.setImageBitmap(cached);
			return view;
		}
		images.execute(() -> {
			// Skips work that was still queued when onDestroy interrupted the pool.
			if (Thread.currentThread().isInterrupted()) return;
			try (Catalog.Response response = Catalog.open(source)) {
				byte[] content = Catalog.read(response.stream, Catalog.IMAGE_LIMIT);
				BitmapFactory.Options bounds = new BitmapFactory.Options();
				bounds.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(content, 0, content.length, bounds);
				// Sizes are read without decoding pixels; empty or oversized images (over 10,000
				// px a side) are skipped.
				if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > 10_000 || bounds.outHeight > 10_000)
					return;
				int size = 1;
				while (Math.max(bounds.outWidth, bounds.outHeight) / size > 1280) size *= 2;
				bounds.inSampleSize = size;
				bounds.inJustDecodeBounds = false;
				Bitmap picture = BitmapFactory.decodeByteArray(content, 0, content.length, bounds);
				if (picture == null) return;
				cachedImages.put(source, picture);
				// Sets the bitmap only while the activity lives; the view may already have been
				// replaced by a later render.
				runOnUiThread(() -> { if (!isDestroyed()) view.setImageBitmap(picture); });
			} catch (Exception ignored) {}
		});
		return view;
	}

	/**
	 * Theme-coloured button with a rounded background and ripple; sheets and galleries restyle it
	 * further.
	 */
	private Button styledButton(String text) {
		Button button = new Button(uiContext);
		button.setAllCaps(false);
		button.setText(text);
		button.setTextColor(palette.text);
		button.setTextSize(16);
		button.setMinHeight(dp(50));
		button.setPadding(dp(15), dp(9), dp(15), dp(9));
		button.setBackground(new RippleDrawable(ColorStateList.valueOf(palette.ripple),
					shape(palette.control), null));
		return button;
	}

	/**
	 * Margins leave room between buttons in a row; the returned button lets callers disable it.
	 */
	private Button addButton(LinearLayout parent, String text, Runnable action) {
		Button button = styledButton(text);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.rightMargin = dp(8);
		params.topMargin = dp(6);
		params.bottomMargin = dp(4);
		parent.addView(button, params);
		button.setOnClickListener(view -> action.run());
		return button;
	}

	/**
	 * The checked entry comes first because the first matching state wins; the empty set matches
	 * anything and must be last.
	 */
	private ColorStateList checkedTint(int checked, int unchecked) {
		return new ColorStateList(new int[][] {
				new int[] { android.R.attr.state_checked }, new int[0]
		}, new int[] { checked, unchecked });
	}

	private void notice(String title, String text) {
		Sheet sheet = new Sheet(title);
		sheet.text(text);
		sheet.action("Готово", true, null);
		sheet.show();
	}

	/**
	 * One dialog at a time: the current one is dismissed and a video is paused first. The dismiss
	 * listener clears activeDialog only if it still points at this dialog, so a replaced dialog
	 * cannot clear its successor; the update check is posted to run after the dismissal.
	 */
	private void openDialog(Dialog dialog, int width, int height) {
		if (isFinishing() || isDestroyed()) return;
		if (activeDialog != null) activeDialog.dismiss();
		if (videoTile != null) videoTile.pausePlayback();
		activeDialog = dialog;
		Window window = dialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.setDimAmount(0.64f);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		dialog.setOnDismissListener(closed -> {
			if (activeDialog == dialog) activeDialog = null;
			if (root != null) root.post(this::maybePromptUpdate);
		});
		dialog.show();
		// The size is set after show so the dialog window uses these dimensions.
		window.setLayout(width, height);
	}

	private TextView label(String text, int textSize, int color, boolean bold) {
		TextView view = new TextView(uiContext);
		view.setText(text);
		view.setTextSize(textSize);
		view.setTextColor(color);
		if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		return view;
	}

	private LinearLayout column() {
		LinearLayout view = new LinearLayout(uiContext);
		view.setOrientation(LinearLayout.VERTICAL);
		return view;
	}

	private LinearLayout row() { return new LinearLayout(uiContext); }

	/**
	 * Children fill the parent's width, with a top margin given in dp.
	 */
	private void spaced(LinearLayout parent, View child, int topDp) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.topMargin = dp(topDp);
		parent.addView(child, params);
	}

	private void stylePanel(LinearLayout panel) {
		panel.setBackground(shape(palette.panel));
		panel.setPadding(dp(14), dp(14), dp(14), dp(14));
	}

	private GradientDrawable shape(int color) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(color);
		drawable.setCornerRadius(dp(13));
		return drawable;
	}

	/**
	 * Rounds dp to pixels; at density 2.75, dp(24) = 66 px.
	 */
	private int dp(int value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	/**
	 * Dialog builder: the constructor builds the frame, callers add text, options, inputs and
	 * actions, then call show.
	 */
	private final class Sheet {
		final Dialog dialog = new Dialog(uiContext);
		final LinearLayout body = column();
		final LinearLayout actions = row();

		Sheet(String heading) {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			LinearLayout sheet = column();
			stylePanel(sheet);
			sheet.setPadding(dp(18), dp(16), dp(18), dp(10));
			sheet.setFocusableInTouchMode(true);
			sheet.addView(label(heading, 23, palette.text, true));
			ScrollView bodyScroller = new ScrollView(uiContext) {
				// Caps the body at the screen height minus 148 dp, at least 80 dp, so the action
				// row stays on screen; a 600 dp tall screen allows 452 dp before scrolling.
				@Override protected void onMeasure(int widthSpec, int heightSpec) {
					int bodyLimit = dp(Math.max(80, getResources().getConfiguration().screenHeightDp - 148));
					int mode = MeasureSpec.getMode(heightSpec);
					int height = mode == MeasureSpec.UNSPECIFIED ? bodyLimit :
							Math.min(bodyLimit, MeasureSpec.getSize(heightSpec));
					super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
				}
			};
			bodyScroller.setVerticalScrollBarEnabled(false);
			bodyScroller.addView(body);
			spaced(sheet, bodyScroller, 10);
			actions.setGravity(Gravity.RIGHT);
			spaced(sheet, actions, 8);
			dialog.setContentView(sheet);
		}

		void text(String value) {
			TextView view = label(value, 16, palette.muted, false);
			view.setLineSpacing(dp(2), 1);
			spaced(body, view, 6);
		}

		/**
		 * Dismisses before running the action, so the action can open another sheet.
		 */
		void option(String text, Runnable action) {
			Button button = styledButton(text);
			button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
			button.setOnClickListener(view -> {
				dialog.dismiss();
				action.run();
			});
			spaced(body, button, 5);
		}

		/**
		 * A null action just closes the sheet.
		 */
		void action(String text, boolean primaryAction, Runnable action) {
			Button button = actionButton(text, primaryAction);
			button.setOnClickListener(view -> {
				dialog.dismiss();
				if (action != null) action.run();
			});
		}

		/**
		 * The primary action gets the accent fill; buttons are appended right-aligned in call
		 * order.
		 */
		private Button actionButton(String text, boolean primaryAction) {
			Button button = styledButton(text);
			button.setTextSize(15);
			button.setPadding(dp(12), dp(8), dp(12), dp(8));
			if (primaryAction) {
				button.setTextColor(palette.background);
				button.setBackground(new RippleDrawable(ColorStateList.valueOf(palette.ripple),
						shape(palette.accent), null));
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.leftMargin = dp(6);
			actions.addView(button, params);
			return button;
		}

		EditText input(String value, String hint, int inputType) {
			EditText field = new EditText(uiContext);
			field.setTextColor(palette.text);
			field.setHintTextColor(palette.muted);
			field.setInputType(inputType);
			field.setSingleLine();
			field.setText(value);
			field.setHint(hint);
			field.setTextSize(16);
			field.setPadding(dp(14), dp(12), dp(14), dp(12));
			field.setBackground(shape(palette.control));
			field.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			spaced(body, field, 6);
			return field;
		}

		/**
		 * Red tone chosen per theme for contrast; hidden until showInputError fills it.
		 */
		TextView error() {
			int color = palette == Palette.DARK ? 0xFFFFB1A6 : 0xFF9B3327;
			TextView label = label("", 14, color, false);
			label.setVisibility(View.GONE);
			spaced(body, label, 6);
			return label;
		}

		/**
		 * Unlike action, this button does not close the sheet, so the callback can show an error
		 * and keep the input. The keyboard's done key runs the same click.
		 */
		void submit(EditText field, String text, Runnable action) {
			Button primaryButton = actionButton(text, true);
			primaryButton.setOnClickListener(view -> action.run());
			field.setOnEditorActionListener((view, actionId, event) -> {
				if (actionId != EditorInfo.IME_ACTION_DONE) return false;
				primaryButton.performClick();
				return true;
			});
		}

		/**
		 * Width is the screen width minus 28 dp, at most 640 dp; height wraps the content.
		 */
		void show() {
			int width = dp(Math.min(640, getResources().getConfiguration().screenWidthDp - 28));
			openDialog(dialog, width, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	/**
	 * Blank messages fall back to the exception's class name; long ones are cut at 300 characters
	 * plus an ellipsis.
	 */
	private static String reason(Throwable failure) {
		String value = failure.getMessage();
		if (value == null || value.trim().isEmpty()) return failure.getClass().getSimpleName();
		return value.length() > 300 ? value.substring(0, 300) + "…" : value;
	}
}
