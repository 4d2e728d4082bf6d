package org.cocos2dx.lib;

/**
 * Stand-in for the Cocos2d-x engine's Lua bridge: there is no Lua state, so each call prints one
 * line with what the Lua side would receive.
 */
public class Cocos2dxLuaJavaBridge {

    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        System.out.println("Lua function " + luaFunctionId + " <- " + value);
        return 0;
    }

    public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
        System.out.println("Lua " + luaFunctionName + " <- " + value);
        return 0;
    }

    public static int releaseLuaFunction(int luaFunctionId) {
        System.out.println("Lua function " + luaFunctionId + " released");
        return 0;
    }
}
