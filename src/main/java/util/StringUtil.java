/*
 * Static helpers with no state: groups of same-body builder and concatenation methods under
 * different names, a trailing-slash trim, list access counted from the end, and key, title and
 * summary setup for switch and list preferences. Methods within a group behave alike, so a caller
 * may use any of them.
 */
package util;

import androidx.preference.ListPreference;
import androidx.preference.SwitchPreferenceCompat;

import java.util.List;

/**
 * String-building helpers (the app's concatenations compiled into calls) and the two preference
 * set-up helpers of the settings screens.
 */
public final class StringUtil {

    /**
     * Each of these five wraps s in a new builder; a null s makes the StringBuilder constructor
     * throw NullPointerException.
     */
    public static StringBuilder newBuilder(String s) { return new StringBuilder(s); }
    public static StringBuilder createBuilder(String s) { return new StringBuilder(s); }
    public static StringBuilder startBuilder(String s) { return new StringBuilder(s); }
    public static StringBuilder asBuilder(String s) { return new StringBuilder(s); }
    public static StringBuilder builder(String s) { return new StringBuilder(s); }

    /**
     * These eight return a new builder holding a then b; a null a throws, while a null b is
     * appended as the text "null".
     */
    public static StringBuilder newBuilder(String a, String b) { return new StringBuilder(a).append(b); }
    public static StringBuilder builderOf(String a, String b) { return new StringBuilder(a).append(b); }
    public static StringBuilder concat(String a, String b) { return new StringBuilder(a).append(b); }
    public static StringBuilder joinWith(String a, String b) { return new StringBuilder(a).append(b); }
    public static StringBuilder withSuffix(String a, String b) { return new StringBuilder(a).append(b); }
    public static StringBuilder joinAsBuilder(String a, String b) { return new StringBuilder(a).append(b); }
    public static StringBuilder concatBuilder(String a, String b) { return new StringBuilder(a).append(b); }
    public static StringBuilder appendWithNewline(String a, String b) { return new StringBuilder(a).append(b); }

    /**
     * These six append a and b to the given builder, changing it, and return the whole builder's
     * text, so text already in sb comes first: sb "x", a "y", b "z" gives "xyz", and sb then holds
     * "xyz".
     */
    public static String appendAll(StringBuilder sb, String a, String b) { return sb.append(a).append(b).toString(); }
    public static String appendPath(StringBuilder sb, String a, String b) { return sb.append(a).append(b).toString(); }
    public static String join(StringBuilder sb, String a, String b) { return sb.append(a).append(b).toString(); }
    public static String joinPath(StringBuilder sb, String a, String b) { return sb.append(a).append(b).toString(); }
    public static String appendAndBuild(StringBuilder sb, String a, String b) { return sb.append(a).append(b).toString(); }
    public static String concat(StringBuilder sb, String a, String b) { return sb.append(a).append(b).toString(); }

    /**
     * Plain concatenations in which a null argument becomes "null"; for example, wrapNumber(5,
     * "(", ")") gives "(5)".
     */
    public static String concat(String a, String b, String c) { return a + b + c; }
    public static String concatWithInt(String s, int n) { return s + n; }
    public static String appendNumber(String s, int n) { return s + n; }
    public static String wrapNumber(int n, String prefix, String suffix) { return prefix + n + suffix; }
    public static String wrapPercent(int n, String prefix, String suffix) { return prefix + n + suffix; }

    /** A builder on s without its trailing '/', so that a separator can be appended without doubling it. */
    public static StringBuilder trimSlash(String s) {
        // Only one trailing slash is removed: "a/b//" becomes "a/b/" and "/" becomes an empty
        // builder.
        return new StringBuilder(s.endsWith("/") ? s.substring(0, s.length() - 1) : s);
    }

    /** The n-th element counted from the end: 1 is the last one. */
    public static Object getFromEnd(int n, List list) { return list.get(list.size() - n); }
    /**
     * getAt and pick are identical to getFromEnd. On [a, b, c], n = 2 returns b; n = 0 or n larger
     * than the size throws IndexOutOfBoundsException.
     */
    public static Object getAt(int n, List list) { return list.get(list.size() - n); }
    public static Object pick(int n, List list) { return list.get(list.size() - n); }

    /**
     * Sets the key, then the title and summary from resource ids; setupSwitchPreference only
     * forwards here.
     */
    public static void setupSwitch(SwitchPreferenceCompat pref, String key, int titleRes, int summaryRes) {
        pref.setKey(key);
        pref.setTitle(titleRes);
        pref.setSummary(summaryRes);
    }

    public static void setupSwitchPreference(SwitchPreferenceCompat pref, String key, int titleRes, int summaryRes) {
        setupSwitch(pref, key, titleRes, summaryRes);
    }

    /**
     * Does the same as setupSwitch and also sets the title of the list's dialog;
     * setupListPreference forwards here.
     */
    public static void setupList(ListPreference pref, String key, int titleRes, int summaryRes, int dialogTitleRes) {
        pref.setKey(key);
        pref.setTitle(titleRes);
        pref.setSummary(summaryRes);
        pref.setDialogTitle(dialogTitleRes);
    }

    public static void setupListPreference(ListPreference pref, String key, int titleRes, int summaryRes, int dialogTitleRes) {
        setupList(pref, key, titleRes, summaryRes, dialogTitleRes);
    }
}
