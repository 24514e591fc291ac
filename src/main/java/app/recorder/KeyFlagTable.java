package app.recorder;

public class KeyFlagTable {
    private String[] keys;
    private int[] flags;

    /**
     * keys and flags are parallel arrays stored without copying, so flags must be at least as long
     * as keys.
     */
    public KeyFlagTable(String[] keys, int[] flags){
        this.keys = keys;
        this.flags = flags;
    }

    /**
     * Returns true when called with no arguments.
     */
    public boolean areAllAllowed(String... keys){
        for(String key : keys){
            if(!isAllowed(key))
                return false;
        }
        return true;
    }

    // A key is allowed when its flag is 0; unknown keys count as allowed
    public boolean isAllowed(String key){
        for(int i = 0;i<keys.length;i++){
            if(keys[i].equals(key)){
                return flags[i]==0;
            }
        }
        return true;
    }

}
