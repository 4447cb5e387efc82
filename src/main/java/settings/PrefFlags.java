package settings;

/** Flag DescriptionPreference reads while it binds a title. */
public final class PrefFlags {
    public static boolean flag;

    private PrefFlags() {}
}
