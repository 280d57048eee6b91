// Stand-in for Cocos2d-x's Cocos2dxLuaJavaBridge: records and prints each call into Lua; a released
// function id is not called again.
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Cocos2dxLuaJavaBridge {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private static final Set<Integer> released = Collections.synchronizedSet(new HashSet<Integer>());

    public static void reset() {
        calls.clear();
        released.clear();
    }

    /**
     * Cocos2d-x's native version runs the Lua function and returns an int; this stub only records
     * the call.
     */
    public static void callLuaFunctionWithString(int functionId, String value) {
        if (released.contains(functionId)) {
            return;
        }
        record(functionId + " <- " + value);
    }

    public static void callLuaGlobalFunctionWithString(String name, String value) {
        record(name + " <- " + value);
    }

    public static void releaseLuaFunction(int functionId) {
        released.add(functionId);
    }

    private static void record(String entry) {
        calls.add(entry);
        System.out.println("Lua " + entry);
    }
}
