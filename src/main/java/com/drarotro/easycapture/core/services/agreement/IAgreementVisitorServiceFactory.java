/*
 * Builds an agreement visitor bound to one HostContext and to the user whose answers it records.
 */
package com.drarotro.easycapture.core.services.agreement;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.model.users.agreement.IAgreementVisitor;

public interface IAgreementVisitorServiceFactory {
	IAgreementVisitor.Visitor create(HostContext hostContext, OBUser user);
}
