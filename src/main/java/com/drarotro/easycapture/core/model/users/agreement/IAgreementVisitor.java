package com.drarotro.easycapture.core.model.users.agreement;

/** An agreement; the visitor records the answer to each kind. */
public interface IAgreementVisitor {

	void visit(Visitor visitor);

	interface Visitor {
		void visit(TermsOfUseAgreement agreement);
	}
}
