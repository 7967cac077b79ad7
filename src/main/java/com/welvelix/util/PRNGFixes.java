package com.welvelix.util;

import android.os.Build;
import android.os.Process;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;
import java.security.Security;

/**
 * Works around the weak random numbers of Android 4.1 to 4.3 (SDK 16 to 18): OpenSSL's PRNG is
 * seeded once in the zygote and then shared by every app process, and SecureRandom falls back to
 * a predictable seed. Seeds OpenSSL per process and makes /dev/urandom the default SecureRandom.
 * Other releases (and plain JVMs) are not affected and are left alone.
 */
public final class PRNGFixes {

	private static final File URANDOM = new File("/dev/urandom");
	private static boolean sApplied;

	private PRNGFixes() {
	}

	/**
	 * @throws SecurityException if the fix is needed but cannot be applied
	 */
	public static synchronized void apply() {
		int sdk = Build.VERSION.SDK_INT;
		if (sApplied || sdk < 16 || sdk > 18) {
			return;
		}
		seedOpenSSL();
		installUrandomProvider();
		sApplied = true;
	}

	private static void seedOpenSSL() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream seed = new DataOutputStream(bytes);
			seed.writeLong(System.currentTimeMillis());
			seed.writeLong(System.nanoTime());
			seed.writeInt(Process.myPid());
			seed.writeInt(Process.myUid());
			seed.writeUTF(String.valueOf(Build.FINGERPRINT));
			seed.close();
			Class<?> crypto = Class.forName("org.apache.harmony.xnet.provider.jsse.NativeCrypto");
			crypto.getMethod("RAND_seed", byte[].class).invoke(null, (Object) bytes.toByteArray());
			int read = (Integer) crypto.getMethod("RAND_load_file", String.class, long.class)
					.invoke(null, URANDOM.getPath(), 1024L);
			if (read != 1024) {
				throw new IOException("read " + read + " bytes of " + URANDOM);
			}
		} catch (Exception e) {
			throw new SecurityException("Failed to seed OpenSSL PRNG", e);
		}
	}

	private static void installUrandomProvider() {
		Provider[] providers = Security.getProviders("SecureRandom.SHA1PRNG");
		if (providers == null || providers.length == 0 || !(providers[0] instanceof UrandomProvider)) {
			Security.insertProviderAt(new UrandomProvider(), 1);
		}
		if (!(new SecureRandom().getProvider() instanceof UrandomProvider)) {
			throw new SecurityException("new SecureRandom() is not backed by " + URANDOM);
		}
	}

	private static class UrandomProvider extends Provider {
		@SuppressWarnings("deprecation")
		UrandomProvider() {
			super("UrandomPRNG", 1.0, "SHA1PRNG backed by /dev/urandom");
			put("SecureRandom.SHA1PRNG", UrandomSecureRandom.class.getName());
			put("SecureRandom.SHA1PRNG ImplementedIn", "Software");
		}
	}

	/**
	 * Reads from /dev/urandom; a seed is written to it, which mixes it into the kernel pool.
	 */
	public static class UrandomSecureRandom extends SecureRandomSpi {
		private static final Object LOCK = new Object();
		private static DataInputStream sIn;
		private static OutputStream sOut;

		@Override
		protected void engineSetSeed(byte[] seed) {
			try {
				synchronized (LOCK) {
					if (sOut == null) {
						sOut = new FileOutputStream(URANDOM);
					}
					sOut.write(seed);
					sOut.flush();
				}
			} catch (IOException e) {
				// mixing in a seed is optional
			}
		}

		@Override
		protected void engineNextBytes(byte[] bytes) {
			try {
				synchronized (LOCK) {
					if (sIn == null) {
						sIn = new DataInputStream(new FileInputStream(URANDOM));
					}
					sIn.readFully(bytes);
				}
			} catch (IOException e) {
				throw new SecurityException("Failed to read " + URANDOM, e);
			}
		}

		@Override
		protected byte[] engineGenerateSeed(int numBytes) {
			byte[] seed = new byte[numBytes];
			engineNextBytes(seed);
			return seed;
		}
	}
}
