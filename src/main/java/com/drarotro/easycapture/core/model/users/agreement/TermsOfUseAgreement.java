package com.drarotro.easycapture.core.model.users.agreement;

/** Acceptance (true) or refusal of the terms of use. */
public class TermsOfUseAgreement extends AAgreement<Boolean> {

	@Override
	public void visit(Visitor visitor) {
		visitor.visit(this);
	}
}
