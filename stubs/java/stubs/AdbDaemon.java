/*
 * Serves a small ADB transport on a loopback port. For each connection it sends an AUTH token and
 * keeps challenging until a known key signs it or a new key is accepted. After that it answers
 * each shell: open by running a few commands against the Robolectric device. The output goes back
 * in WRTE packets of up to 4096 bytes, and each packet waits for an OKAY.
 */
package stubs;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the head unit's ADB daemon, a device part that can't be had here. It listens on a
 * loopback port, speaks the ADB transport (CNXN, AUTH token / signature / public key, OPEN shell:,
 * WRTE / OKAY, CLSE) and runs the shell commands that SpacePlace sends (getprop, pm grant,
 * appops set, printf of $?) against the Robolectric device.
 */
public final class AdbDaemon implements AutoCloseable {
	private static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f;
	private static final int OKAY = 0x59414b4f, CLSE = 0x45534c43, WRTE = 0x45545257;
	private static final byte[] SHA1_DIGEST_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e,
		0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};
	private static final String STATUS = "\0$?";

	private final Context device;
	private final ServerSocket server;
	private final List<PublicKey> acceptedKeys = new CopyOnWriteArrayList<>();
	private final SecureRandom random = new SecureRandom();
	/** Plays the user at the device's key prompt: true allows a new key, false refuses it. */
	public volatile boolean allowNewKeys = true;

	public AdbDaemon(Context device) throws IOException {
		this.device = device;
		server = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket client = server.accept();
					Thread session = new Thread(() -> serve(client), "adbd session");
					session.setDaemon(true);
					session.start();
				} catch (IOException closed) {
					return;
				}
			}
		}, "adbd");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** The port that the app's "adbPort" setting takes. */
	public int port() {
		return server.getLocalPort();
	}

	@Override public void close() throws IOException {
		server.close();
	}

	private void serve(Socket client) {
		try (client) {
			DataInputStream input = new DataInputStream(client.getInputStream());
			OutputStream output = client.getOutputStream();
			byte[] token = new byte[20];
			boolean online = false;
			int nextChannel = 1;
			while (true) {
				int[] header = new int[6];
				byte[] data = read(input, header);
				int command = header[0];
				if (command == CNXN || (command == AUTH && header[1] == 2 && !signedBy(token, data))) {
					random.nextBytes(token);
					send(output, AUTH, 1, 0, token);
				} else if (command == AUTH && (header[1] == 2 || header[1] == 3)) {
					if (header[1] == 3) {
						if (!allowNewKeys) {
							random.nextBytes(token);
							send(output, AUTH, 1, 0, token);
							continue;
						}
						acceptedKeys.add(publicKey(data));
					}
					online = true;
					send(output, CNXN, 0x01000000, 256 * 1024, ascii("device::\0"));
				} else if (command == OPEN && online) {
					String destination = new String(data, StandardCharsets.UTF_8).replace("\0", "");
					// Only shell: is served here, and any other destination ends the whole
					// connection, whereas adbd offers many other services.
					if (!destination.startsWith("shell:")) return;
					int local = header[1], remote = nextChannel++;
					send(output, OKAY, remote, local, new byte[0]);
					byte[] result = shell(destination.substring(6)).getBytes(StandardCharsets.UTF_8);
					for (int offset = 0; offset < result.length; offset += 4096) {
						send(output, WRTE, remote, local,
							Arrays.copyOfRange(result, offset, Math.min(result.length, offset + 4096)));
						if (read(input, header).length != 0 || header[0] != OKAY) return;
					}
					send(output, CLSE, remote, local, new byte[0]);
				} else if (command != CLSE) return;
			}
		} catch (Exception ended) {
			// The client went away or broke the protocol: the session ends, as adbd drops it.
		}
	}

	private boolean signedBy(byte[] token, byte[] signature) {
		for (PublicKey key : acceptedKeys) {
			try {
				Signature check = Signature.getInstance("NONEwithRSA");
				check.initVerify(key);
				check.update(SHA1_DIGEST_INFO);
				check.update(token);
				if (check.verify(signature)) return true;
			} catch (Exception wrongKey) {
				// Tries the next key.
			}
		}
		return false;
	}

	/** Reads adb's key form: base64 of word count, n0inv, modulus, R^2, exponent; then a name. */
	private static PublicKey publicKey(byte[] data) throws Exception {
		String text = new String(data, StandardCharsets.US_ASCII);
		ByteBuffer key = ByteBuffer.wrap(Base64.getDecoder().decode(text.substring(0, text.indexOf(' '))))
			.order(ByteOrder.LITTLE_ENDIAN);
		int words = key.getInt();
		key.getInt();
		byte[] modulus = new byte[words * 4];
		for (int i = modulus.length - 1; i >= 0; i--) modulus[i] = key.get();
		key.position(key.position() + words * 4);
		return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
			new BigInteger(1, modulus), BigInteger.valueOf(key.getInt())));
	}

	/** Runs a command line of words in POSIX single quotes or bare, split by ';'. */
	private String shell(String line) {
		// Unlike a real shell, this parser understands only single quotes, backslash escapes, bare
		// words, ';' and a standalone $?. Pipes, double quotes and other expansions are kept as
		// literal characters.
		List<List<String>> commands = new ArrayList<>();
		List<String> words = new ArrayList<>();
		StringBuilder word = null;
		for (int i = 0; i <= line.length(); i++) {
			char next = i < line.length() ? line.charAt(i) : ';';
			if (next == '\'') {
				int end = line.indexOf('\'', i + 1);
				if (end < 0) end = line.length();
				if (word == null) word = new StringBuilder();
				word.append(line, i + 1, end);
				i = end;
			} else if (next == '\\' && i + 1 < line.length()) {
				if (word == null) word = new StringBuilder();
				word.append(line.charAt(++i));
			} else if (next == '$' && line.startsWith("$?", i) && word == null) {
				word = new StringBuilder(STATUS);
				i++;
			} else if (Character.isWhitespace(next) || next == ';') {
				if (word != null) words.add(word.toString());
				word = null;
				if (next == ';') {
					commands.add(words);
					words = new ArrayList<>();
				}
			} else {
				if (word == null) word = new StringBuilder();
				word.append(next);
			}
		}
		StringBuilder output = new StringBuilder();
		int status = 0;
		for (List<String> command : commands) {
			if (command.isEmpty()) continue;
			for (int i = 0; i < command.size(); i++)
				if (command.get(i).equals(STATUS)) command.set(i, String.valueOf(status));
			status = run(command, output);
		}
		return output.toString();
	}

	private int run(List<String> command, StringBuilder output) {
		String line = String.join(" ", command);
		// Only this one getprop query is answered. Any other getprop, and any command other than
		// printf, a four-word pm grant or appops set ... allow, gets exit status 127 as if not
		// found, unlike the device shell.
		if (line.equals("getprop ro.build.version.sdk")) {
			output.append(Build.VERSION.SDK_INT).append('\n');
			return 0;
		}
		if (command.get(0).equals("printf") && command.size() > 1) {
			// printf here handles only %s and backslash-n; any other directive or escape is copied
			// as it is.
			String format = command.get(1).replace("\\n", "\n");
			int argument = 2;
			for (int at = format.indexOf("%s"); at >= 0; at = format.indexOf("%s")) {
				String value = argument < command.size() ? command.get(argument++) : "";
				output.append(format, 0, at).append(value);
				format = format.substring(at + 2);
			}
			output.append(format);
			return 0;
		}
		try {
			if (command.size() == 4 && line.startsWith("pm grant ")) grant(command.get(2), command.get(3));
			else if (command.size() == 5 && line.startsWith("appops set ") && command.get(4).equals("allow")) {
				String packageName = command.get(2);
				int uid = device.getPackageManager().getApplicationInfo(packageName, 0).uid;
				device.getSystemService(AppOpsManager.class).setMode(
					AppOpsManager.strDebugOpToOp(command.get(3)), uid, packageName, AppOpsManager.MODE_ALLOWED);
			} else {
				output.append("/system/bin/sh: ").append(command.get(0)).append(": inaccessible or not found\n");
				return 127;
			}
			return 0;
		} catch (Exception refused) {
			output.append("Exception occurred while executing: ").append(refused).append('\n');
			return 255;
		}
	}

	/** Grants a dangerous permission that the package requests, as "pm grant" does. */
	private void grant(String packageName, String permission) throws Exception {
		PackageManager packageManager = device.getPackageManager();
		PackageInfo info = shadowOf(packageManager).getInternalMutablePackageInfo(packageName);
		if (info == null) throw new IllegalArgumentException("Unknown package: " + packageName);
		int index = info.requestedPermissions == null ? -1
			: Arrays.asList(info.requestedPermissions).indexOf(permission);
		if (index < 0)
			throw new SecurityException("Package " + packageName + " has not requested permission " + permission);
		PermissionInfo definition = packageManager.getPermissionInfo(permission, 0);
		if ((definition.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) != PermissionInfo.PROTECTION_DANGEROUS)
			throw new SecurityException("Permission " + permission + " requested by " + packageName
				+ " is not a changeable permission type");
		// Android takes runtime grants to an app that targets SDK 22 or lower without doing anything.
		if (info.applicationInfo != null && info.applicationInfo.targetSdkVersion < 23) return;
		if (info.requestedPermissionsFlags == null)
			info.requestedPermissionsFlags = new int[info.requestedPermissions.length];
		info.requestedPermissionsFlags[index] |= PackageInfo.REQUESTED_PERMISSION_GRANTED;
	}

	private static byte[] read(DataInputStream input, int[] header) throws IOException {
		byte[] raw = new byte[24];
		input.readFully(raw);
		ByteBuffer buffer = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < 6; i++) header[i] = buffer.getInt();
		if (header[5] != ~header[0] || header[3] < 0 || header[3] > 1024 * 1024)
			throw new IOException("bad header");
		byte[] data = new byte[header[3]];
		input.readFully(data);
		return data;
	}

	private static void send(OutputStream output, int command, int first, int second, byte[] data)
		throws IOException {
		int sum = 0;
		for (byte value : data) sum += value & 0xff;
		ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
		header.putInt(command).putInt(first).putInt(second).putInt(data.length).putInt(sum).putInt(~command);
		output.write(header.array());
		output.write(data);
		output.flush();
	}

	private static byte[] ascii(String value) {
		return value.getBytes(StandardCharsets.US_ASCII);
	}
}
