/*
 * Builds a database maintenance service bound to one host context.
 */
package com.drarotro.easycapture.core.services.db;

import com.drarotro.easycapture.context.HostContext;

public interface IDBServiceFactory {
	IDbService create(HostContext hostContext);
}
