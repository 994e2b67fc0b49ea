/*
 * Maps each device side key to an action kept in two XML files on external storage, paired by
 * position. keysave.xml holds one keyeventinfo (keyname, keycode) per key, and packagesave.xml
 * holds one appinfo (labal attribute, package, activity) per key. The get*Document methods create
 * either file from the model's default key list when it is missing. getCurrentSideKeyConfig reads
 * codes and app targets back, and saveSideKeyConfig writes them and then broadcasts the new
 * mapping. Translation between KeyEvent constants and stored action names goes through two
 * parallel string arrays loaded from the shortcutsetPackage app's resources.
 */
package com.dortarix.staging.helper.apps.sidekey.nautiz_x6;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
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

public class SideKeyManagerUniXml extends SideKeyManager {
    private final static String TAG = "SideKeyManagerUniXml";
    private final static String shortcutsetPackage = "com.unistrong.shortcutset";

    /**
     * Pairing rule: keyValueList[i] is the stored action name for the KeyEvent constant name
     * keyCodeList[i]. Both arrays are replaced only if the resource lookup succeeds.
     */
    private String[] keyValueList = new String[]{};
    private String[] keyCodeList = new String[]{};

    /**
     * When true, the launcher broadcast carries one "id,package,activity" entry per key; when
     * false, it carries a flat package/activity list and saveSideKeyConfig also adds the reboot
     * and restart flags.
     */
    private final boolean intentAsList;
    private final File keySaveFile;
    private final File packageSaveFile;

    public SideKeyManagerUniXml(Context context, boolean intentAsList) {
        super(context);
        this.intentAsList = intentAsList;

        // Both files sit in a "package" folder at the external storage root. Their entries are
        // matched by position, so their counts and order must stay in step.
        keySaveFile = new File(Environment.getExternalStorageDirectory(), "package" + File.separator + "keysave.xml");
        packageSaveFile = new File(Environment.getExternalStorageDirectory(), "package" + File.separator + "packagesave.xml");

        // read the keycode tables from the shortcutset app's resources
        try {
            Resources res = context.getPackageManager().getResourcesForApplication(shortcutsetPackage);
            keyValueList = res.getStringArray(res.getIdentifier("key_values_list", "array",
                    shortcutsetPackage));
            keyCodeList = res.getStringArray(res.getIdentifier("key_codes_list", "array",
                    shortcutsetPackage));
        } catch (Exception e) {
            // tables stay empty, isSupported() then reports false
        }
    }

    @Override
    public boolean isSupported() {
        // supported only if the shortcutset package provided the key tables
        return keyValueList.length > 0 ;
    }

    @Override
    public ArrayList<SideKeyConfig> getCurrentSideKeyConfig() {
        // Codes start as the model defaults and are overwritten from keysave.xml. An exception,
        // such as a key with no entry (item(0) is then null), stops the loop and is printed, and
        // the partly filled list is still returned.
        ArrayList<SideKeyConfig> config = getDefaultSideKeyConfig();

        try {
            XPath xpath = XPathFactory.newInstance().newXPath();
            Document keyDoc = getKeySaveFileDocument();

            for (SideKeyConfig c : config) {
                // The key id is spliced into the XPath text, and only the first matching keycode
                // element is used.
                NodeList nodeList = (NodeList) xpath.evaluate(
                        "/keyeventinfos/keyeventinfo[keyname=\"" + c.getId() + "\"]/keycode",
                        keyDoc, XPathConstants.NODESET);

                Node n = nodeList.item(0);
                c.setCode(n.getTextContent());
                if (c.getCode().equals("RunApplication")) {
                    // findIndexWithinSibling counts every preceding sibling node and XPath
                    // positions start at 1, so the third keyeventinfo gives 2 + 1 = 3 and pairs
                    // with appinfo[3]. This holds while no text nodes sit between the keyeventinfo
                    // elements, as in files this class creates.
                    int appInfoIndex = findIndexWithinSibling(n.getParentNode()) + 1;
                    Document packageDoc = getPackageSaveFileDocument();
                    // Rebuilds the target as "label/package/activity", the same format getAppValue
                    // produces and saveSideKeyConfig splits.
                    String function = ((NodeList) xpath.evaluate(
                            "/appinfos/appinfo[" + appInfoIndex + "]",
                            packageDoc, XPathConstants.NODESET)).item(0).getAttributes().getNamedItem("labal").getTextContent();
                    function += "/";
                    function += ((NodeList) xpath.evaluate(
                            "/appinfos/appinfo[" + appInfoIndex + "]/package",
                            packageDoc, XPathConstants.NODESET)).item(0).getTextContent();
                    function += "/";
                    function += ((NodeList) xpath.evaluate(
                            "/appinfos/appinfo[" + appInfoIndex + "]/activity",
                            packageDoc, XPathConstants.NODESET)).item(0).getTextContent();
                    c.setFunction(function);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return config;
    }

    @Override
    public ArrayList<SideKeyConfig> getDefaultSideKeyConfig() {
        ArrayList<SideKeyConfig> config = new ArrayList<>();

        // List order sets entry order when either XML file is created, and so which appinfo each
        // key pairs with. Any other model gets an empty list, so nothing is read or saved.
        if (Build.MODEL.equals("NAUTIZ_X6")) {
            config.add(new SideKeyConfig("F1", "F1", "F1Key", "", null));
            config.add(new SideKeyConfig("F2", "F2", "F2Key", "", null));
            config.add(new SideKeyConfig("F3", "F3", "F3Key", "", null));
            config.add(new SideKeyConfig("scan", "Scan", "ScanKey", "", null));
            config.add(new SideKeyConfig("vol-up", "VolumeUp", "VolumeUp", "", null));
            config.add(new SideKeyConfig("vol-down", "VolumeDown", "VolumeDown", "", null));
        } else if (Build.MODEL.equals("ALGIZ_RT8")) {
            config.add(new SideKeyConfig("power", "Power", "PowerKey", "", null));
            config.add(new SideKeyConfig("vol-up", "VolumeUp", "VolumeUp", "", null));
            config.add(new SideKeyConfig("vol-down", "VolumeDown", "VolumeDown", "", null));
            config.add(new SideKeyConfig("F1", "F1", "F1Key", "", null));
            config.add(new SideKeyConfig("F2", "F2", "F2Key", "", null));
            config.add(new SideKeyConfig("F3", "F3", "F3Key", "", null));
        }

        return config;
    }

    @Override
    public void saveSideKeyConfig(ArrayList<SideKeyConfig> config, Command.ProgressCallback callback) throws IOException {
        try {
            XPath xpath = XPathFactory.newInstance().newXPath();
            Document keyDoc = getKeySaveFileDocument();

            // Key codes change only in memory until the single write after the loop, while each
            // app binding writes packagesave.xml at once. A failure part way therefore leaves
            // package entries saved without their key codes.
            for (SideKeyConfig c : config) {
                NodeList nodeList = (NodeList) xpath.evaluate(
                        "/keyeventinfos/keyeventinfo[keyname=\"" + c.getId() + "\"]/keycode",
                        keyDoc, XPathConstants.NODESET);

                Node n = nodeList.item(0);
                n.setTextContent(c.getCode());
                if (c.getCode().equals("RunApplication")) {
                    int appInfoIndex = findIndexWithinSibling(n.getParentNode()) + 1;
                    // The package file is parsed afresh each time, so a later RunApplication key
                    // sees an earlier one's write.
                    Document packageDoc = getPackageSaveFileDocument();

                    // label/package/activity, the label may itself contain '/'
                    String[] f = c.getFunction().split("/(?=[^/]*(/[^/]*)?$)");
                    ((NodeList) xpath.evaluate(
                            "/appinfos/appinfo[" + appInfoIndex + "]",
                            packageDoc, XPathConstants.NODESET)).item(0).getAttributes().getNamedItem("labal").setTextContent(f[0]);
                    ((NodeList) xpath.evaluate(
                            "/appinfos/appinfo[" + appInfoIndex + "]/package",
                            packageDoc, XPathConstants.NODESET)).item(0).setTextContent(f[1]);
                    ((NodeList) xpath.evaluate(
                            "/appinfos/appinfo[" + appInfoIndex + "]/activity",
                            packageDoc, XPathConstants.NODESET)).item(0).setTextContent(f[2]);
                    writeDocToFile(packageDoc, packageSaveFile);
                }
            }

            writeDocToFile(keyDoc, keySaveFile);

            // Broadcasts and result flags happen only when a callback is given; without one, only
            // the files change.
            if (callback != null) {
                sendIntentToSystem(config);
                if (!intentAsList) {
                    callback.addResultFlag("require_reboot");
                    callback.addResultFlag("force_nx6_restart_broadcast");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including XPath or transformer errors, reaches the caller as an
            // IOException.
            throw new IOException(e);
        }

    }

    /**
     * Creates keysave.xml from the model's default ids and codes when it does not exist, then
     * always parses the file from disk.
     */
    private Document getKeySaveFileDocument() throws ParserConfigurationException, IOException, SAXException {
        if (!keySaveFile.exists()) {
            ArrayList<SideKeyConfig> config = getDefaultSideKeyConfig();
            StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>");
            sb.append("<keyeventinfos>");
            for (SideKeyConfig c : config) {
                sb.append("<keyeventinfo>");
                sb.append("<keyname>");
                sb.append(c.getId());
                sb.append("</keyname>");
                sb.append("<keycode>");
                sb.append(c.getCode());
                sb.append("</keycode>");
                sb.append("</keyeventinfo>");
            }
            sb.append("</keyeventinfos>");

            keySaveFile.getParentFile().mkdirs();
            BufferedWriter bw = new BufferedWriter(new FileWriter(keySaveFile));
            bw.write(sb.toString());
            bw.close();
        }

        return getDocument(keySaveFile);
    }

    /**
     * Writes one placeholder appinfo per default key, all "none", so every key has an entry at its
     * position. For example, six keys give appinfo[1] to appinfo[6].
     */
    private Document getPackageSaveFileDocument() throws ParserConfigurationException, IOException, SAXException {
        if (!packageSaveFile.exists()) {
            ArrayList<SideKeyConfig> config = getDefaultSideKeyConfig();
            StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>");
            sb.append("<appinfos>");
            for (int i = 0; i < config.size(); i++) {
                sb.append("<appinfo labal=\"none\">");
                sb.append("<package>none</package>");
                sb.append("<activity>none</activity>");
                sb.append("</appinfo>");
            }
            sb.append("</appinfos>");

            packageSaveFile.getParentFile().mkdirs();
            BufferedWriter bw = new BufferedWriter(new FileWriter(packageSaveFile));
            bw.write(sb.toString());
            bw.close();
        }

        return getDocument(packageSaveFile);
    }

    private Document getDocument(File f) throws ParserConfigurationException, IOException, SAXException {
        DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        try (FileInputStream fis = new FileInputStream(f)) {
            return documentBuilder.parse(fis);
        }
    }

    /**
     * Returns the node's zero-based position among all its siblings, counting text, comment and
     * element nodes alike; the first child gives 0.
     */
    private int findIndexWithinSibling(Node node) {
        int index = 0;
        Node current = node;
        while (current.getPreviousSibling() != null) {
            index += 1;
            current = current.getPreviousSibling();
        }
        return index;
    }

    /**
     * Serialises the whole document with a default Transformer, then deletes the file and rewrites
     * it in full.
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
        FileOutputStream fos = new FileOutputStream(file, false);
        fos.write(xmlString.getBytes());
        fos.close();
    }

    /**
     * Each value entry is the key id, a comma, the mapped action name and then getKeyCode()
     * appended directly; these go out in the keyevent broadcast. The app bindings follow in a
     * second broadcast, in the format intentAsList selects.
     */
    public void sendIntentToSystem(ArrayList<SideKeyConfig> config) {
        ArrayList<String> values = new ArrayList<>();
        ArrayList<String> packageNames = new ArrayList<>();
        ArrayList<String> packageAndActivity = new ArrayList<>();

        for (SideKeyConfig c : config) {
            StringBuilder sbV = new StringBuilder();
            StringBuilder sbPA = new StringBuilder();

            sbV.append(c.getId());
            sbV.append(",");
            sbPA.append(c.getId());
            sbPA.append(",");

            switch (c.getCode()) {
                case "NoAction":
                    sbV.append(c.getCode());

                    // packageNames gets exactly two entries per key, in config order, so key n's
                    // pair sits at zero-based positions 2n and 2n+1.
                    packageNames.add("none");
                    packageNames.add("none");

                    sbPA.append("none");
                    sbPA.append(",");
                    sbPA.append("none");
                    break;
                case "ScanKey":
                    sbV.append("KEYCODE_PTT");

                    packageNames.add("none");
                    packageNames.add("none");

                    sbPA.append("none");
                    sbPA.append(",");
                    sbPA.append("none");
                    break;
                case "RunApplication":
                    sbV.append(c.getCode());

                    // Splits only at the last two slashes, since each split point may be followed
                    // by at most one more '/'. For example, "A/B/com.x/.Main" gives "A/B", "com.x"
                    // and ".Main".
                    String[] f = c.getFunction().split("/(?=[^/]*(/[^/]*)?$)");

                    packageNames.add(f[1]);
                    packageNames.add(f[2]);

                    sbPA.append(f[1]);
                    sbPA.append(",");
                    sbPA.append(f[2]);
                    break;
                default:
                    // Maps a stored action name back to its KeyEvent constant name through the
                    // paired tables. Unknown names are logged and passed through unchanged.
                    String code = getKeyCodeByName(c.getCode());

                    sbV.append(code);

                    packageNames.add("none");
                    packageNames.add("none");

                    sbPA.append("none");
                    sbPA.append(",");
                    sbPA.append("none");
                    break;
            }
            sbV.append(c.getKeyCode());
            values.add(sbV.toString());
            packageAndActivity.add(sbPA.toString());
        }

        Intent systemIntent = new Intent("get_keyevent_action_shorts_change");
        systemIntent.putStringArrayListExtra("get_keyevent_action_shorts_keycode", values);
        context.sendBroadcast(systemIntent);

        Intent launcherIntent = new Intent("get_allapps_action_shorts_change");
        if (this.intentAsList) {
            launcherIntent.putStringArrayListExtra("get_allapps_action_shorts_key", packageAndActivity);
        } else {
            launcherIntent.putStringArrayListExtra("get_allapps_action_shorts_key", packageNames);
        }

        context.sendBroadcast(launcherIntent);
    }

    /**
     * Finds by reflection the KEYCODE_* field whose int value equals selectedKeyCode and returns
     * the action name at that constant's index in keyCodeList. A constant missing from the table
     * throws CommandException. A number matching no field retries as KEYCODE_F1, so it maps to
     * F1's action or throws if F1 is not listed.
     */
    private String getNamedKeyCode(int selectedKeyCode) throws CommandException {
        for (Field field : KeyEvent.class.getDeclaredFields()) {
            try {
                if (field.getName().startsWith("KEYCODE_") && field.getInt(null) == selectedKeyCode) {
                    int i = Arrays.asList(keyCodeList).indexOf(field.getName());
                    if (i == -1) {
                        throw new CommandException("Unsupported keycode " + field.getName() + " (" + selectedKeyCode + ")");
                    } else {
                        return keyValueList[i];
                    }
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return getNamedKeyCode(KeyEvent.KEYCODE_F1); // fallback if no KeyEvent field matches
    }

    private String getKeyCodeByName(String code) {
        int i = Arrays.asList(keyValueList).indexOf(code);
        if (i == -1) {
            Timber.tag("SideKeyManagerUniXml").e("getKeyCodeByName: no entry for %s", code);
            return code;
        } else {
            return keyCodeList[i];
        }
    }

    @Override
    public SideKeyConfig editConfig(SideKeyConfig config, int selectedKeyCode, String selectedFunction) throws CommandException {
        // 0 gives NoAction, -1 gives RunApplication with a "label/package/activity" target, and 57
        // gives ScanKey. Any other number gets the tables' name for that KeyEvent code, and
        // non-app choices set the function to the text "null".
        if (selectedKeyCode == 0) {
            config.setCode("NoAction");
            config.setFunction("null");
            
        } else if (selectedKeyCode == -1) {
            config.setCode("RunApplication");
            config.setFunction(getAppValue(selectedFunction));
            
        } else if (selectedKeyCode == 57){
            config.setCode("ScanKey");
            config.setFunction("null");
            
        } else {
            config.setCode(getNamedKeyCode(selectedKeyCode));
            config.setFunction("null");
        }

        return config;
    }

    /**
     * Returns the launch activity's label, a slash and the flattened component, e.g.
     * "Scanner/com.x/com.x.Main". If the label cannot be loaded, "Run" takes its place, and a
     * package with no launch intent throws CommandException.
     */
    private String getAppValue(String selectedFunction) throws CommandException {
        String value = "";
        PackageManager pm = context.getPackageManager();
        Intent i = pm.getLaunchIntentForPackage(selectedFunction);
        if (i != null && i.getComponent() != null) {
            ComponentName c = i.getComponent();

            String appName;
            try {
                appName = pm.getActivityInfo(c, PackageManager.GET_META_DATA).loadLabel(pm) + "/";
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                appName = "Run/";
            }

            value = appName + c.flattenToString();
        } else {
            throw new CommandException("Failed to find launch intent for " + selectedFunction);
        }
        return value;
    }
}
