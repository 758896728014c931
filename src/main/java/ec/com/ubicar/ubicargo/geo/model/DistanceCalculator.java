/*
 * Computes the great-circle (haversine) distance in metres between two points whose latitudes and
 * longitudes are given in degrees, treating the Earth as a sphere with the equatorial radius in
 * kilometres.
 */
package ec.com.ubicar.ubicargo.geo.model;

public final class DistanceCalculator {
    private static final double EQUATORIAL_EARTH_RADIUS = 6378.1370D;
    private static final double DEG_TO_RAD = 0.017453292519943295D;

    public static double distance(double startLatitude, double startLongitude, double endLatitude, double endLongitude) {
        double dLat = (DEG_TO_RAD * (endLatitude - startLatitude));
        double dLon = (DEG_TO_RAD * (endLongitude - startLongitude));
        double a = Math.pow(Math.sin(dLat / 2D), 2D) +
                Math.cos(DEG_TO_RAD * startLatitude) * Math.cos(DEG_TO_RAD * endLatitude) *
                        Math.pow(Math.sin(dLon / 2D), 2D);
        double c = 2D * Math.atan2(Math.sqrt(a), Math.sqrt(1D - a));
        double d = EQUATORIAL_EARTH_RADIUS * c;
        // The radius is in kilometres, so multiplying by 1000 gives metres. For example, two
        // points one degree of latitude apart give about 6378.137 × 0.0174533 ≈ 111.319 km, or
        // 111319 m.
        return d * 1000D;
    }
}
