package stubs;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Fills a gap of the host: Android's APK signature (v2/v3) verifier reads the APK through memory
 * maps that Robolectric cannot build. This feeds the same bytes to the digester from positional
 * file reads.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMemoryMappedFileDataSource {
	@RealObject private Object real;

	@Implementation
	protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester,
		long offset, int size) throws Exception {
		FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
		long position = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
		ByteBuffer buffer = ByteBuffer.allocate(size);
		// The channel is not closed: that would close the verifier's descriptor.
		FileChannel channel = new FileInputStream(fd).getChannel();
		while (buffer.hasRemaining())
			if (channel.read(buffer, position + buffer.position()) < 0) throw new IOException("Short APK");
		buffer.flip();
		Method consume = Class.forName("android.util.apk.DataDigester", true, digester.getClass().getClassLoader())
			.getMethod("consume", ByteBuffer.class);
		consume.setAccessible(true);
		consume.invoke(digester, buffer);
	}
}
