/*
 * Keeps side and front key mappings in two device files: a space-separated config file of named
 * keys and the Generic.kl key layout. getCurrentSideKeyConfig reads the config file and fills gaps
 * from a built-in table, and editConfig changes one entry in memory. saveSideKeyConfig then
 * overwrites the config file and patches each key's name into the layout file by its id.
 */
package com.dortarix.staging.helper.apps.sidekey.nautiz_x2;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.helper.apps.sidekey.SideKeyConfig;
import com.dortarix.staging.helper.apps.sidekey.SideKeyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class SideKeyManagerNx2 extends SideKeyManager {

    private static final File sideKeyConfigFile = new File("/data/system/devices/keylayout/side_key_config");
    private static final File keyCodeFile = new File("/data/system/devices/keylayout/Generic.kl");
    /**
     * Each row holds name, scan id, key name, keycode constant and function, in the order that the
     * config file and SideKeyConfig's constructor use.
     */
    private static final String[][] defaultKeyValues = new String[][]{
            new String[]{"left-up", "59", "F1", "KEYCODE_F1", "null"},
            new String[]{"right-up", "60", "F2", "KEYCODE_F2", "null"},
            new String[]{"left-down", "68", "F10", "KEYCODE_F10", "null"},
            new String[]{"right-down", "87", "F11", "KEYCODE_F11", "null"},

            new String[]{"gun-scan", "66", "F8", "KEYCODE_F8", "null"},
            new String[]{"front-scan", "67", "F9", "KEYCODE_F9", "null"},

            new String[]{"front-home", "102", "HOME", "KEYCODE_HOME", "null"},
            new String[]{"front-menu", "139", "MENU", "KEYCODE_MENU", "null"},
            new String[]{"front-back", "158", "BACK", "KEYCODE_BACK", "null"}
    };

    public SideKeyManagerNx2(Context mContext) {
        super(mContext);
    }

    @Override
    public ArrayList<SideKeyConfig> getCurrentSideKeyConfig() {
        ArrayList<SideKeyConfig> configList = new ArrayList<>();

        // A missing or unreadable file is only logged, so the result is whatever was read plus the
        // defaults.
        try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(sideKeyConfigFile)))) {

            String line = "";
            String[] splitLine = null;
            while ((line = reader.readLine()) != null) {
                splitLine = line.split(" ");
                // Lines that don't split into exactly five fields on single spaces, such as blank
                // lines, are skipped.
                if (splitLine.length != 5) continue;

                configList.add(new SideKeyConfig(
                                splitLine[0], splitLine[1], splitLine[2], splitLine[3], splitLine[4])
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Defaults are added only for names absent from the file, so file entries take precedence
        // and every default name appears.
        for (SideKeyConfig key : getDefaultSideKeyConfig()) {
            if (findByName(configList, key.getName()) == null) {
                configList.add(key);
            }
        }

        return configList;
    }

    @Override
    public ArrayList<SideKeyConfig> getDefaultSideKeyConfig() {
        ArrayList<SideKeyConfig> configList = new ArrayList<>();
        for (String[] line : defaultKeyValues) {
            configList.add(new SideKeyConfig(line[0], line[1], line[2], line[3], line[4]));
        }
        return configList;
    }

    @Override
    public void saveSideKeyConfig(ArrayList<SideKeyConfig> configList, Command.ProgressCallback progressCallback) throws IOException {
        // The config file is written first, then Generic.kl is read and rewritten once per key, so
        // an IOException on a later key leaves earlier keys already applied.
        writeSideKeyConfig(configList);
        for (SideKeyConfig key : configList) {
            setKeyCode(key.getId(),key.getCode());
        }
    }



    @Override
    public SideKeyConfig editConfig(SideKeyConfig key, int action, String functionName) {
        // Action 0 restores the table's key name for this key's name and leaves the function
        // alone, while -1 does the same and also sets the given function.
        if(action == 0){

            key.setCode(getDefaultCodeForName(key.getName()));

        }else if (action==-1){
            key.setCode(getDefaultCodeForName(key.getName()));
            key.setFunction(functionName);
        }else if (action==57){
            key.setCode("F9");
            key.setFunction("null");
        }else{

            // Any other action is looked up as a KeyEvent code, and the function is cleared.
            String namedKeyCode=getNamedKeyCode(action);
            key.setCode(namedKeyCode);
            key.setFunction("null");

        }

        return key;
    }

    /**
     * Matches action against KeyEvent's KEYCODE_ constants and drops the eight-character prefix,
     * so KEYCODE_F9 gives F9; with no match it returns F1.
     */
    private String getNamedKeyCode(int action) {
        for (Field f : KeyEvent.class.getDeclaredFields()) {
            try {
                if(f.getName()!=null)
                if (f.getName().startsWith("KEYCODE_") &&  f.getInt(null) == action) {
                    return f.getName().substring(8);
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    return "F1";
    }

    private void setKeyCode(String keyID,String keyName) throws IOException {
        StringBuilder returnString = new StringBuilder();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(keyCodeFile)))) {
            String line = "";
            while ((line = reader.readLine()) != null) {
                // Only lines starting with "key " plus the id are rewritten; all other lines are
                // copied unchanged.
                if (line.startsWith("key " + keyID)) {

                    // Keeps everything through the last space and replaces the final token, so
                    // with id 59 and name F2, key 59 F1 becomes key 59 F2.
                    String sub1=line.substring(0, line.lastIndexOf(" ")+1);
                    returnString.append(sub1);
                    returnString.append(keyName);
                } else {
                    returnString.append(line);
                }

                returnString.append("\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrowing here means the layout file is not overwritten after a failed read.
            throw e;
        }

        try (FileWriter writer = new FileWriter(keyCodeFile)) {
            writer.write(returnString.toString());
            Log.i("SideKeyManager","setKeyCode: "+returnString.toString());
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Joins the five fields with single spaces and ends each line in CRLF, the form
     * getCurrentSideKeyConfig parses back.
     */
    private void writeSideKeyConfig(ArrayList<SideKeyConfig> keys) throws IOException {
        StringBuilder returnString = new StringBuilder();
        for (SideKeyConfig key : keys) {
            returnString.append(key.getName());
            returnString.append(" ");
            returnString.append(key.getId());
            returnString.append(" ");
            returnString.append(key.getCode());
            returnString.append(" ");
            returnString.append(key.getKeyCode());
            returnString.append(" ");
            returnString.append(key.getFunction());
            returnString.append("\r\n");
        }
        try (FileWriter writer = new FileWriter(sideKeyConfigFile)) {
            writer.write(returnString.toString());
            Log.i("SideKeyManager","writeSideKeyConfig: "+returnString.toString());
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /* Helpers */

    private String getDefaultCodeForName(String name) {
        // An unknown name yields an empty string.
        for (String[] line : defaultKeyValues) {
            if (line[0].equals(name)) return line[2];
        }

        return "";
    }

    @Override
    public boolean isSupported() {
        return true;
    }

}
