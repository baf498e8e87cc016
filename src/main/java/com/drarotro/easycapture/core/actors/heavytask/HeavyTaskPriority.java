package com.drarotro.easycapture.core.actors.heavytask;

/**
 * Order in which waiting heavy tasks are taken: HIGH first.
 */
public enum HeavyTaskPriority {
	HIGH,
	NORMAL
}
