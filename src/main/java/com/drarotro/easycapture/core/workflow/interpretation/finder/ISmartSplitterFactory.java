/*
 * Creates a smart splitter bound to a given host context.
 */
package com.drarotro.easycapture.core.workflow.interpretation.finder;

import com.drarotro.easycapture.context.HostContext;

public interface ISmartSplitterFactory {
	ISmartSplitter create(HostContext hostContext);
}
