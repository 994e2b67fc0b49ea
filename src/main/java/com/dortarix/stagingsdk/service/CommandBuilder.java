/*
 * Looks up a command name in a fixed name-to-id table and encodes the command through the id-based
 * overload. The nested Setting, Install and RemoteScript helpers skip the lookup and pass fixed
 * ids 2, 7 and 1 directly.
 */
package com.dortarix.stagingsdk.service;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Builds encoded command strings: command id as a character followed by
 * the parameters joined with "~"
 *
 */
public class CommandBuilder {
    /**
     * A fixed table filled once in the static block. Some ids, such as 12 to 14, 16 and 19, have
     * no name here, but the int overload can still encode them.
     */
    private static Map<String, Integer> commandMap = new HashMap<>();

    static {
        commandMap.put("run-remote", 1);
        commandMap.put("setting", 2);
        commandMap.put("wifi", 3);
        commandMap.put("download", 4);
        commandMap.put("copy", 5);
        commandMap.put("delete", 6);
        commandMap.put("install", 7);
        commandMap.put("appops", 8);
        commandMap.put("set-home", 9);
        commandMap.put("wallpaper", 10);
        commandMap.put("apn", 11);
        commandMap.put("intent", 15);
        commandMap.put("shortcut", 17);
        commandMap.put("run-internal", 18);
        commandMap.put("appperm", 20);
        commandMap.put("pm", 21);
        commandMap.put("language", 22);
        commandMap.put("self-update", 23);
        commandMap.put("sidekey", 24);
        commandMap.put("lockscreen", 25);
        commandMap.put("setprop", 26);
    }

    public static String create(String name, String... parameter) {
        // A name missing from the table throws RuntimeException instead of producing a string.
        if (!commandMap.containsKey(name)) {
            throw new RuntimeException("Unknown command " + name);
        }
        return create(commandMap.get(name), parameter);
    }

    public static String create(int id, String... parameter) {
        // The id is added to '0' to give a single char, and concatenation with the joined String
        // yields a String. For example, create(7, "u") gives "7u", id 10 gives ':', and no
        // parameters gives just that one character.
        return (char) ('0' + id) + TextUtils.join("~", parameter);
    }

    public static class Setting {
        public static String create(String namespace, String key, String value) {
            return CommandBuilder.create(2, namespace, key, value);
        }
    }

    public static class Install {
        public static String create(String url) {
            return CommandBuilder.create(7, url);
        }
    }

    public static class RemoteScript {

        public static String create(String url) {
            return CommandBuilder.create(1, url);
        }
    }
}
