/*
 * Holds one global mutable switch, false until some code sets it.
 */
package app.flags;

public class FeatureFlags {
    public static boolean enabled;
}
