/*
 * Hashes a file or a UTF-8 string with the algorithm named by a SupportedDigestAlgo and returns
 * the digest as lower-case hex; both paths share one lookup that turns a missing algorithm into an
 * unchecked IllegalStateException.
 */
package com.drarotro.common.utils.crypto;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** Lower-case hex digests of files and UTF-8 texts. */
public final class CryptoUtil {

	public static String generateDigestFromFile(File file, SupportedDigestAlgo algo) throws IOException {
		MessageDigest md = digest(algo);
		// DigestInputStream feeds every byte read into md, so draining it into a null stream
		// hashes the whole file without holding it in memory; try-with-resources closes the file
		// even when reading fails.
		try (InputStream in = new DigestInputStream(Files.newInputStream(file.toPath()), md)) {
			in.transferTo(OutputStream.nullOutputStream());
		}
		return HexFormat.of().formatHex(md.digest());
	}

	public static String generateDigest(String text, SupportedDigestAlgo algo) {
		return HexFormat.of().formatHex(digest(algo).digest(text.getBytes(StandardCharsets.UTF_8)));
	}

	private static MessageDigest digest(SupportedDigestAlgo algo) {
		try {
			return MessageDigest.getInstance(algo.getAlgoName());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
