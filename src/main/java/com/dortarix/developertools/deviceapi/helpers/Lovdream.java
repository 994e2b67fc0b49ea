/*
 * Fetches a serial through reflection from a vendor utility class, keeping its first ten
 * characters when it begins with RT8 or NX6 and returning null otherwise.
 */
package com.dortarix.developertools.deviceapi.helpers;

import java.lang.reflect.Method;

public class Lovdream {
    public Lovdream() {}

    public String getSerial() {
        String serialNumber = null;
        try {
            Class<?> mClass = Class.forName("com.lovdream.util.SystemUtil");
            Method getSeriesCode = mClass.getMethod("getSN");
            String value = (String)getSeriesCode.invoke(mClass.newInstance());
            // Values shorter than 19 characters, or null, throw here, and the catch then yields
            // null.
            String prefix = value.substring(0, 19);

            if(prefix.startsWith("RT8")) {
                serialNumber = value.substring(0, 10);
            } else if(prefix.startsWith("NX6")) {
                serialNumber = value.substring(0, 10);
            } else {
                serialNumber = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            serialNumber = null;
        }
        return serialNumber;
    }
}
