/*
 * Holds a named group with the page rights, action rights and buyer ids it grants, plus an
 * all-buyers flag. The list setters turn null into an empty list, so the rights checks in OBUser
 * can call contains on these lists without a null test.
 */
package com.drarotro.easycapture.core.model.users;

import com.drarotro.easycapture.core.dao.mongoDAO.OBRecordableObject;
import com.drarotro.easycapture.core.model.users.Rights.ACTION_RIGHT;
import com.drarotro.easycapture.core.model.users.Rights.PAGE_RIGHT;

import java.util.ArrayList;
import java.util.List;

/** A group granting rights and buyers; a copy is embedded in each member. */
public class Group extends OBRecordableObject {

	private String name;
	private List<PAGE_RIGHT> pageRights = new ArrayList<>();
	private List<ACTION_RIGHT> actionRights = new ArrayList<>();
	private List<String> buyers = new ArrayList<>();
	/**
	 * When true, OBUser.canAccessBuyer grants any buyer id it accepts, whatever the buyers list
	 * holds.
	 */
	private boolean allBuyers;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public List<PAGE_RIGHT> getPageRights() { return pageRights; }
	public void setPageRights(List<PAGE_RIGHT> pageRights) { this.pageRights = pageRights == null ? new ArrayList<>() : pageRights; }
	public List<ACTION_RIGHT> getActionRights() { return actionRights; }
	public void setActionRights(List<ACTION_RIGHT> actionRights) { this.actionRights = actionRights == null ? new ArrayList<>() : actionRights; }
	public List<String> getBuyers() { return buyers; }
	public void setBuyers(List<String> buyers) { this.buyers = buyers == null ? new ArrayList<>() : buyers; }
	public boolean isAllBuyers() { return allBuyers; }
	public void setAllBuyers(boolean allBuyers) { this.allBuyers = allBuyers; }
}
