/*
 * Total and free byte counts for one volume, computed from StatFs block figures.
 */
package app.recorder;

public class StorageStats {
    public long totalBytes;
    public long availableBytes;
}
