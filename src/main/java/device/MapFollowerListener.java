package device;

import geo.GeoLocation;

/** Told by a MapFollower about the user's position and heading. */
public interface MapFollowerListener {
    /** available: there is a source of positions (GPS enabled or simulated); located: a position is known. */
    void onFollowChanged(MapFollower follower, boolean available, boolean located);

    /** heading in radians, clockwise from north. */
    void onRotationChanged(MapFollower follower, float heading);

    void onFollowScaleChanged(MapFollower follower, float scale);

    /** Updates were paused. */
    void onFollowStopped(MapFollower follower);

    void onFollowUpdate(MapFollower follower, GeoLocation location, float accuracy);
}
