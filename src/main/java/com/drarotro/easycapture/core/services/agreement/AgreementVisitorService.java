/*
 * Stores each terms-of-use answer as a new document in the agreements collection, tagged with the
 * user given at construction, so one instance records the answers of one user. Every visit
 * inserts, so repeated answers add documents rather than replacing earlier ones.
 */
package com.drarotro.easycapture.core.services.agreement;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.model.users.agreement.IAgreementVisitor;
import com.drarotro.easycapture.core.model.users.agreement.TermsOfUseAgreement;
import com.google.inject.assistedinject.Assisted;

import javax.inject.Inject;

import org.bson.Document;

/** Records the answers of a user to agreements in the collection "agreements". */
public class AgreementVisitorService implements IAgreementVisitor.Visitor {

	private final HostContext hostContext;
	private final OBUser user;

	@Inject
	public AgreementVisitorService(@Assisted HostContext hostContext, @Assisted OBUser user) {
		this.hostContext = hostContext;
		this.user = user;
	}

	@Override
	public void visit(TermsOfUseAgreement agreement) {
		// accepted is true only when the value is Boolean.TRUE, so a null value is recorded as a
		// refusal; the date is in epoch milliseconds.
		hostContext.getDatabase().getCollection("agreements").insertOne(new Document("type", TermsOfUseAgreement.class.getSimpleName())
				.append("userID", user.getIdString()).append("login", user.getLogin()).append("version", agreement.getVersion())
				.append("accepted", Boolean.TRUE.equals(agreement.getValue())).append("date", System.currentTimeMillis()));
	}
}
