package com.game.ui.login.model;

import com.game.ui.login.register.UserInformation;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * One user on the map: where they are, the picture their marker shows and their profile. The
 * title is the user's name.
 */
public class ClusterMarker implements ClusterItem {

    private LatLng position;
    private final String title;
    private final String profilePicture;
    private final UserInformation user;

    public ClusterMarker(LatLng position, String profilePicture, UserInformation user) {
        this.position = position;
        this.profilePicture = profilePicture;
        this.user = user;
        this.title = user != null ? user.getName() : null;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    /**
     * Moves the item; the renderer moves its drawn marker separately.
     */
    public void setPosition(LatLng position) {
        this.position = position;
    }

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Markers have no snippet.
     */
    @Override
    public String getSnippet() {
        return null;
    }

    public String getProfilePicture() {
        return profilePicture;
    }

    public UserInformation getUser() {
        return user;
    }
}
