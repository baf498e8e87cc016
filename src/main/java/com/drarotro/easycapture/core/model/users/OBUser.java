/*
 * Base user holding a login, a salted password hash, an administrator flag and its embedded
 * groups; the JSON "type" property picks CaptureUser or DMSUser, and CaptureUser when it is
 * absent. Administrators pass every check; other users pass when any one group grants the right or
 * the buyer. pageRights and actionRights are only written out to JSON and are set by fillRights,
 * not computed from the groups.
 */
package com.drarotro.easycapture.core.model.users;

import com.drarotro.easycapture.core.dao.mongoDAO.OBRecordableObject;
import com.drarotro.easycapture.core.model.users.Rights.ACTION_RIGHT;
import com.drarotro.easycapture.core.model.users.Rights.PAGE_RIGHT;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.bson.types.ObjectId;

/** A user: rights and buyers come from its groups (an administrator has all); password: PBKDF2 hash, write-only in JSON. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", defaultImpl = CaptureUser.class)
@JsonSubTypes({@JsonSubTypes.Type(CaptureUser.class), @JsonSubTypes.Type(DMSUser.class)})
public abstract class OBUser extends OBRecordableObject {

	private String login;
	@JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
	private String password;
	private String fullName;
	private boolean administrator;
	private List<Group> groups = new ArrayList<>();
	@JsonProperty(access = JsonProperty.Access.READ_ONLY)
	private List<PAGE_RIGHT> pageRights;
	@JsonProperty(access = JsonProperty.Access.READ_ONLY)
	private List<ACTION_RIGHT> actionRights;

	public void changePassword(String plain) {
		// Each change draws a fresh 16-byte random salt, so two users with the same password get
		// different stored hashes.
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		// The stored format is "pbkdf2$", the Base64 salt, "$", then the Base64 hash;
		// checkPassword reads it back by splitting on "$".
		this.password = "pbkdf2$" + Base64.getEncoder().encodeToString(salt) + "$" + hash(plain, salt);
	}

	public boolean checkPassword(String plain) {
		// A null stored or given password yields no parts and so false; otherwise exactly three
		// parts are required.
		String[] parts = password == null || plain == null ? new String[0] : password.split("\\$");
		// The salt is decoded from the second part and the hash recomputed. MessageDigest.isEqual
		// then compares the bytes in a time that does not depend on where they first differ.
		return parts.length == 3
				&& MessageDigest.isEqual(hash(plain, Base64.getDecoder().decode(parts[1])).getBytes(StandardCharsets.UTF_8), parts[2].getBytes(StandardCharsets.UTF_8));
	}

	private static String hash(String plain, byte[] salt) {
		try {
			// Uses PBKDF2 with HMAC-SHA256, 65536 iterations and a 256-bit key. Changing any of
			// these makes earlier stored hashes fail checkPassword.
			PBEKeySpec spec = new PBEKeySpec(plain.toCharArray(), salt, 65536, 256);
			return Base64.getEncoder().encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
		} catch (Exception e) {
			throw new IllegalStateException("Cannot hash password", e);
		}
	}

	public boolean canAccessPage(PAGE_RIGHT right) {
		return administrator || groups.stream().anyMatch(g -> g.getPageRights().contains(right));
	}

	public boolean canMakeAction(ACTION_RIGHT right) {
		return administrator || groups.stream().anyMatch(g -> g.getActionRights().contains(right));
	}

	public boolean canAccessBuyer(String buyerID) {
		// Null, empty and "_" are refused before the administrator test, so they are refused even
		// for administrators.
		if (buyerID == null || buyerID.isEmpty() || "_".equals(buyerID))
			return false;
		return administrator || groups.stream().anyMatch(g -> g.isAllBuyers() || g.getBuyers().contains(buyerID));
	}

	public void addGroup(Group group) {
		groups.add(group);
	}

	public void removeGroupById(ObjectId groupID) {
		groups.removeIf(g -> groupID.equals(g.getId()));
	}

	public void fillRights(List<PAGE_RIGHT> pageRights, List<ACTION_RIGHT> actionRights) {
		this.pageRights = pageRights;
		this.actionRights = actionRights;
	}

	public String getLogin() { return login; }
	public void setLogin(String login) { this.login = login; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public String getFullName() { return fullName; }
	public void setFullName(String fullName) { this.fullName = fullName; }
	public boolean isAdministrator() { return administrator; }
	public void setAdministrator(boolean administrator) { this.administrator = administrator; }
	public List<Group> getGroups() { return groups; }
	// The groups are copied into a new list, so later changes to the caller's list do not reach
	// this user; null becomes empty.
	public void setGroups(List<Group> groups) { this.groups = groups == null ? new ArrayList<>() : new ArrayList<>(groups); }
	public List<PAGE_RIGHT> getPageRights() { return pageRights; }
	public List<ACTION_RIGHT> getActionRights() { return actionRights; }
}
