package com.drarotro.easycapture.context.configuration;

/**
 * What a host is set up for: full accounting capture, or index capture (video-coding) only.
 */
public enum ApplicationMode {
	ACCOUNTING,
	VIDEOCODAGE
}
