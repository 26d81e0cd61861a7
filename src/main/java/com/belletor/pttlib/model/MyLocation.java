/*
 * Location report from one user of an enterprise, with longitude, latitude, radius and check-in
 * text, all supplied through the constructor.
 */
package com.belletor.pttlib.model;

public class MyLocation {
    public int entId;
    public int userId;
    public long timestamp;//secs_since_1970
    public double longitude, latitude, radius;
    public String checkinInfo;

    public MyLocation(int _entId, int _userId, long ts, double lo, double la, double r, String checkin) {
        entId = _entId;
        userId = _userId;
        timestamp = ts;
        longitude = lo;
        latitude = la;
        radius = r;
        checkinInfo = checkin;
    }
}
