/*
 * Typed keys under which a Play request carries the caller's host context, user, session id and
 * token; code reads them back through request.attrs() with the same constant, so each key is one
 * shared instance.
 */
package com.drarotro.common.request;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.model.users.OBUser;

import play.libs.typedmap.TypedKey;

/**
 * Request attributes set by the authentication action.
 */
public final class OBAttrs {

	public static final TypedKey<HostContext> OB_CONTEXT = TypedKey.create("obContext");

	public static final TypedKey<OBUser> USER = TypedKey.create("obUser");

	public static final TypedKey<String> SESSION_ID = TypedKey.create("obSessionId");

	public static final TypedKey<String> TOKEN = TypedKey.create("obToken");

	private OBAttrs() {
	}
}
