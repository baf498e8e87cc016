/*
 * Builds a template-of-account-entry builder service bound to one HostContext.
 */
package com.drarotro.easycapture.core.services.accounting.templatebuilder;

import com.drarotro.easycapture.context.HostContext;

public interface ITemplateAEBuilderServiceFactory {
	ITemplateAEBuilderService create(HostContext hostContext);
}
