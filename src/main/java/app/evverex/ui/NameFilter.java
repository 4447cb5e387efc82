/*
 * Accepts file names by one of four rules chosen by kind: an sd prefix, a hit for either of two
 * GoogleDriveSync patterns, or a .dat.z suffix.
 */
package app.evverex.ui;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Matcher;

/** Filename filter; kind: 0=prefix sd, 1 and 2=GoogleDriveSync patterns, other=.dat.z */
public final class NameFilter implements FilenameFilter {
    public final int kind;  // 0=prefix sd, 1=datPattern, 2=idxPattern, other=.dat.z

    public NameFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean accept(File dir, String name) {
        switch (kind) {
            case 0:
                return name.startsWith("sd");
            case 1:
                // Unlike matches, find accepts a hit anywhere in the name unless the pattern
                // itself is anchored.
                Matcher m1 = GoogleDriveSync.datPattern.matcher(name);
                return m1.find();
            case 2:
                Matcher m = GoogleDriveSync.idxPattern.matcher(name);
                return m.find();
            default:
                return name.endsWith(".dat.z");
        }
    }
}
