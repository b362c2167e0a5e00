package com.telnetec.obiwan.core;

/**
 * Request body used to add and remove contacts from a group
 * 
 */
public class AddRemoveContacts {

	/**
	 * Holds the user ids sent in the request; stays null until one of the setters or the
	 * one-argument constructor runs.
	 */
	String[] user_ids;

	public AddRemoveContacts() {

	}

	public AddRemoveContacts(String[] users) {
		// Keeps the caller's array by reference, so later changes to it show in the request.
		user_ids = users;
	}

	public void setUserIds(String[] users) {
		this.user_ids = users;
	}
}
