package com.dortarix.devtools.sidekey;

import java.io.Serializable;

/**
 * One side key's settings: display name, id, current value, default value and action type. How
 * value is read depends on type.
 */
public class SideKeyConfig implements Serializable {
    /**
     * Keycode value used for the hardware scan trigger
     */
    public static final int KEYCODE_SCAN            = -3;

    public static final int KEYCODE_SEND_BROADCAST  = -2;

    public static final int KEYCODE_RUN_APP         = -1;

    /**
     * The scan type indicating that no value is given
     */
    public static final int KEYCODE_NO_ACTION        = 0;
    /**
     * Same number as KEYCODE_NO_ACTION (0). An unset int type field therefore reads as disabled.
     */
    public static final int TYPE_DISABLED     = KEYCODE_NO_ACTION;

    /**
     * The scan type indicating that a keycode is given.
     */
    public static final int TYPE_KEYCODE      = 1;

    /**
     * The scan type indicating that an Android Activity is given (launched on keypress).
     */
    public static final int TYPE_ACTIVITY     = 2;

    /**
     * The scan type indicating that an Android Broadcast Receiver is given (receives on keypress).
     */
    public static final int TYPE_BROADCAST    = 3;


    private String name;
    private String id;
    private String value;
    private String defaultValue;
    private int type;


    /**
     * Create new instance
     * @param name      name describing the sidekey
     * @param id        id (type in configuration) of the sidekey
     * @param defaultValue  original value of the sidekey
     */
    public SideKeyConfig(String name, String id, String defaultValue){
        // Value stays null and type stays 0, so this instance counts as TYPE_DISABLED.
        this.name = name;
        this.id = id;
        this.defaultValue = defaultValue;
    }

    /**
     * Create new instance
     * @param name      name describing the sidekey
     * @param id        id (type in configuration) of the sidekey
     * @param defaultValue  original value of the sidekey
     * @param type      type identification to determine what kind of action the side key performs
     */
    public SideKeyConfig(String name, String id, String defaultValue, int type){
        // Value stays null. getCleanValue on an activity or broadcast type then fails when it
        // calls startsWith on null.
        this.name = name;
        this.id = id;
        this.defaultValue = defaultValue;
        this.type = type;
    }

    /**
     * Create new instance
     * @param name      name describing the sidekey
     * @param id        id (type in configuration) of the sidekey
     * @param value     current value of the sidekey
     * @param defaultValue  original value of the sidekey
     * @param type      type identification to determine what kind of action the side key performs
     */
    public SideKeyConfig(String name, String id, String value, String defaultValue, int type){
        this.name = name;
        this.id = id;
        this.value = value;
        this.defaultValue = defaultValue;
        this.type = type;
    }

    /**
     * Get name describing the SideKey
     * @return name of SideKey
     */
    public String getName() {
        return name;
    }

    /**
     * Get id (type in configuration) of SideKey
     * @return id of SideKey
     */
    public String getId() {
        return id;
    }

    /**
     * Get current (configured) value
     * @return value
     */
    public String getValue() {
        return value;
    }

    /**
     * Get original value
     * @return default value
     */
    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Returns null for disabled keys. Activity and broadcast values lose one enclosing bracket, so
     * "{com.example/.Main}" gives "com.example/.Main". Keycode and any unlisted type return the
     * raw value.
     */
    public String getCleanValue() {

        String returnValue = null;
        switch (this.getType()) {
            case TYPE_DISABLED:
                break;
            case TYPE_ACTIVITY:
            case TYPE_BROADCAST:
                returnValue = this.getWithoutTypeHint(this.getValue());
                break;
            case TYPE_KEYCODE:
            default:
                returnValue = this.getValue();
                break;
        }

        return returnValue;
    }

    /**
     * Strips at most one character at each end, and each end is checked separately. Brackets need
     * not match: "[abc}" gives "abc" and "{}" gives "".
     */
    private String getWithoutTypeHint(String value) {
        if (value.startsWith("{") || value.startsWith("[")) {
            value = value.substring(1);
        }

        if (value.endsWith("}") || value.endsWith("]")) {
            value = value.substring(0, value.length() - 1);
        }

        return value;

    }

    /**
     * Get type
     * @return type
     */
    public int getType() {
        return type;
    }

    public void setValue(String value) {
        this.value = value;
    }
    public void setType(int type) {
        this.type = type;
    }

    public void setKeyCode(int code) {
        this.setValue(String.valueOf(code));
        this.setType(TYPE_KEYCODE);
    }

    /**
     * Stores "-3" as an ordinary keycode-type value. The scan trigger is told apart only by that
     * number.
     */
    public void setScanTrigger() {
        this.setValue(String.valueOf(KEYCODE_SCAN));
        this.setType(TYPE_KEYCODE);
    }

    public void setApplication(String value) {
        this.setValue(value);
        this.setType(TYPE_ACTIVITY);
    }
    public void setBroadcast(String value) {
        this.setValue(value);
        this.setType(TYPE_BROADCAST);
    }
    public void setDisabled() {
        // Stores "0" rather than null. getValue returns "0" while getCleanValue returns null.
        this.setValue("0");
        this.setType(TYPE_DISABLED);
    }
    /**
     * Always marks the key as a keycode, whatever kind of value the default holds.
     */
    public void setDefault() {
        this.setValue(this.getDefaultValue());
        this.setType(TYPE_KEYCODE);
    }

    @Override
    public String toString() {
        return "SideKeyConfig{" +
                "name='" + name + '\'' +
                ", id='" + id + '\'' +
                ", value='" + value + '\'' +
                ", defaultValue='" + defaultValue + '\'' +
                ", type=" + SideKeyConfig.getTypeName(type) +
                '}';
    }

    /**
     * Used only by toString. Type numbers not listed here print as "UNKNOWN".
     */
    private static String getTypeName(int type) {

        String typeName;
        switch (type) {
            case SideKeyConfig.TYPE_DISABLED:
                typeName = "DISABLED";
                break;
            case SideKeyConfig.TYPE_KEYCODE:
                typeName = "KEYCODE";
                break;
            case SideKeyConfig.TYPE_ACTIVITY:
                typeName = "ACTIVITY";
                break;
            case SideKeyConfig.TYPE_BROADCAST:
                typeName = "BROADCAST";
                break;
            default:
                typeName = "UNKNOWN";
                break;
        }

        return typeName;
    }
}
