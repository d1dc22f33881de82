/*
 * Checks, under Robolectric, the checks that Installer.prepareApk runs on a downloaded APK and the
 * release that Installer.latestUpdate picks from a catalog app. Each case builds a Catalog.Release
 * from JSON. One field differs from the values that match a sample notes APK. prepare turns the
 * outcome into "ready" or the thrown message, so an expected rejection compares as a plain string.
 * Installed apps are faked in Robolectric's package manager, either from a real APK through
 * installApk or with a chosen signature.
 */
package ru.welvazo.spaceplace;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.io.File;
import java.net.URI;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.welvazo.spaceplace.Device.*;

@RunWith(RobolectricTestRunner.class)
public class InstallerTest {
	/**
	 * SHA-256 values in hex: SIGNER goes in as signerSha256 of every release below, NOTES_1 as
	 * sha256 of notes-1.apk, and NOTES_2 as sha256 of notes-2.apk and of the made-up notes-3
	 * release.
	 */
	private static final String SIGNER = "7fd31d8ed9f238961d8c4b1f2211d2d2e68be530f5e476d568d917d2caed606f";
	private static final String NOTES_1 = "8471b9826026fe97aff96b82306b3828e42892aa7472ad131a73825900564489";
	private static final String NOTES_2 = "b8d9716d84e79bae4fb8a6f3777b77f45a0c81ad6fccdf2f59619c38f679ad0c";
	@ClassRule public static final ExternalResource SAMPLE_CATALOG = sampleCatalog();

	/**
	 * Each argument becomes the catalog key of the same meaning. The signer goes in as a
	 * one-element array, and the release is tied to the sample catalog URI together with the
	 * string "Пример".
	 */
	private static Catalog.Release release(String apk, String version, long code, int minSdk, long size,
		String sha256, String signer) throws Exception {
		return new Catalog.Release(new JSONObject().put("versionName", version).put("versionCode", code)
			.put("minSdk", minSdk).put("size", size).put("apk", apk).put("sha256", sha256)
			.put("signerSha256", new JSONArray().put(signer)), "Пример", URI.create(SAMPLE));
	}

	/**
	 * Gives "ready" when prepareApk returns a file that exists, and "missing" otherwise. Any
	 * exception becomes its message, so a rejected release shows up as the text the user would
	 * see. Status and progress callbacks are ignored.
	 */
	private static String prepare(String packageName, Catalog.Release release) {
		try {
			return Installer.prepareApk(RuntimeEnvironment.getApplication(), packageName, release, status -> {},
				percent -> {}).exists() ? "ready" : "missing";
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	/**
	 * Registers ru.example.notes at version code 1, carrying only the given signature, so that
	 * signer rules can be tested without building an APK.
	 */
	private static PackageInfo installNotesSignedBy(Signature signer) {
		PackageInfo notes = new PackageInfo();
		notes.packageName = "ru.example.notes";
		notes.setLongVersionCode(1);
		notes.signatures = new Signature[] {signer};
		shadowOf(packageManager()).installPackage(notes);
		return notes;
	}

	@Test public void prepareApkChecksSdkSizeHashPackageVersionAndSigner() throws Exception {
		String notes = "ru.example.notes";
		// A size of 8534 with hash NOTES_1 lets notes-1.apk pass. Raising minSdk to 99, above the
		// test device's SDK, makes only the SDK check fail.
		assertEquals("ready", prepare(notes, release("apk/notes-1.apk", "1.0", 1, 26, 8534, NOTES_1, SIGNER)));
		assertEquals("Этой версии нужна более новая версия Android",
			prepare(notes, release("apk/notes-1.apk", "1.0", 1, 99, 8534, NOTES_1, SIGNER)));
		// A catalog size one byte below the file trips the size limit. A size one byte above gets
		// past that limit and then fails at the combined size-or-hash comparison.
		assertEquals("Размер APK превышает указанный в каталоге",
			prepare(notes, release("apk/notes-1.apk", "1.0", 1, 26, 8533, NOTES_1, SIGNER)));
		assertEquals("Размер или SHA-256 APK не совпадает с каталогом",
			prepare(notes, release("apk/notes-1.apk", "1.0", 1, 26, 8535, NOTES_1, SIGNER)));
		// Package name, versionName and versionCode each differ from the APK in turn, and all
		// three give this one message.
		String mismatch = "Имя пакета или версия APK не совпадает с каталогом";
		assertEquals(mismatch, prepare("ru.example.radio", release("apk/notes-1.apk", "1.0", 1, 26, 8534, NOTES_1, SIGNER)));
		assertEquals(mismatch, prepare(notes, release("apk/notes-1.apk", "1.1", 1, 26, 8534, NOTES_1, SIGNER)));
		assertEquals(mismatch, prepare(notes, release("apk/notes-1.apk", "1.0", 2, 26, 8534, NOTES_1, SIGNER)));
		assertEquals("Сертификат APK не совпадает с каталогом",
			prepare(notes, release("apk/notes-1.apk", "1.0", 1, 26, 8534, NOTES_1, "0".repeat(64))));
		// Eight preparations leave exactly one entry in the installer cache folder.
		assertEquals(1, new File(RuntimeEnvironment.getApplication().getCacheDir(), "installer").list().length);
	}

	@Test public void anInstalledAppAllowsNoDowngradeAndOnlyARotatedSigner() throws Exception {
		Catalog.Release notes2 = release("apk/notes-2.apk", "1.1", 2, 26, 12624, NOTES_2, SIGNER);
		// With code 2 installed, offering code 1 is refused as a downgrade, while the same code 2
		// is still prepared.
		installApk(new File("stubs/www/catalog/apk/notes-2.apk"));
		assertEquals("Установлена более новая версия. Android не разрешает обычное понижение версии.",
			prepare("ru.example.notes", release("apk/notes-1.apk", "1.0", 1, 26, 8534, NOTES_1, SIGNER)));
		assertEquals("ready", prepare("ru.example.notes", notes2));
		// The first certificate in notes-2's signing history: an install signed with it must still
		// accept notes-2, while an unrelated signature is refused.
		Signature oldKey = packageManager().getPackageArchiveInfo("stubs/www/catalog/apk/notes-2.apk",
			Installer.signingFlag()).signingInfo.getSigningCertificateHistory()[0];
		installNotesSignedBy(oldKey);
		assertEquals("ready", prepare("ru.example.notes", notes2));
		installNotesSignedBy(new Signature("0102"));
		assertEquals("Подпись APK отличается от установленного приложения", prepare("ru.example.notes", notes2));
	}

	@Test public void latestUpdateOffersTheNewestCompatibleReleaseSignedAlike() throws Exception {
		// The first merged app of the sample catalog is the notes app. With notes-1 installed, its
		// update is the release with code 2.
		Catalog.App app = Catalog.merge(Catalog.load(URI.create(SAMPLE)), java.util.Map.of()).get(0);
		assertEquals("ru.example.notes", app.listing.packageName);
		PackageInfo installed = installApk(new File("stubs/www/catalog/apk/notes-1.apk"));
		assertEquals(2, Installer.latestUpdate(app, installed, "ru.welvazo.spaceplace").get(0).code);
		// Passing the app's own package name as the third argument yields no update.
		assertTrue(Installer.latestUpdate(app, installed, "ru.example.notes").isEmpty());
		// A code-3 release that needs SDK 99 is added under the sample source. latestUpdate skips
		// it and still offers code 2.
		app.releases.put(3L, java.util.Map.of(URI.create(SAMPLE),
			release("apk/notes-3.apk", "1.2", 3, 99, 1, NOTES_2, SIGNER)));
		assertEquals(2, Installer.latestUpdate(app, installed, "").get(0).code);
		// An install with a foreign signature and an install already at code 2 both get an empty
		// list.
		assertTrue(Installer.latestUpdate(app, installNotesSignedBy(new Signature("0102")), "").isEmpty());
		assertEquals(List.of(), Installer.latestUpdate(app, installApk(new File("stubs/www/catalog/apk/notes-2.apk")), ""));
	}
}
