package com.drarotro.common.utils.crypto;

import java.util.Arrays;

/** Digest algorithms accepted for checksums and the log chain. */
public enum SupportedDigestAlgo {
	MD5, SHA1, SHA256, SHA512;

	public static final SupportedDigestAlgo DEFAULT_ALGO = SHA256;

	/** The JCA name. */
	public String getAlgoName() {
		return this == MD5 ? "MD5" : name().replace("SHA", "SHA-");
	}

	/** Accepts the constant or the JCA name, case-insensitive, with or without the dash. */
	public static SupportedDigestAlgo build(String name) throws UnsupportedDigestAlgo {
		String n = name == null ? "" : name.replace("-", "").trim();
		return Arrays.stream(values()).filter(a -> a.name().equalsIgnoreCase(n)).findFirst().orElseThrow(() -> new UnsupportedDigestAlgo(name));
	}

	public static class UnsupportedDigestAlgo extends Exception {
		public UnsupportedDigestAlgo(String name) {
			super("Unsupported digest algorithm: " + name);
		}
	}
}
