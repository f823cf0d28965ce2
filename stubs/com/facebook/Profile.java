// Stand-in for the Facebook Android SDK (com.facebook): sign-in never succeeds here; members as the app calls them.
package com.facebook;

/** The signed-in Facebook user's public profile. */
public final class Profile {
    private final String id;
    private final String name;

    public Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
