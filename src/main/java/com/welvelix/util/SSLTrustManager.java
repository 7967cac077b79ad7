/*
 * Wraps the first X509TrustManager of the platform's default TrustManagerFactory, which
 * getInstanceList initialises with a null KeyStore so that the platform's own trusted certificates
 * apply. Client checks and accepted issuers go straight to that manager. A failed server check
 * first looks in the static set of accepted leaf certificates and only then asks the listener,
 * using a text built by describe and fingerprint. The set is static and shared by every instance,
 * so an ALWAYS answer given during one connection also covers later ones.
 */
package com.welvelix.util;

import android.content.Context;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts what the platform trusts. A server chain the platform rejects is described to the
 * OnTrustListener, which may accept it once or for the rest of this process.
 */
public class SSLTrustManager implements X509TrustManager {

	public enum Decision {
		ALWAYS, ONCE, NEVER
	}

	public interface OnTrustListener {
		Decision onTrustDecision(String chainMessage, String authType);
	}

	/** Server certificates accepted with ALWAYS. */
	private static final Set<X509Certificate> sAccepted = Collections.synchronizedSet(new HashSet<X509Certificate>());

	private final X509TrustManager mDefault;
	private final OnTrustListener mListener;

	private SSLTrustManager(X509TrustManager platform, OnTrustListener listener) {
		mDefault = platform;
		mListener = listener;
	}

	public static TrustManager[] getInstanceList(Context ctx, OnTrustListener listener) throws GeneralSecurityException {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore) null);
		for (TrustManager tm : tmf.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				return new TrustManager[] { new SSLTrustManager((X509TrustManager) tm, listener) };
			}
		}
		throw new GeneralSecurityException("no X509TrustManager on this platform");
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		mDefault.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		try {
			mDefault.checkServerTrusted(chain, authType);
		} catch (CertificateException e) {
			// A null or empty chain has no leaf certificate to remember or show, so the platform's
			// exception is rethrown unchanged.
			if (chain == null || chain.length == 0) {
				throw e;
			}
			// Only the leaf, chain[0], is remembered, so a later chain with the same leaf passes
			// without asking, whatever intermediates come with it.
			if (sAccepted.contains(chain[0])) {
				return;
			}
			// With no listener the answer is NEVER, so the platform's verdict stands.
			Decision decision = mListener == null ? Decision.NEVER
					: mListener.onTrustDecision(describe(chain, e), authType);
			if (decision == Decision.ALWAYS) {
				sAccepted.add(chain[0]);
			} else if (decision != Decision.ONCE) {
				throw e;
			}
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return mDefault.getAcceptedIssuers();
	}

	private static String describe(X509Certificate[] chain, CertificateException reason) {
		// String.valueOf turns a null message into the text null instead of failing.
		StringBuilder sb = new StringBuilder(String.valueOf(reason.getMessage()));
		for (X509Certificate cert : chain) {
			sb.append("\n\nSubject: ").append(cert.getSubjectDN());
			sb.append("\nIssuer: ").append(cert.getIssuerDN());
			sb.append("\nValid: ").append(cert.getNotBefore()).append(" - ").append(cert.getNotAfter());
			sb.append("\nSHA-256: ").append(fingerprint(cert));
		}
		return sb.toString();
	}

	private static String fingerprint(X509Certificate cert) {
		try {
			// Each byte becomes two upper-case hex digits joined by colons. For example, bytes
			// 0x0A and 0xFF give 0A:FF, and a 32-byte SHA-256 digest gives 95 characters.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(cert.getEncoded());
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				if (sb.length() > 0) {
					sb.append(':');
				}
				sb.append(String.format("%02X", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "?";
		}
	}
}
