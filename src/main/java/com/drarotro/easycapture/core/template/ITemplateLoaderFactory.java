/*
 * Builds a template loader bound to the given host context.
 */
package com.drarotro.easycapture.core.template;

import com.drarotro.easycapture.context.HostContext;

public interface ITemplateLoaderFactory {
	ITemplateLoader create(HostContext hostContext);
}
