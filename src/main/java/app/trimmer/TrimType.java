/*
 * Trim modes, parceled by ordinal in TrimParams and mapped to 0 to 3 by VideoUtils.
 */
package app.trimmer;

public enum TrimType {
    DEFAULT,
    FIXED_DURATION,
    MIN_DURATION,
    MIN_MAX_DURATION,
}
