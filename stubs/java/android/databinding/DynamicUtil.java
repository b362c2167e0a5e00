// Stand-in for the data-binding runtime's DynamicUtil, which the served
// com.android.databinding:library 1.3.1 does not hold: the helpers the generated binding classes
// call.
package android.databinding;

public class DynamicUtil {

    /**
     * A null Integer from a binding expression reads as 0.
     */
    public static int safeUnbox(Integer boxed) {
        return boxed == null ? 0 : boxed;
    }

    /**
     * A null Boolean from a binding expression reads as false.
     */
    public static boolean safeUnbox(Boolean boxed) {
        return boxed == null ? false : boxed;
    }
}
