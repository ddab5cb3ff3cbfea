// Stand-in for the service maker's Open API client (no registry serves it): an account as shown.
package com.sina.openapi.entity;

import java.io.Serializable;

public class UserShow implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id, screen_name, profile_image_url, url, gender, location, description;
    private final int statuses_count, favourites_count, friends_count, followers_count;

    public UserShow(String id, String screenName, String profileImageUrl, String url, String gender,
            String location, String description, int statuses, int favourites, int friends, int followers) {
        this.id = id;
        this.screen_name = screenName;
        this.profile_image_url = profileImageUrl;
        this.url = url;
        this.gender = gender == null ? "n" : gender;
        this.location = location == null ? "" : location;
        this.description = description;
        this.statuses_count = statuses;
        this.favourites_count = favourites;
        this.friends_count = friends;
        this.followers_count = followers;
    }

    public String getId() {
        return id;
    }

    public String getScreen_name() {
        return screen_name;
    }

    /** The service keeps one name per account. */
    public String getName() {
        return screen_name;
    }

    public String getProfile_image_url() {
        return profile_image_url;
    }

    public String getUrl() {
        return url;
    }

    /** "m", "f" or "n"; never null. */
    public String getGender() {
        return gender;
    }

    /** Empty when the account has none; never null. */
    public String getLocation() {
        return location;
    }

    public String getDescription() {
        return description;
    }

    public int getStatuses_count() {
        return statuses_count;
    }

    public int getFavourites_count() {
        return favourites_count;
    }

    public int getFriends_count() {
        return friends_count;
    }

    public int getFollowers_count() {
        return followers_count;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserShow && id.equals(((UserShow) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
