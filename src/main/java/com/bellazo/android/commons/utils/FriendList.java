package com.bellazo.android.commons.utils;

import com.bellazo.api.service.model.Friend;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang.ObjectUtils;

/**
 * A list of friends that can also remove a friend by the service, id and name a friend tag keeps.
 */
public class FriendList extends ArrayList<Friend> {

	private static final long serialVersionUID = 1L;

	public FriendList() {
		super();
	}

	public FriendList(Collection<Friend> friends) {
		super(friends);
	}

	/**
	 * Removes the first friend with the given service, id and name.
	 *
	 * @return true if a friend was removed
	 */
	public boolean remove(String service, String id, String name) {
		for (int i = 0; i < size(); i++) {
			Friend friend = get(i);
			if (ObjectUtils.equals(service, friend.getService()) && ObjectUtils.equals(id, friend.getId())
					&& ObjectUtils.equals(name, friend.getName())) {
				remove(i);
				return true;
			}
		}
		return false;
	}
}
