package com.dortarix.staging.helper.apps.sidekey;

public class SideKeyConfig {

    private final String name;
    private final String id;
    private String code;
    private final String keyCode;
    private String function;
    private boolean changed;

    /**
     * Create new instance
     * @param name      name describing the side key (as given in the sidekey command)
     * @param id        id of the side key in the device configuration
     * @param code      current (configured) code of the side key
     * @param keyCode   key code name of the side key
     * @param function  function (application) run by the side key
     */
    public SideKeyConfig(String name, String id, String code, String keyCode, String function) {
        this.name = name;
        this.id = id;
        this.code = code;
        this.keyCode = keyCode;
        this.function = function;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getKeyCode() {
        return keyCode;
    }

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    @Override
    public String toString() {
        return "SideKeyConfig{" +
                "name='" + name + '\'' +
                ", id='" + id + '\'' +
                ", code='" + code + '\'' +
                ", keyCode='" + keyCode + '\'' +
                ", function='" + function + '\'' +
                ", changed=" + changed +
                '}';
    }
}
