package com.dortarix.devkit.about;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {
    private final FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);

    /** The app ships no such assets: the test adds its own as an extra apk. */
    private void assets(String... nameAndText) throws Exception {
        File apk = File.createTempFile("assets", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // Arguments are name/text pairs; an odd count throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < nameAndText.length; i += 2) {
                zip.putNextEntry(new ZipEntry("assets/" + nameAndText[i]));
                zip.write(nameAndText[i + 1].getBytes("UTF-8"));
            }
        }
        // addAssetPath is not public API, so it is called by reflection.
        ReflectionHelpers.callInstanceMethod(activity.getAssets(), "addAssetPath", ClassParameter.from(String.class, apk.getPath()));
    }

    private View show(AboutFragment fragment) {
        // commitNow creates the view before requireView is called.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment.requireView();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void showsAboutAndOpensLinks() throws Exception {
        assets("lic.json", "[{\"project\":\"okio\",\"version\":\"3.6\",\"year\":\"2013\",\"developers\":[\"Square\"],"
                        + "\"licenses\":[{\"license\":\"Apache 2.0\"}]}]",
                "attr.json", "[\"Icons by Nine\"]");
        View v = show(new AboutFragment.Builder(activity).setVersionName("2.4.1-rt7-7f3a2c").setGitBranch("topic")
                .setLicensesAsset("lic.json").setAttributionsAsset("attr.json")
                .setUtmSource("src1").setUtmMedium("med1").setUtmCampaign("camp1").build());

        ImageView icon = v.findViewById(R.id.imageViewIcon);
        assertEquals(activity.getApplicationInfo().icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // A non-release build shows the text after the last '-' plus the branch:
        // "2.4.1-rt7-7f3a2c" with "topic" gives "7f3a2c - topic".
        assertEquals("7f3a2c - topic", text(v, R.id.textViewVersion));
        String about = text(v, R.id.textViewAbout);
        for (int s : new int[]{R.string.devkit_about_app, R.string.devkit_about_handheld, R.string.devkit_about_licences_title}) {
            assertTrue(about, about.contains(activity.getString(s)));
        }
        assertTrue(about, about.contains("okio (3.6)\nCopyright \u00a9 2013 Square\nApache 2.0\n"));
        assertTrue(about, about.contains("Icons by Nine"));

        v.findViewById(R.id.buttonWeb).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The utm values are appended in the order source, medium, campaign.
        assertEquals(Uri.parse("https://www.vendor.example?utm_source=src1&utm_medium=med1&utm_campaign=camp1"), intent.getData());
    }

    @Test
    public void releaseDefaultsAndAssetFaults() throws Exception {
        assets("lic.json", "[{\"project\":\"gson\",\"version\":\"2\",\"year\":\"null\",\"developers\":[],\"licenses\":[]},"
                + "{\"project\":\"bad\"}]", "attr.json", "{}");
        View v = show(new AboutFragment.Builder(activity).setVersionName("3.0.2").setRelease(true).setEasterEgg(true)
                .setLicensesAsset("lic.json").setAttributionsAsset("attr.json").build());
        // A release build shows "v" plus the version name.
        assertEquals("v3.0.2", text(v, R.id.textViewVersion));
        String about = text(v, R.id.textViewAbout);
        // The year "null" becomes "20xx", no developers gives the default author text, and no
        // licenses gives "No License Found".
        assertTrue(about, about.contains("gson (2)\nCopyright \u00a9 20xx The original author or authors\nNo License Found\n"));
        // An entry without a version is reported inline, and the other entries are still shown.
        assertTrue(about, about.contains("Error: No value for version on bad"));
        // An attribution asset that is an object instead of an array gives the failure text.
        assertTrue(about, about.contains("Failed to load attributions"));

        ImageView icon = v.findViewById(R.id.imageViewIcon);
        // With the easter egg on, seven taps on the icon change its drawable.
        for (int i = 0; i < 7; i++) icon.performClick();
        assertEquals(R.drawable.ic_strawberry_color_48dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
        v.findViewById(R.id.buttonMaxGo).performClick();
        // This button uses fixed utm values, not the builder's.
        assertEquals("https://www.appstore.example?utm_source=MaxGoApps&utm_medium=Referral&utm_campaign=MaxGo_Outbound",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // A missing licenses asset shows a failure message instead of throwing.
        View missing = show(new AboutFragment.Builder(activity).setLicensesAsset("none.json").build());
        assertTrue(text(missing, R.id.textViewAbout).contains("Failed to load dependency licenses"));
    }
}
