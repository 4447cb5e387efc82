package gsi;

/** Set while the GSI altitude cache (the private "cache3D" folder) is to be deleted or is being deleted. */
public final class GsiCacheFlag {
    public static boolean deleting;
}
