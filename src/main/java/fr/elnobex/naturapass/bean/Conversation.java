/*
 * Conversation entry for mixed lists, reporting item type 1, the same value GroupValidation
 * returns. It keeps its participants, its last message and the owner of that message. Two helpers
 * derive a display string of participant names and a profile picture for a given user.
 */
package fr.elnobex.naturapass.bean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class Conversation implements Item, Serializable {
    public int id;
    public int type;
    public ArrayList<FriendsList> participants = new ArrayList<>();
    public String name;
    public String createdTime;
    public String lastUserImage;
    public String updatedTime;
    public MesGroupItem groupItem;
    public MesLounges mesLounges;
    public String lastOwnerUserTag;
    public String lastOwnerFullName;
    public String lastOwnerFirstName;
    public String lastOwnerLastName;
    public int lastOwnerId;
    public String lastMessage;
    public int lastMessageId;
    public boolean isRead = false;

    @Override
    public int getItemType() {
        return 1;
    }

    /**
     * Joins non-empty full names with ", " and cuts the trailing two characters. For example
     * "Ann", "" and "Bob" build "Ann, Bob, " and return "Ann, Bob". A null or empty list, or one
     * with no names, gives "".
     */
    public String getAllParticipants() {
        StringBuilder stringBuilder = new StringBuilder();
        if (participants != null && participants.size() != 0) {
            for (FriendsList item : participants) {
                if (!TextUtils.isEmpty(item.getFullname())) {
                    stringBuilder.append(item.getFullname());
                    stringBuilder.append(", ");
                }
            }
            String tmp = stringBuilder.toString();
            if (!TextUtils.isEmpty(tmp)) {
                tmp = tmp.substring(0, tmp.length() - 2);
            }
            return tmp;
        }
        return stringBuilder.toString();
    }

    /**
     * User ids are compared as strings, and the loop does not stop, so the last match wins. If
     * nothing matches, or the match has an empty picture, the first participant's picture is used.
     * A null or empty list returns null.
     */
    public String getUserProfile(int userId) {
        String result = null;
        if (participants != null && participants.size() != 0) {
            for (FriendsList item : participants) {
                if (item.getId().equals(String.valueOf(userId))) {
                    result = item.getProfilepicture();
                }
            }
            if (TextUtils.isEmpty(result)) {
                result = participants.get(0).getProfilepicture();
            }
        }
        return result;
    }
}
