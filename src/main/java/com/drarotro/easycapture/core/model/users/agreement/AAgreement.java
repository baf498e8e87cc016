package com.drarotro.easycapture.core.model.users.agreement;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/** An agreement sent by the client: its value and the version of the text agreed to. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({@JsonSubTypes.Type(TermsOfUseAgreement.class)})
public abstract class AAgreement<T> implements IAgreementVisitor {

	private String version;
	private T value;

	public String getVersion() { return version; }
	public void setVersion(String version) { this.version = version; }
	public T getValue() { return value; }
	public void setValue(T value) { this.value = value; }
}
