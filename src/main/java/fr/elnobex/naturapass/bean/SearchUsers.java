/*
 * Carries one friend-search hit. From the wide constructor it keeps only the id, name, friendship
 * state, picture and mutual-friend count. The state is the only part that can change after
 * creation, through setState.
 */
package fr.elnobex.naturapass.bean;

/**
 * One user found by the friend search. state is the friendship state as text ("1" asked, "2"
 * friends).
 */
public class SearchUsers {

    private String userId;
    private String fullName;
    private String state;
    private String profilePicture;
    /**
     * The count as passed in; the constructor's final int argument is a separate value and is
     * dropped.
     */
    private int mutualFriends;

    /**
     * The search total and term, the first and last names, the user tag and the last number are
     * taken in the order the search answer gives them but not kept: nothing reads them.
     */
    public SearchUsers(int total, String term, String userId, String fullName, String firstName,
                       String lastName, String userTag, String state, String profilePicture,
                       int mutualFriends, int unused) {
        this.userId = userId;
        this.fullName = fullName;
        this.state = state;
        this.profilePicture = profilePicture;
        this.mutualFriends = mutualFriends;
    }

    public String getUserId() {
        return userId;
    }

    public String getFullName() {
        return fullName;
    }

    public String getState() {
        return state;
    }

    /**
     * The only mutable field, so the entry's friendship state can be updated in place while the
     * other fields stay as constructed.
     */
    public void setState(String state) {
        this.state = state;
    }

    public String getProfilePicture() {
        return profilePicture;
    }

    public int getMutualFriends() {
        return mutualFriends;
    }
}
