/*
 * Downloads a catalog release into the app cache, checking its byte count and SHA-256 while it
 * streams, then has PackageManager parse the archive and compares package name, version code,
 * version name and signer fingerprints with the catalog entry and with any installed copy.
 * Granting is a separate step: grantInstalled takes an id in the form installationId builds,
 * re-reads the package and proceeds only if lastUpdateTime and version code still match. Grants
 * run through a LocalAdb shell, appops for a fixed set of special permissions and pm grant for
 * dangerous ones, and a refreshed PackageInfo then decides which grants took effect.
 */
package ru.welvazo.spaceplace;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.regex.Pattern;

/** Verifies a {@link Catalog.Release} and grants supported permissions to an exact version. */
final class Installer {
    /**
     * A permission name must match this pattern in full before grant puts it into an adb shell
     * command; names with spaces or other characters are skipped.
     */
    private static final Pattern PERMISSION = Pattern.compile("[A-Za-z0-9._]+");
    /**
     * Maps each permission granted through an app-op instead of pm grant to the op name passed to
     * appops set; keys must equal the requested-permission strings exactly.
     */
    private static final Map<String, String> SPECIAL = new LinkedHashMap<>();

    static {
        SPECIAL.put("android.permission.SYSTEM_ALERT_WINDOW", "SYSTEM_ALERT_WINDOW");
        SPECIAL.put("android.permission.WRITE_SETTINGS", "WRITE_SETTINGS");
        SPECIAL.put("android.permission.REQUEST_INSTALL_PACKAGES", "REQUEST_INSTALL_PACKAGES");
        SPECIAL.put("android.permission.MANAGE_EXTERNAL_STORAGE", "MANAGE_EXTERNAL_STORAGE");
        // The op name here differs from the permission's suffix.
        SPECIAL.put("android.permission.PACKAGE_USAGE_STATS", "GET_USAGE_STATS");
    }

    /** Downloads the release while checking size/hash, then validates it against the catalog. */
    static File prepareApk(
            Context context, String packageName, Catalog.Release release,
            Consumer<String> status, IntConsumer progress) throws Exception {
        // Checked before anything is fetched, so an incompatible device never downloads the file.
        if (release.minSdk > Build.VERSION.SDK_INT) {
            throw new IOException("Этой версии нужна более новая версия Android");
        }
        File directory = new File(context.getCacheDir(), "installer");
        // mkdirs failing is only fatal when the directory does not already exist.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Нет папки для загрузки APK");
        }

        // A random name keeps concurrent preparations from writing into the same file.
        File apk = new File(directory, UUID.randomUUID() + ".apk");
        try {
            download(release, apk, progress);
            status.accept("Проверка пакета и подписи…");
            PackageManager packageManager = context.getPackageManager();
            // signingFlag makes the parsed archive carry signatures and, from API 28, signingInfo,
            // which certificates needs.
            PackageInfo archive = packageManager.getPackageArchiveInfo(
                    apk.getPath(), signingFlag());
            if (archive == null) {
                throw new IOException("Android не смог прочитать скачанный APK");
            }
            if (!archive.packageName.equals(packageName)
                    || code(archive) != release.code
                    || !release.version.equals(archive.versionName)) {
                throw new IOException("Имя пакета или версия APK не совпадает с каталогом");
            }
            // List equality on the sorted fingerprints, so release.signers must hold the same
            // lowercase hex values in sorted order.
            if (!certificates(archive).equals(release.signers)) {
                throw new IOException("Сертификат APK не совпадает с каталогом");
            }

            PackageInfo installed = installed(packageManager, packageName, signingFlag());
            if (installed != null) {
                // An equal version code passes, so reinstalling the same version is allowed; only
                // a strictly newer installed copy is rejected.
                if (code(installed) > release.code) {
                    throw new IOException(
                            "Установлена более новая версия. Android не разрешает "
                                    + "обычное понижение версии.");
                }
                List<String> installedSigners = certificates(installed);
                // A signer mismatch is tolerated only for key rotation: the installed app has
                // exactly one signer and the archive's signing history contains it, e.g. installed
                // [A], archive current [B] with history [A, B] passes.
                if (!installedSigners.equals(release.signers)
                        && (installedSigners.size() != 1
                                || !signingHistory(archive).containsAll(installedSigners))) {
                    throw new IOException(
                            "Подпись APK отличается от установленного приложения");
                }
            }
            return apk;
        } catch (Throwable failure) {
            apk.delete();
            throw failure;
        }
    }

    private static void download(
            Catalog.Release release, File apk, IntConsumer progress) throws Exception {
        // The digest is fed the same bytes that are written, so the hash describes the file on
        // disk.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long total = 0;
        int percent = -1;
        try (Catalog.Response response = Catalog.open(release.apk);
             FileOutputStream output = new FileOutputStream(apk)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = response.stream.read(buffer)) != -1) {
                total += read;
                // Stops as soon as the stream passes the declared size, so an oversized response
                // is never fully written.
                if (total > release.size) {
                    throw new IOException("Размер APK превышает указанный в каталоге");
                }
                digest.update(buffer, 0, read);
                output.write(buffer, 0, read);
                // With size 200000, a first read of 65536 bytes gives 32; progress fires only when
                // this whole percentage changes.
                int next = (int) (total * 100 / release.size);
                if (next != percent) {
                    progress.accept(next);
                }
                percent = next;
            }
        }
        // A stream that ended early fails on total, one with altered bytes on the lowercase hex
        // hash.
        if (total != release.size || !hex(digest.digest()).equals(release.sha256)) {
            throw new IOException("Размер или SHA-256 APK не совпадает с каталогом");
        }
    }

    /** Stable identity of a specific installation that permissions are granted to. */
    static String installationId(PackageInfo packageInfo) {
        // A lastUpdateTime of 5000 and version code 42 give "5000:42"; a reinstall or update
        // changes lastUpdateTime, so the id no longer matches.
        return packageInfo.lastUpdateTime + ":" + code(packageInfo);
    }

    /** Grants permissions only after re-checking the current installed version. */
    static String grantInstalled(
            Context context, String packageName, String expectedInstallationId, int adbPort)
            throws Exception {
        PackageManager packageManager = context.getPackageManager();
        // The package is read inside the adb block, so the connection closes on both the mismatch
        // path and the grant path.
        try (LocalAdb adb = LocalAdb.connect(context, adbPort)) {
            // GET_PERMISSIONS fills requestedPermissions and requestedPermissionsFlags, which
            // grant reads.
            PackageInfo current = installed(
                    packageManager, packageName, PackageManager.GET_PERMISSIONS);
            if (current == null
                    || !installationId(current).equals(expectedInstallationId)) {
                throw new IOException(
                        "Версия приложения изменилась. Установите нужную версию через "
                                + "SpacePlace.");
            }
            return grant(packageManager, adb, current);
        }
    }

    /** Grants every eligible permission declared by the exact requested version. */
    private static String grant(
            PackageManager packageManager, LocalAdb adb, PackageInfo packageInfo) {
        // No requested permissions means nothing to grant and no shell commands run.
        if (packageInfo.requestedPermissions == null) {
            return "разрешения не запрошены";
        }
        int granted = 0;
        int special = 0;
        List<String> refused = new ArrayList<>();
        // Indices are sorted rather than names so each still addresses requestedPermissionsFlags;
        // the sort is stable, so [ACCESS_BACKGROUND_LOCATION, X, ACCESS_COARSE_LOCATION] becomes
        // COARSE, X, BACKGROUND.
        List<Integer> order = new ArrayList<>();
        for (int index = 0; index < packageInfo.requestedPermissions.length; index++) {
            order.add(index);
        }
        order.sort(Comparator.comparingInt(
                index -> grantOrder(packageInfo.requestedPermissions[index])));

        // Background permissions are granted after their foreground counterparts.
        List<String> runtime = new ArrayList<>();
        for (int index : order) {
            String permission = packageInfo.requestedPermissions[index];
            if (!PERMISSION.matcher(permission).matches()) {
                continue;
            }
            try {
                String appOp = SPECIAL.get(permission);
                if (appOp != null) {
                    // Called only so a permission this platform lacks throws NameNotFoundException
                    // before appops is run; a special op counts once the shell call returns
                    // without IOException.
                    packageManager.getPermissionInfo(permission, 0);
                    adb.shell("appops set "
                            + LocalAdb.quote(packageInfo.packageName) + " " + appOp + " allow");
                    special++;
                    continue;
                }
                // Already-granted runtime permissions should not be reported as new grants.
                if (isGranted(packageInfo, index)) {
                    continue;
                }
                PermissionInfo permissionInfo =
                        packageManager.getPermissionInfo(permission, 0);
                // Only the base level is compared, so normal and signature permissions are skipped
                // without being counted or reported as refused.
                if ((permissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE)
                        == PermissionInfo.PROTECTION_DANGEROUS) {
                    adb.shell("pm grant "
                            + LocalAdb.quote(packageInfo.packageName)
                            + " " + LocalAdb.quote(permission));
                    // Recorded as attempted; whether it actually took effect is checked after the
                    // loop.
                    runtime.add(permission);
                }
            } catch (PackageManager.NameNotFoundException undefined) {
                // Ignore permissions the platform does not define on this Android version.
            } catch (IOException refusedByAndroid) {
                // A shell failure for either appops or pm grant lands here and is reported.
                refused.add(permission);
            }
        }
        // Re-read after all commands so a pm grant that returned without error but did not stick
        // is moved to the refused list.
        PackageInfo refreshed = installed(
                packageManager, packageInfo.packageName, PackageManager.GET_PERMISSIONS);
        for (String permission : runtime) {
            // indexOf returns -1 for a name no longer requested, which isGranted treats as not
            // granted.
            if (refreshed != null && refreshed.requestedPermissions != null
                    && isGranted(refreshed,
                    Arrays.asList(refreshed.requestedPermissions).indexOf(permission))) {
                granted++;
            } else {
                refused.add(permission);
            }
        }
        return "новых runtime-разрешений: " + granted
                + ", специальных доступов: " + special
                + (refused.isEmpty()
                ? ""
                : "\nAndroid отклонил: " + TextUtils.join(", ", refused));
    }

    private static int grantOrder(String permission) {
        // Rank 0 puts coarse location first, rank 2 puts background permissions last, and
        // everything else sits at 1.
        if (permission.equals("android.permission.ACCESS_COARSE_LOCATION")) {
            return 0;
        }
        if (permission.equals("android.permission.ACCESS_BACKGROUND_LOCATION")
                || permission.equals("android.permission.BODY_SENSORS_BACKGROUND")) {
            return 2;
        }
        return 1;
    }

    private static boolean isGranted(PackageInfo packageInfo, int index) {
        // Guards the -1 from indexOf and a flags array that is null or shorter than the names
        // array.
        return index >= 0
                && packageInfo.requestedPermissionsFlags != null
                && index < packageInfo.requestedPermissionsFlags.length
                && (packageInfo.requestedPermissionsFlags[index]
                        & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0;
    }

    /** Returns null instead of throwing when the package is absent or hidden from the caller. */
    static PackageInfo installed(PackageManager packageManager, String packageName, int flags) {
        try {
            return packageManager.getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException absent) {
            return null;
        }
    }

    /** Version code on APIs before and after Android 9. */
    static long code(PackageInfo packageInfo) {
        // versionCode is an int before API 28; getLongVersionCode also carries the major part.
        return Build.VERSION.SDK_INT >= 28
                ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
    }

    /**
     * Finds a compatible release the installed, signed application can update to.
     * Returns an empty list when no safe update exists or the installed package is the
     * excluded one.
     */
    static List<Catalog.Release> latestUpdate(
            Catalog.App app, PackageInfo installed, String excludedPackageName) {
        // A missing package or the excluded package yields no update.
        if (installed == null || installed.packageName.equals(excludedPackageName)) {
            return Collections.emptyList();
        }
        List<String> signers;
        try {
            signers = certificates(installed);
        } catch (NoSuchAlgorithmException failure) {
            return Collections.emptyList();
        }
        // An app with no readable signers is never matched, even against a release whose signer
        // list is also empty.
        if (signers.isEmpty()) {
            return Collections.emptyList();
        }
        long currentCode = code(installed);
        // Releases are stored newest-first, so the first break skips every older version.
        for (Map.Entry<Long, Map<URI, Catalog.Release>> entry : app.releases.entrySet()) {
            if (entry.getKey() <= currentCode) {
                break;
            }
            List<Catalog.Release> releases = new ArrayList<>();
            for (Catalog.Release candidate : entry.getValue().values()) {
                if (candidate.minSdk <= Build.VERSION.SDK_INT
                        && signers.equals(candidate.signers)) {
                    releases.add(candidate);
                }
            }
            if (!releases.isEmpty()) {
                return releases;
            }
        }
        return Collections.emptyList();
    }

    static boolean hasSigners(PackageInfo packageInfo, List<String> expectedSigners) {
        try {
            // A missing SHA-256 implementation counts as a mismatch rather than an error.
            return certificates(packageInfo).equals(expectedSigners);
        } catch (NoSuchAlgorithmException failure) {
            return false;
        }
    }

    static int signingFlag() {
        // Both flags from API 28 so signingInfo is filled while signatures stays available for the
        // fallback below.
        return Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES
                : PackageManager.GET_SIGNATURES;
    }

    /** Sorted SHA-256 fingerprints of the current APK contents signers. */
    private static List<String> certificates(PackageInfo packageInfo)
            throws NoSuchAlgorithmException {
        // Without signingInfo, the legacy signatures array is used instead.
        if (Build.VERSION.SDK_INT >= 28 && packageInfo.signingInfo != null) {
            return fingerprints(packageInfo.signingInfo.getApkContentsSigners());
        }
        return fingerprints(packageInfo.signatures);
    }

    private static List<String> signingHistory(PackageInfo packageInfo)
            throws NoSuchAlgorithmException {
        if (Build.VERSION.SDK_INT >= 28 && packageInfo.signingInfo != null) {
            // Past and current certificates, used by prepareApk to accept a rotated key; before
            // API 28 this is just the current signatures.
            return fingerprints(packageInfo.signingInfo.getSigningCertificateHistory());
        }
        return fingerprints(packageInfo.signatures);
    }

    private static List<String> fingerprints(Signature[] signatures)
            throws NoSuchAlgorithmException {
        List<String> result = new ArrayList<>();
        if (signatures != null) {
            // One digest instance is reused, since digest() resets it after each signature.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (Signature signature : signatures) {
                result.add(hex(digest.digest(signature.toByteArray())));
            }
        }
        // Sorting makes comparisons independent of the order Android reports multiple signers in;
        // a null array gives an empty list.
        Collections.sort(result);
        return result;
    }

    static String hex(byte[] bytes) {
        char[] characters = new char[bytes.length * 2];
        for (int index = 0; index < bytes.length; index++) {
            // Masking with 0xff turns a negative byte such as -1 into 255, giving "ff" rather than
            // a negative index; 10 gives "0a".
            int value = bytes[index] & 0xff;
            characters[index * 2] = "0123456789abcdef".charAt(value >>> 4);
            characters[index * 2 + 1] = "0123456789abcdef".charAt(value & 15);
        }
        return new String(characters);
    }
}
