package app.evverex.util;

import java.util.List;

public final class ListUtils {

    /** The n-th element counted from the end: 1 is the last one. */
    public static Object getFromEnd(int n, List list) {
        return list.get(list.size() - n);
    }
}
