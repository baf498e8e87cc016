package com.drarotro.common.utils.progression;

import java.util.List;

import org.apache.commons.lang3.EnumUtils;

/** Kinds of progression: a type used as getter has one host-wide indicator, the others one per session. */
public enum ProgressionIndicatorType {
	Template(true),
	Session(false);

	private final boolean typeAsGetter;

	ProgressionIndicatorType(boolean typeAsGetter) {
		this.typeAsGetter = typeAsGetter;
	}

	public boolean useTypeAsGetter() {
		return typeAsGetter;
	}

	public static ProgressionIndicatorType getFromValue(String value) {
		return EnumUtils.getEnum(ProgressionIndicatorType.class, value);
	}

	public static List<ProgressionIndicatorType> getConcernFromValue(String value) {
		if ("ALL_INDICATORS".equals(value))
			return List.of(values());
		ProgressionIndicatorType type = getFromValue(value);
		return type == null ? List.of() : List.of(type);
	}
}
