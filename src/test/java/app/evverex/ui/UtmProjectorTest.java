/*
 * Checks a UTM projection against reference eastings and northings in metres, within 2 m, for one
 * northern and one southern point, and checks the two-digit zone label.
 */
package app.evverex.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The UTM projection that AccountStore.formatLocationCode prints, against reference coordinates. */
public class UtmProjectorTest {
    private static double[] project(double lat, double lon) {
        UtmProjector utm = new UtmProjector();
        utm.computeProjection(lat, lon);
        double p = utm.zoneLonOffset;
        // Easting is a cubic in the zone longitude offset plus the 500000 m false easting; the
        // northing comes from northingOf alone.
        return new double[] {Math.pow(p, 3) * utm.eastingTerm3 + utm.eastingTerm1 * p + 500000, utm.northingOf(lat)};
    }

    @Test
    public void northernAndSouthernPointsMatchReference() {
        double[] tokyo = project(35.6812, 139.7671);
        assertEquals(388433.4, tokyo[0], 2.0);
        assertEquals(3949290.0, tokyo[1], 2.0);
        double[] sydney = project(-33.8568, 151.2153);
        assertEquals(334900.6, sydney[0], 2.0);
        assertEquals(6252288.8, sydney[1], 2.0);
    }

    @Test
    public void zoneLabelIsTwoDigits() {
        // The expected labels follow six-degree zones counted from -180: (-177 + 180) / 6 = 0.5
        // gives zone 1, padded to 01.
        assertEquals("01", UtmProjector.zoneLabel(-177.0));
        assertEquals("54", UtmProjector.zoneLabel(139.7));
        assertEquals("31", UtmProjector.zoneLabel(0.5));
    }
}
