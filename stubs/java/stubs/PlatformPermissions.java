package stubs;

import android.content.Context;
import android.content.pm.PermissionInfo;

import static org.robolectric.Shadows.shadowOf;

/**
 * Fills a gap of the host: Robolectric's package manager defines none of Android's own
 * permissions. This defines the ones that the sample apps request, with Android's protection
 * levels: a dangerous one and a special (app op) one.
 */
public final class PlatformPermissions {
	private PlatformPermissions() {}

	public static void define(Context device) {
		define(device, "android.permission.ACCESS_FINE_LOCATION", PermissionInfo.PROTECTION_DANGEROUS);
		define(device, "android.permission.SYSTEM_ALERT_WINDOW",
			PermissionInfo.PROTECTION_SIGNATURE | PermissionInfo.PROTECTION_FLAG_APPOP);
	}

	private static void define(Context device, String name, int protectionLevel) {
		PermissionInfo permission = new PermissionInfo();
		permission.name = name;
		permission.packageName = "android";
		permission.protectionLevel = protectionLevel;
		shadowOf(device.getPackageManager()).addPermissionInfo(permission);
	}
}
