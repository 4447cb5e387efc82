/*
 * Projects latitude and longitude to UTM-style coordinates using series terms. computeProjection
 * must run first for a point and stores that point's coefficients in fields; northingOf then
 * combines them. The longitude offset from the zone's central meridian is kept in arcseconds
 * divided by ten thousand. The 1.0E8, 1.0E16, 1.0E4 and 1.0E12 factors undo that scaling for the
 * second, fourth, first and third powers.
 */
package app.evverex.ui;

public class UtmProjector {
    public final double equatorialRadius = 6378137.0;
    public final double scaleFactor = 0.9996;
    public final double eccentricity = Math.sqrt(1.0 - Math.pow(0.996647189296812, 2.0));
    public final double eccPrimeSq = (eccentricity * eccentricity) / (1.0 - eccentricity * eccentricity);
    /**
     * These mutable fields start with preset values and are overwritten by each computeProjection
     * call, so northingOf reads whatever was stored last.
     */
    public double radiusN = 6389236.914;

    public final double meridianRadius = 6367449.146;

    public final double arcCoef1 = 16038.42955;

    public final double arcCoef2 = 16.83261333;

    public final double arcCoef3 = 0.021984404;

    public final double arcCoef4 = 0.000312705;

    public double zoneLonOffset = -0.483084;

    public final double arcsecToRad = 4.84814E-06;

    public double meridianArc = 5101225.115;

    public double northingTerm2 = 3750.291596;

    public double northingTerm4 = 1.397608151;

    public double eastingTerm1 = 214839.3105;

    public double eastingTerm3 = -2.995382942;

    public final double northingOf(double lat) {
        // Latitude only picks the hemisphere here; the value itself comes from the fields set by
        // computeProjection.
        double N = northingTerm4 * Math.pow(zoneLonOffset, 4.0) + (northingTerm2 * zoneLonOffset * zoneLonOffset + meridianArc);
        // false northing for the southern hemisphere
        if (lat < 0.0) {
            N += 10000000.0;
        }
        return N;
    }

    public final void computeProjection(double lat, double lon) {
        double latRad = (lat * 3.141592653589793) / 180.0;

        Math.pow(1.0 - Math.pow(Math.sin(latRad) * eccentricity, 2.0), 1.5);
        double w = Math.pow(1.0 - Math.pow(eccentricity * Math.sin(latRad), 2.0), 0.5);
        radiusN = equatorialRadius / w;

        // The zone is (int)((lon+180)/6)+1 for negative longitudes or (int)(lon/6)+31 otherwise,
        // and its central meridian is zone*6-183. For lon 139.7 the zone is 54, the meridian is
        // 141 and the offset is -1.3 degrees, stored as -0.468.
        double deltaLonDeg = lon - ((lon < 0.0 ? (int) ((lon + 180.0) / 6.0) + 1 : (int) (lon / 6.0) + 31) * 6.0 - 183.0);
        zoneLonOffset = (3600.0 * deltaLonDeg) / 10000.0;

        meridianArc = scaleFactor * (meridianRadius * latRad - arcCoef1 * Math.sin(2.0 * latRad) + arcCoef2 * Math.sin(4.0 * latRad) - arcCoef3 * Math.sin(6.0 * latRad) + arcCoef4 * Math.sin(8.0 * latRad));

        northingTerm2 = Math.pow(arcsecToRad, 2.0) * (Math.cos(latRad) * (Math.sin(latRad) * radiusN)) * scaleFactor * 1.0E8 / 2.0;

        northingTerm4 = (Math.pow(Math.cos(latRad), 4.0) * (Math.pow(eccPrimeSq, 2.0) * 4.0) + (Math.pow(Math.cos(latRad), 2.0) * (9.0 * eccPrimeSq) + (5.0 - Math.pow(Math.tan(latRad), 2.0)))) * (Math.pow(Math.cos(latRad), 3.0) * (Math.sin(latRad) * (Math.pow(arcsecToRad, 4.0) * radiusN)) / 24.0) * scaleFactor * 1.0E16;

        eastingTerm1 = Math.cos(latRad) * radiusN * arcsecToRad * scaleFactor * 10000.0;

        eastingTerm3 = (Math.pow(Math.cos(latRad), 2.0) * eccPrimeSq + (1.0 - Math.pow(Math.tan(latRad), 2.0))) * (radiusN / 6.0 * Math.pow(Math.cos(latRad) * arcsecToRad, 3.0)) * scaleFactor * 1.0E12;

        Math.pow(zoneLonOffset * arcsecToRad, 6.0);
        Math.sin(latRad);
        Math.pow(Math.cos(latRad), 5.0);
        Math.pow(Math.tan(latRad), 2.0);
        Math.pow(Math.tan(latRad), 4.0);
        Math.pow(Math.cos(latRad), 2.0);
        Math.pow(Math.sin(latRad), 2.0);
    }

    public static String zoneLabel(double lon) {
        // Uses the same zone rule as computeProjection, and single-digit zones get a leading zero,
        // so lon -170 gives zone 2 and "02".
        int z = (int) (lon < 0.0 ? (lon + 180.0) / 6.0 + 1.0 : lon / 6.0 + 31.0);
        String s = String.valueOf(z);
        return (s.length() == 1) ? "0".concat(s) : s;
    }

    public UtmProjector() {
        Math.pow(4.054423713375902E13, 0.5);
    }
}
