/*
 * Factory giving the ITemplateKeywordService that works on one host's context.
 */
package com.drarotro.easycapture.core.services.keyword;

import com.drarotro.easycapture.context.HostContext;

public interface ITemplateKeywordServiceFactory {
	ITemplateKeywordService create(HostContext hostContext);
}
