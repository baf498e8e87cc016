/*
 * Returns the trimmed content of /etc/machine-id when it is readable and not blank; otherwise a
 * SHA-256 hex of the host name followed by the hardware addresses, and null if any step throws.
 */
package com.drarotro.easycapture.context;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HexFormat;
import java.util.TreeSet;

/** Identifier of the machine the server runs on, sent to the licence server. */
final class MachineID {

	private MachineID() {
	}

	static String get() {
		try {
			Path machineId = Path.of("/etc/machine-id");
			String id = Files.isReadable(machineId) ? Files.readString(machineId).trim() : "";
			if (!id.isEmpty())
				return id;
			// The TreeSet sorts addresses so the hash does not depend on interface order; host
			// "srv" with one address gives "srv[0a1b2c3d4e5f]" before hashing.
			TreeSet<String> parts = new TreeSet<>();
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (ni.getHardwareAddress() != null)
					parts.add(HexFormat.of().formatHex(ni.getHardwareAddress()));
			}
			String source = InetAddress.getLocalHost().getHostName() + parts;
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			return null;
		}
	}
}
