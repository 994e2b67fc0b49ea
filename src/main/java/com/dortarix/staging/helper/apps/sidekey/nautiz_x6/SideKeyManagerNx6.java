/*
 * Reads and writes side-key assignments kept by a shortcut-settings app in two XML files on
 * external storage. The key file maps each key name to a code. The package file holds the label,
 * package and activity a key launches, matched to that key by position. getCurrentSideKeyConfig
 * overlays both files onto the per-model default list. saveSideKeyConfig writes edited configs
 * back and, when given a progress callback, broadcasts the new mapping. Display values and
 * KEYCODE_ names are translated through two parallel arrays read from the shortcut app's
 * resources, and editConfig turns a numeric keycode or package name into the stored code and
 * function strings.
 */
package com.dortarix.staging.helper.apps.sidekey.nautiz_x6;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.view.KeyEvent;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.helper.apps.sidekey.SideKeyConfig;
import com.dortarix.staging.helper.apps.sidekey.SideKeyManager;
import com.dortarix.stagingsdk.service.CommandException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import timber.log.Timber;

public class SideKeyManagerNx6 extends SideKeyManager {

    private static final String TAG = "SideKeyManagerNx6";
    /**
     * Package whose resources supply the key_values_list and key_codes_list arrays loaded in the
     * constructor.
     */
    private static final String shortcutsetPackage = "com.unistrong.shortcutset";

    /**
     * Chooses which app payload sendIntentToSystem broadcasts, and whether a save with a callback
     * also asks for a reboot and restart broadcast.
     */
    private final boolean intentAsList;
    private final File keySaveFile;
    private final File packageSaveFile;

    /**
     * Parallel arrays: keyValueList[i] is the display value for the KeyEvent field name in
     * keyCodeList[i]. Both start empty, so a failed load leaves isSupported false.
     */
    private String[] keyValueList = {};
    private String[] keyCodeList = {};

    public SideKeyManagerNx6(Context context, boolean intentAsList) {
        super(context);
        this.intentAsList = intentAsList;
        // Both files sit in a package directory on external storage; getKeySaveFileDocument and
        // getPackageSaveFileDocument create them from defaults when they are absent.
        keySaveFile = new File(Environment.getExternalStorageDirectory(), "package/keysave.xml");
        packageSaveFile = new File(Environment.getExternalStorageDirectory(), "package/packagesave.xml");

        // Any failure here, such as the package not being installed or an array resource not
        // existing, is swallowed and leaves both arrays empty.
        try {
            Resources res = context.getPackageManager().getResourcesForApplication(shortcutsetPackage);
            keyValueList = res.getStringArray(res.getIdentifier("key_values_list", "array", shortcutsetPackage));
            keyCodeList = res.getStringArray(res.getIdentifier("key_codes_list", "array", shortcutsetPackage));
        }
        catch (Exception ignored){
        }
    }

    @Override
    public boolean isSupported() {
        // Support depends only on whether at least one display value was loaded from the shortcut
        // app.
        return keyValueList.length > 0;
    }

    @Override
    public ArrayList<SideKeyConfig> getCurrentSideKeyConfig() {
        // Defaults come first, so keys are taken from the model list rather than from the file. An
        // exception, for example from a key name missing in the file, stops the overlay at that
        // key and returns the rest still at defaults.
        ArrayList<SideKeyConfig> sideKeyConfigs = getDefaultSideKeyConfig();
        try {
            XPathFactory xpf = XPathFactory.newInstance();
            XPath p = xpf.newXPath();
            Document keySaveFileDocument = getKeySaveFileDocument();
            for (SideKeyConfig sideKeyConfig : sideKeyConfigs) {
                // Selects the keycode element of the first keyeventinfo whose keyname equals the
                // config id.
                Node item = ((NodeList) p.evaluate("/keyeventinfos/keyeventinfo[keyname=\"" + sideKeyConfig.getId() + "\"]/keycode", keySaveFileDocument, XPathConstants.NODESET)).item(0);
                sideKeyConfig.setCode(item.getTextContent());
                if (sideKeyConfig.getCode().equals("RunApplication")) {
                    // Example: a keyeventinfo with two preceding sibling nodes gives 2, plus 1
                    // gives appinfo[3] in the package file.
                    int keycodeIndex = findIndexWithinSibling(item.getParentNode()) + 1; // index xpath is 1 based so we need to add 1
                    Document packageSaveFileDocument = getPackageSaveFileDocument();
                    // Builds the function as label/package/activity, reading the label from the
                    // attribute named labal.
                    String function = ((NodeList) p.evaluate("/appinfos/appinfo" + "[" + keycodeIndex + "]", packageSaveFileDocument, XPathConstants.NODESET)).item(0).getAttributes().getNamedItem("labal").getTextContent() + "/";
                    function += ((NodeList) p.evaluate("/appinfos/appinfo[" + keycodeIndex + "]" + "/package", packageSaveFileDocument, XPathConstants.NODESET)).item(0).getTextContent() + "/";
                    function += ((NodeList) p.evaluate("/appinfos/appinfo[" + keycodeIndex + "]" + "/activity", packageSaveFileDocument, XPathConstants.NODESET)).item(0).getTextContent();
                    sideKeyConfig.setFunction(function);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sideKeyConfigs;
    }

    @Override
    public ArrayList<SideKeyConfig> getDefaultSideKeyConfig() {
        ArrayList<SideKeyConfig> defaultSideKeyConfig = new ArrayList<>();
        // Only these two model names produce entries; any other model gets an empty list, and so
        // empty generated files and nothing to read or save.
        if(Build.MODEL.equals("NAUTIZ_X6")) {
            defaultSideKeyConfig.add(new SideKeyConfig("F1", "F1", "F1Key", "", null));
            defaultSideKeyConfig.add(new SideKeyConfig("F2", "F2", "F2Key", "", null));
            defaultSideKeyConfig.add(new SideKeyConfig("F3", "F3", "F3Key", "", null));
            defaultSideKeyConfig.add(new SideKeyConfig("scan", "Scan", "ScanKey", "", null));
            defaultSideKeyConfig.add(new SideKeyConfig("vol-up", "VolumeUp", "VolumeUp", "", null));
            defaultSideKeyConfig.add(new SideKeyConfig("vol-down", "VolumeDown", "VolumeDown", "", null));
        }
        else if(Build.MODEL.equals("ALGIZ_RT8")) {
            defaultSideKeyConfig.add(new SideKeyConfig("power", "Power", "PowerKey", "", null));
            defaultSideKeyConfig.add(new SideKeyConfig("vol-up", "VolumeUp", "VolumeUp", "", null));
            defaultSideKeyConfig.add(new SideKeyConfig("vol-down", "VolumeDown", "VolumeDown", "", null));
            defaultSideKeyConfig.add(new SideKeyConfig("F1", "F1", "F1Key", "", null));
            defaultSideKeyConfig.add(new SideKeyConfig("F2", "F2", "F2Key", "", null));
            defaultSideKeyConfig.add(new SideKeyConfig("F3", "F3", "F3Key", "", null));
        }
        return defaultSideKeyConfig;
    }

    @Override
    public void saveSideKeyConfig(ArrayList<SideKeyConfig> sideKeyConfigs, Command.ProgressCallback progressCallback) throws IOException {
        try {
            XPathFactory xpf = XPathFactory.newInstance();
            XPath p = xpf.newXPath();
            Document keySaveFileDocument = getKeySaveFileDocument();
            for (SideKeyConfig sideKeyConfig : sideKeyConfigs) {
                // The same lookup as in getCurrentSideKeyConfig, but it overwrites the code in the
                // DOM before the file is written.
                Node item = ((NodeList) p.evaluate("/keyeventinfos/keyeventinfo[keyname=\"" + sideKeyConfig.getId() + "\"]/keycode", keySaveFileDocument, XPathConstants.NODESET)).item(0);
                item.setTextContent(sideKeyConfig.getCode());
                if (sideKeyConfig.getCode().equals("RunApplication")) {
                    int keyCodeIndex = findIndexWithinSibling(item.getParentNode()) + 1; // index xpath is 1 based so we need to add 1
                    Document packageSaveFileDocument = getPackageSaveFileDocument();
                    // The lookahead allows at most one more slash after the split point, so only
                    // the last two slashes split. For example "My/App/com.x/com.x.Main" gives
                    // "My/App", "com.x" and "com.x.Main".
                    String[] splitString = sideKeyConfig.getFunction().split("/(?=[^/]*(/[^/]*)?$)"); // label/package/activity, the label may contain '/'
                    ((NodeList) p.evaluate("/appinfos/appinfo" + "[" + keyCodeIndex + "]", packageSaveFileDocument, XPathConstants.NODESET)).item(0).getAttributes().getNamedItem("labal").setTextContent(splitString[0]);
                    ((NodeList) p.evaluate("/appinfos/appinfo[" + keyCodeIndex + "]" + "/package", packageSaveFileDocument, XPathConstants.NODESET)).item(0).setTextContent(splitString[1]);
                    ((NodeList) p.evaluate("/appinfos/appinfo[" + keyCodeIndex + "]" + "/activity", packageSaveFileDocument, XPathConstants.NODESET)).item(0).setTextContent(splitString[2]);
                    // The package file is written once per RunApplication key and reread for the
                    // next key, so earlier updates are kept.
                    writeDocToFile(packageSaveFileDocument, packageSaveFile);
                }
            }

            // The key file is written only once, after every key has been updated in the DOM.
            writeDocToFile(keySaveFileDocument, keySaveFile);
            // Without a callback only the files change; no broadcast is sent and no result flags
            // are added.
            if (progressCallback != null) {
                sendIntentToSystem(sideKeyConfigs);
                if (!intentAsList) {
                    progressCallback.addResultFlag("require_reboot");
                    progressCallback.addResultFlag("force_nx6_restart_broadcast");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure is rethrown as IOException. Package-file writes made before the failure
            // stay on disk.
            throw new IOException(e);
        }
    }

    /**
     * When missing, creates the key file with one keyeventinfo per default key, using the default
     * code, e.g. F1 with F1Key.
     */
    private Document getKeySaveFileDocument() throws ParserConfigurationException, IOException, SAXException {
        if (!keySaveFile.exists()) {
            ArrayList<SideKeyConfig> sideKeyConfigs = getDefaultSideKeyConfig();
            StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>");
            xml.append("<keyeventinfos>");
            for (SideKeyConfig sideKeyConfig : sideKeyConfigs) {
                xml.append("<keyeventinfo>");
                xml.append("<keyname>");
                xml.append(sideKeyConfig.getId());
                xml.append("</keyname>");
                xml.append("<keycode>");
                xml.append(sideKeyConfig.getCode());
                xml.append("</keycode>");
                xml.append("</keyeventinfo>");
            }
            xml.append("</keyeventinfos>");

            keySaveFile.getParentFile().mkdirs();
            BufferedWriter bw = new BufferedWriter(new FileWriter(keySaveFile));
            bw.write(xml.toString());
            bw.close();
        }
        return getDocument(keySaveFile);
    }

    /**
     * Writes one "none" placeholder appinfo per default key, so appinfo positions line up with
     * keyeventinfo positions in the key file.
     */
    private Document getPackageSaveFileDocument() throws ParserConfigurationException, IOException, SAXException {
        if (!packageSaveFile.exists()) {
            ArrayList<SideKeyConfig> sideKeyConfigs = getDefaultSideKeyConfig();
            StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>");
            xml.append("<appinfos>");
            for (int i = 0; i < sideKeyConfigs.size(); i++) {
                xml.append("<appinfo labal=\"none\">");
                xml.append("<package>none</package>");
                xml.append("<activity>none</activity>");
                xml.append("</appinfo>");
            }
            xml.append("</appinfos>");

            packageSaveFile.getParentFile().mkdirs();
            BufferedWriter bw = new BufferedWriter(new FileWriter(packageSaveFile));
            bw.write(xml.toString());
            bw.close();
        }
        return getDocument(packageSaveFile);
    }

    /**
     * Parses with a default, non-validating DocumentBuilder and closes the stream even when
     * parsing fails.
     */
    private Document getDocument(File file) throws ParserConfigurationException, IOException, SAXException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        try (FileInputStream is = new FileInputStream(file)) {
            return db.parse(is);
        }
    }

    /**
     * Counts every preceding sibling node, text nodes included, so the first child gives 0. The
     * count equals the element position only when no whitespace nodes sit between elements, as in
     * the files generated here.
     */
    private int findIndexWithinSibling(Node node) {
        Node sibling = node;
        int keycodeIndex = 0;
        while (sibling.getPreviousSibling() != null) {
            keycodeIndex++;
            sibling = sibling.getPreviousSibling();
        }
        return keycodeIndex;
    }

    /**
     * Serializes the whole DOM to a string first, then deletes the file and writes the bytes in
     * the platform default charset.
     */
    private void writeDocToFile(Document doc, File file) throws TransformerException, IOException {
        DOMSource domSource = new DOMSource(doc);
        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        transformer.transform(domSource, result);
        String xmlString = writer.toString();
        file.delete();
        FileOutputStream outputStream = new FileOutputStream(file, false);
        outputStream.write(xmlString.getBytes());
        outputStream.close();
    }

    /**
     * Builds two broadcasts. keyCodes gets "id,code" per key, followed by the config's key code.
     * allApps is a flat list with two entries per key (package, activity), and oldAllApps holds
     * one "id,package,activity" string per key.
     */
    public void sendIntentToSystem(ArrayList<SideKeyConfig> sideKeyConfigs) {
        ArrayList<String> keyCodes = new ArrayList<>();
        ArrayList<String> allApps = new ArrayList<>();
        ArrayList<String> oldAllApps = new ArrayList<>();

        for (SideKeyConfig sideKeyConfig : sideKeyConfigs) {
            StringBuilder keyCode = new StringBuilder();
            StringBuilder oldAllApp = new StringBuilder();

            keyCode.append(sideKeyConfig.getId());
            keyCode.append(",");
            oldAllApp.append(sideKeyConfig.getId());
            oldAllApp.append(",");
            // RunApplication carries its package and activity, and every other case sends "none"
            // twice. ScanKey is sent as KEYCODE_PTT, NoAction passes through, and any other
            // display value is translated through getKeyCodeByName.
            switch (sideKeyConfig.getCode()) {
                case "RunApplication":
                    keyCode.append(sideKeyConfig.getCode());
                    String[] splitString = sideKeyConfig.getFunction().split("/(?=[^/]*(/[^/]*)?$)");
                    allApps.add(splitString[1]);
                    allApps.add(splitString[2]);
                    oldAllApp.append(splitString[1]);
                    oldAllApp.append(",");
                    oldAllApp.append(splitString[2]);
                    break;
                case "NoAction":
                    keyCode.append(sideKeyConfig.getCode());
                    allApps.add("none");
                    allApps.add("none");
                    oldAllApp.append("none");
                    oldAllApp.append(",");
                    oldAllApp.append("none");
                    break;
                case "ScanKey":
                    keyCode.append("KEYCODE_PTT");
                    allApps.add("none");
                    allApps.add("none");
                    oldAllApp.append("none");
                    oldAllApp.append(",");
                    oldAllApp.append("none");
                    break;
                default:
                    keyCode.append(getKeyCodeByName(sideKeyConfig.getCode()));
                    allApps.add("none");
                    allApps.add("none");
                    oldAllApp.append("none");
                    oldAllApp.append(",");
                    oldAllApp.append("none");
                    break;
            }
            // Appended straight after the code with no separator.
            keyCode.append(sideKeyConfig.getKeyCode());
            keyCodes.add(keyCode.toString());
            oldAllApps.add(oldAllApp.toString());
        }

        // Action and extra names are the strings the receiving system component listens for.
        Intent keyshortchange = new Intent("get_keyevent_action_shorts_change");
        keyshortchange.putStringArrayListExtra("get_keyevent_action_shorts_keycode", keyCodes);
        context.sendBroadcast(keyshortchange);

        Intent allappsintentchange = new Intent("get_allapps_action_shorts_change");
        // List mode sends one combined string per key. Otherwise the flat package/activity list is
        // sent, and its entries are matched to keys only by order.
        if (intentAsList) {
            allappsintentchange.putStringArrayListExtra("get_allapps_action_shorts_key", oldAllApps);
        } else {
            allappsintentchange.putStringArrayListExtra("get_allapps_action_shorts_key", allApps);
        }
        context.sendBroadcast(allappsintentchange);
    }

    /**
     * Finds a KeyEvent KEYCODE_ constant whose value equals code and returns the display value
     * stored at that name's position in keyCodeList. For example, 131 gives KEYCODE_F1. A constant
     * missing from keyCodeList throws CommandException.
     */
    private String getNamedKeyCode(int code) throws CommandException {
        for (Field field : KeyEvent.class.getDeclaredFields()) {
            try {
                if (field.getName().startsWith("KEYCODE_") && field.getInt(null) == code) {
                    int index = Arrays.asList(keyCodeList).indexOf(field.getName());
                    if (index == -1) {
                        throw new CommandException("Unsupported keycode " + field.getName() + " (" + code + ")");
                    }
                    return keyValueList[index];
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        // When no constant matches, falls back to the F1 display value, which throws in turn if
        // KEYCODE_F1 is not in keyCodeList.
        return getNamedKeyCode(KeyEvent.KEYCODE_F1);
    }

    /**
     * Reverse of getNamedKeyCode. An unknown value is logged and returned unchanged, so the
     * broadcast then carries the raw display value.
     */
    private String getKeyCodeByName(String sideKeyValue) {
        int index = Arrays.asList(keyValueList).indexOf(sideKeyValue);
        if(index == -1) {
            Timber.tag(TAG).e("getKeyCodeByName: no entry for %s", sideKeyValue);
            return sideKeyValue;
        }
        return keyCodeList[index];
    }

    @Override
    public SideKeyConfig editConfig(SideKeyConfig sideKeyConfig, int keycode, String packageName) throws CommandException {
        // 0 clears the key, -1 assigns the app given by packageName, and 57 selects ScanKey. Every
        // other keycode becomes its display value. Non-app cases store the literal string "null"
        // as the function.
        if (keycode == 0) {
            sideKeyConfig.setCode("NoAction");
            sideKeyConfig.setFunction("null");
        }
        else if (keycode == -1) {
            sideKeyConfig.setCode("RunApplication");
            sideKeyConfig.setFunction(getAppValue(packageName));
        }
        else if (keycode == 57) {
            sideKeyConfig.setCode("ScanKey");
            sideKeyConfig.setFunction("null");
        }
        else {
            sideKeyConfig.setCode(getNamedKeyCode(keycode));
            sideKeyConfig.setFunction("null");
        }
        return sideKeyConfig;
    }

    /**
     * Returns "label/package/class" for the package's launch activity, e.g.
     * "Camera/com.x/com.x.Main". The label falls back to "Run" if activity info cannot be found,
     * and a package without a launch component throws CommandException.
     */
    private String getAppValue(String packageName) throws CommandException {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        String function = "";

        if (intent != null && intent.getComponent() != null) {
            ComponentName activityComponent = intent.getComponent();
            function = "Run/";
            try {
                ActivityInfo ai = packageManager.getActivityInfo(activityComponent, PackageManager.GET_META_DATA);
                function = ai.loadLabel(packageManager) + "/";
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            function += activityComponent.flattenToString();
        } else {
            throw new CommandException("Failed to find launch intent for " + packageName);
        }
        return function;
    }
}
