/*
 * Converts coordinates among three map systems, each result a new {latitude, longitude} array,
 * with no shared state between calls. BD-09 and GCJ-02 are related by closed formulas: a fixed
 * shift combined with a small radius and angle correction in polar form. WGS-84 to GCJ-02 adds the
 * offset from delta, which sums polynomial and sine terms around the point (35, 105) and scales
 * the result from length to degrees with the ellipsoid's radii of curvature. The reverse direction
 * repeats that offset to approach the WGS point. The BD-09 and WGS-84 pair has no direct formula,
 * so each direction passes through GCJ-02.
 */
package com.belletor.dispatch.utils;

/**
 * Conversions between the map coordinate systems: WGS-84 (GPS, OSM), GCJ-02 (Google inside
 * China) and BD-09 (Baidu, what the server stores). Results are {latitude, longitude}. The
 * GCJ-02 offset applies only inside China; outside it the systems coincide.
 */
public class GPSUtil {
    private static final double PI = Math.PI;
    private static final double X_PI = Math.PI * 3000.0 / 180.0;
    /**
     * A and EE serve in delta as the ellipsoid's semi-major axis and squared eccentricity when
     * computing the radii of curvature.
     */
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;

    public static boolean pointInChina(double lat, double lon) {
        // A plain rectangle test on these bounds, inclusive at every edge; nothing finer than the
        // box is checked.
        return lon >= 72.004 && lon <= 137.8347 && lat >= 0.8293 && lat <= 55.8271;
    }

    public static double[] bd09_To_Gcj02(double lat, double lon) {
        // Removes the fixed BD-09 shift, then undoes the radius and angle corrections in polar
        // form; x is the longitude and y the latitude, so the result is {z·sin, z·cos}.
        double x = lon - 0.0065, y = lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
        return new double[]{z * Math.sin(theta), z * Math.cos(theta)};
    }

    public static double[] gcj02_To_Bd09(double lat, double lon) {
        // Applies the corrections with the opposite sign and then adds the shift back. Each
        // direction evaluates its corrections at its own input, so the two formulas are only
        // approximately inverse.
        double z = Math.sqrt(lon * lon + lat * lat) + 0.00002 * Math.sin(lat * X_PI);
        double theta = Math.atan2(lat, lon) + 0.000003 * Math.cos(lon * X_PI);
        return new double[]{z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065};
    }

    public static double[] gps84_To_Gcj02(double lat, double lon) {
        // Outside the box WGS-84 and GCJ-02 coincide, so the input comes back unchanged in a new
        // array.
        if (!pointInChina(lat, lon))
            return new double[]{lat, lon};
        double[] d = delta(lat, lon);
        return new double[]{lat + d[0], lon + d[1]};
    }

    /**
     * The inverse of gps84_To_Gcj02: the offset taken again at the point found, a few times
     * (one step alone leaves about two metres).
     */
    public static double[] gcj02_To_Gps84(double lat, double lon) {
        if (!pointInChina(lat, lon))
            return new double[]{lat, lon};
        double[] p = {lat, lon};
        for (int i = 0; i < 4; i++) {
            double[] d = delta(p[0], p[1]);
            // Each pass subtracts the offset from the original input, not from p, so p moves
            // toward the point whose offset lands exactly on the input. The box test is made on
            // the GCJ-02 input.
            p = new double[]{lat - d[0], lon - d[1]};
        }
        return p;
    }

    public static double[] bd09_To_gps84(double lat, double lon) {
        double[] gcj = bd09_To_Gcj02(lat, lon);
        return gcj02_To_Gps84(gcj[0], gcj[1]);
    }

    public static double[] gps84_To_bd09(double lat, double lon) {
        // Outside the box only the GCJ-02 step is skipped; the BD-09 shift is still applied.
        double[] gcj = gps84_To_Gcj02(lat, lon);
        return gcj02_To_Bd09(gcj[0], gcj[1]);
    }

    private static double[] delta(double lat, double lon) {
        // Raw offsets are taken relative to longitude 105 and latitude 35. The next lines turn
        // them into degrees by dividing by radius × π/180: the meridian radius A(1−EE)/magic^1.5
        // for latitude, and the parallel radius A/√magic·cos(lat) for longitude.
        double dLat = transformLat(lon - 105.0, lat - 35.0);
        double dLon = transformLon(lon - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * PI;
        double magic = Math.sin(radLat);
        magic = 1 - EE * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * PI);
        dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * PI);
        return new double[]{dLat, dLon};
    }

    private static double transformLat(double x, double y) {
        // Here x is the longitude offset and y the latitude offset, both from delta; the terms are
        // summed as they stand.
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * PI) + 40.0 * Math.sin(y / 3.0 * PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * PI) + 320 * Math.sin(y * PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double transformLon(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * PI) + 40.0 * Math.sin(x / 3.0 * PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * PI) + 300.0 * Math.sin(x / 30.0 * PI)) * 2.0 / 3.0;
        return ret;
    }
}
