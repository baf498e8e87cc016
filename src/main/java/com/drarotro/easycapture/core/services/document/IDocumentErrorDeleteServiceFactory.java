/*
 * Factory giving the IDocumentErrorDeleteService that works on one host's context.
 */
package com.drarotro.easycapture.core.services.document;

import com.drarotro.easycapture.context.HostContext;

public interface IDocumentErrorDeleteServiceFactory {
	IDocumentErrorDeleteService create(HostContext hostContext);
}
