/*
 * Guice assisted factory that builds the workflow facade for one host.
 */
package com.drarotro.easycapture.core.facade.bean;

import com.drarotro.easycapture.context.HostContext;

public interface IInvoiceWorkflowFacadeFactory {
	IInvoiceWorkflowFacade create(HostContext hostContext);
}
