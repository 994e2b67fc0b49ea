package com.dortarix.developertools.deviceapi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class DeviceApiTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Model and serial are set before DeviceApi.get, which picks the implementation.
     */
    private DeviceApi device(String model, String serial, DeviceApi.Config config) {
        ShadowBuild.setModel(model);
        ShadowBuild.setSerial(serial);
        return DeviceApi.get(app, config);
    }

    @Test
    public void getNamesEachModel() {
        // Both version properties are set, so each row shows which one its model reads.
        ShadowSystemProperties.override("ro.build.display.id", "disp-17");
        ShadowSystemProperties.override("ro.amobile.software.version", "amob-4");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Each row is Build model, name, device key and version. Different model spellings map to
        // the same key.
        String[][] models = {
                {"Algiz RT7", "Algiz RT7", "algiz_rt7", "disp-17"},
                {"ALGIZ_RT8", "Algiz RT8", "algiz_rt8", "disp-17"},
                {"ALGIZ_RT10", "Algiz RT10", "algiz_rt10", "disp-17"},
                {"NAUTIZ_X2", "Nautiz X2", "nautiz_x2", "disp-17"},
                {"Nautiz X2", "Nautiz X2", "nautiz_x2", "disp-17"},
                {"NAUTIZ_X6", "Nautiz X6", "nautiz_x6", "disp-17"},
                {"NAUTIZ_X6P", "Nautiz X6P", "nautiz_x6p", "disp-17"},
                {"Nautiz_X9", "Nautiz X9", "nautiz_x9", "amob-4"},
                {"Nautiz X9P", "Nautiz X9P", "nautiz_x9p", "amob-4"},
                {"Nautiz X41", "Nautiz X41", "nautiz_x41", "disp-17"}};
        for (String[] m : models) {
            ShadowBuild.setModel(m[0]);
            DeviceApi api = DeviceApi.get(app);
            // unit serials need the device's SDK and HiddenApiBypass (ART): Build's serial only
            String got = api.getName() + "|" + api.getDeviceKey() + "|" + api.getCurrentVersion() + "|"
                    + device(m[0], "SN" + m[2], new DeviceApi.Config()).getSerial();
            assertEquals(m[1] + "|" + m[2] + "|" + m[3] + "|SN" + m[2], got);
        }
        ShadowBuild.setModel("NAUTIZ_X6");
        ShadowBuild.setProduct("NAUTIZ_X6_EEA");
        // With useSkuDeviceKey, product NAUTIZ_X6_EEA turns key nautiz_x6 into nautiz_x6_eu.
        assertEquals("nautiz_x6_eu", DeviceApi.get(app, new DeviceApi.Config().useSkuDeviceKey(true)).getDeviceKey());
    }

    @Test
    public void nonHandheldNeedsFallbackConfig() {
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setBrand("Acme");
        // With DEFAULT, a device whose manufacturer and brand are not Handheld gives null.
        // allowNonHandheld gives a generic API: "Acme Tab 3" becomes key "acme_tab_3".
        assertNull(device("Acme Tab 3", "S1", DeviceApi.Config.DEFAULT));
        DeviceApi api = device("Acme Tab 3", "S1", new DeviceApi.Config().allowNonHandheld(true));
        assertEquals("Acme Tab 3|acme_tab_3", api.getName() + "|" + api.getDeviceKey());
        // A Handheld brand is enough, even under DEFAULT.
        ShadowBuild.setBrand("Handheld");
        assertEquals("acme_tab_3", device("Acme Tab 3", "S1", DeviceApi.Config.DEFAULT).getDeviceKey());
    }

    @Test
    public void serialFixerRules() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // no hostname, no fix allowed
        assertEquals("unknown", device("Nautiz X41", "unknown", new DeviceApi.Config()).getSerial());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1d2");
        DeviceApi.Config idConfig = new DeviceApi.Config().useAndroidIdAsSerial(true);
        // With useAndroidIdAsSerial, the Android id replaces the Build serial.
        assertEquals("a1d2", device("Nautiz X41", "0123456789ABCDEF", idConfig).getSerial());
        DeviceApi random = device("Nautiz X41", "unknown", new DeviceApi.Config().createRandomSerial(true));
        String serial = random.getSerial();
        // A random serial is "r_" plus 10 lowercase hex digits, and the same value is returned on
        // the next call.
        assertTrue(serial, serial.matches("r_[0-9a-f]{10}"));
        assertEquals(serial, random.getSerial());
        ShadowSystemProperties.override("net.hostname", "host-9");
        // Once net.hostname is set, it is used instead of the Android id.
        assertEquals("host-9", device("Nautiz X41", "0123456789ABCDEF", idConfig).getSerial());
    }
}
