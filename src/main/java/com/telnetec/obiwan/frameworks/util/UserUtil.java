/*
 * Stores the active group's id, name, avatar and type in the given SharedPreferences. When the
 * stored name changes to a different one, it also resets the PTT stream sequence number through
 * Util. The string-based saveGroup builds a Group, delegates to the Group-based one, then writes
 * the avatar itself.
 */
package com.telnetec.obiwan.frameworks.util;

import android.content.SharedPreferences;

import com.telnetec.obiwan.core.Avatars;
import com.telnetec.obiwan.core.Group;

public class UserUtil {	
	public static void saveGroup(SharedPreferences sharedPreferences, String groupId, String name, String avatar, String type) {
		if(sharedPreferences != null) {
			Group group = new Group();
			group.setId(groupId);
			group.setName(name);
			Avatars avatars = new Avatars();
			group.setAvatars(avatars);
		
			// Order matters here: the delegate writes the avatar key from the empty Avatars, so
			// the explicit avatar must be applied afterwards to be what ends up stored.
			saveGroup(sharedPreferences, group, type);
			sharedPreferences.edit().putString("active_group_avatar_uri_x120", avatar).apply();
		}
	}
	
	public static void saveGroup(SharedPreferences sharedPreferences, Group group, String type) {
		if(sharedPreferences != null && group != null) {			
			//Re-set the PTT sequence number if going into a new group from existing group
			if( isNewActiveGroup(sharedPreferences, group.getName()) ){
				Util.resetPTTSequenceNumber();
			}
			
			SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
			
			if(preferencesEditor != null) {
				preferencesEditor.putString("activeGroupId", group.getId()); 
				preferencesEditor.putString("activeGroupName", group.getName());
				preferencesEditor.putString("active_group_avatar_uri_x120", group.getAvatars() == null ? null : group.getAvatars().getX120());
				
				// type must be non-null or equals throws; any value other than "echo" is stored as
				// "regular".
				if(type.equals("echo"))
					preferencesEditor.putString("activeGroupType", "echo");
				else
					preferencesEditor.putString("activeGroupType", "regular");
				
				preferencesEditor.apply();
			}
		}
	}
	
	/**
	 * True only when a name is already stored and differs from the new one; a first save, the same
	 * name or a null new name all give false, so no reset happens.
	 */
	private static boolean isNewActiveGroup(SharedPreferences sharedPreferences, String newActiveGroupName){
		if(sharedPreferences != null && newActiveGroupName != null){
			String currentActiveGroupName = sharedPreferences.getString("activeGroupName", null);
			
			if(currentActiveGroupName != null && !currentActiveGroupName.equals(newActiveGroupName))
				return true;
			else
				return false;
		}
		
		return false;
	}
}
