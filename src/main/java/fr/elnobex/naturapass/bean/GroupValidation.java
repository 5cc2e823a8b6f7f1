/*
 * Serializable entry pairing a group's details and counts with one user's id, name, tag and photo.
 * Its item type, 1, equals Conversation's.
 */
package fr.elnobex.naturapass.bean;

import java.io.Serializable;

public class GroupValidation implements Serializable, Item {
    public int groupAccess;
    public String groupDesc;
    public String groupId;
    public String groupName;
    public String groupPhoto;
    public String groupTag;
    public int groupNbAdmins;
    public int groupNbPending;
    public int groupNbSubscribers;
    public String userFullname;
    public String userId;
    public String userPhoto;
    public String userTag;

    @Override
    public int getItemType() {
        return 1;
    }

}
