package com.drarotro.easycapture.core.model.users;

/** A user logging in with the password stored here. */
public class CaptureUser extends OBUser {
}
