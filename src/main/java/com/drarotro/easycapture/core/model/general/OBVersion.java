package com.drarotro.easycapture.core.model.general;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.commons.lang3.math.NumberUtils;

/** A dotted version number such as 1.4.2; parts that are not numbers count as 0. */
public class OBVersion {

	private final Integer[] parts;

	public OBVersion(String version) {
		this(Arrays.stream(version.split("\\.")).map(p -> NumberUtils.toInt(p.trim())).toArray(Integer[]::new));
	}

	public OBVersion(Integer[] parts) {
		this.parts = parts;
	}

	@JsonValue
	@Override
	public String toString() {
		return Arrays.stream(parts).map(String::valueOf).collect(Collectors.joining("."));
	}
}
