package org.cocos2dx.lib;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Cocos2d-x engine's helper: keeps the settings the game sets in memory.
 */
public class Cocos2dxHelper {
    private static final Map<String, Boolean> values = new HashMap<String, Boolean>();

    public static void setBoolForKey(String key, boolean value) {
        values.put(key, value);
    }
}
