/*
 * Shows an about screen built from the fragment's argument bundle, which Builder fills, and
 * onCreateView throws when there are no arguments. The view wires link buttons that open web pages
 * tagged with the three UTM fields, a version label and an optional icon swap. It also fills a
 * text block with fixed strings plus license and attribution lists parsed from JSON assets named
 * in the arguments.
 */
package com.dortarix.devkit.about;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AboutFragment extends Fragment {
    /**
     * Defaults for the UTM query parameters; each is replaced by the matching argument when
     * present and later read by openUrl.
     */
    private String utmSource = "MaxGoApps";
    private String utmMedium = "Referral";
    private String utmCampaign = "MaxGo_Outbound";

    /**
     * Tap state for the icon easter egg, kept in fields so it persists between clicks on the same
     * instance.
     */
    private int count = 0;
    private long startMillis = 0;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_devkit_about, container, false);

        // A null bundle stops view creation with a RuntimeException, while a missing individual
        // key falls back to the default given in its getter call.
        Bundle args = getArguments();
        if (args == null) {
            throw new RuntimeException("No extras provided to AboutActivity! Use the builder to create extras");
        }

        utmSource = args.getString("utmSource", utmSource);
        utmMedium = args.getString("utmMedium", utmMedium);
        utmCampaign = args.getString("utmCampaign", utmCampaign);

        final int iconResId = args.getInt("iconResId");
        final ImageView imageViewIcon = v.findViewById(R.id.imageViewIcon);
        imageViewIcon.setImageResource(iconResId);
        if(args.getBoolean("easterEgg")){
            imageViewIcon.setOnClickListener(v1 -> {
                long now = System.currentTimeMillis();
                // A run starts at its first tap and lasts 3000 ms; for example, taps every 400 ms
                // from 0 to 2400 ms reach count 7, while a tap 3100 ms after the start begins a
                // new run with count 1.
                if(startMillis == 0 || now - startMillis > 3000){
                    startMillis = now;
                    count = 1;
                } else{
                    count++;
                }

                // Only the seventh tap swaps the image; later taps in the same run push count past
                // 7 and change nothing.
                if(count == 7){
                    ImageView imageViewIcon1 = AboutFragment.this.requireView().findViewById(R.id.imageViewIcon);
                    imageViewIcon1.setImageResource(R.drawable.ic_strawberry_color_48dp);
                }

            });
        }

        v.findViewById(R.id.buttonWeb).setOnClickListener(v1 -> openUrl("https://www.vendor.example"));
        v.findViewById(R.id.buttonYoutube).setOnClickListener(v1 -> openUrl("https://www.youtube.com/user/examplevendor"));
        v.findViewById(R.id.buttonLinkedin).setOnClickListener(v1 -> openUrl("https://www.linkedin.com/company/examplevendor"));
        v.findViewById(R.id.buttonTwitter).setOnClickListener(v1 -> openUrl("https://twitter.com/ExampleVendor"));
        v.findViewById(R.id.buttonInstagram).setOnClickListener(v1 -> openUrl("https://www.instagram.com/examplevendor/"));
        v.findViewById(R.id.buttonMaxGo).setOnClickListener(v1 -> openUrl("https://www.appstore.example"));

        String version = args.getString("versionName", "");
        final TextView versionView = v.findViewById(R.id.textViewVersion);
        if(args.getBoolean("isRelease")){
            versionView.setText(String.format("v%s", version));
        } else {
            // Non-release builds show the text after the last '-' plus the branch; for example
            // "2.1.0-dev-4f2a" on branch "main" shows "4f2a - main", and with no '-' lastIndexOf
            // gives -1, so the whole name is shown.
            versionView.setText(String.format("%s - %s", version.substring(version.lastIndexOf("-") + 1), args.getString("gitBranch", "")));
        }

        final TextView textView = v.findViewById(R.id.textViewAbout);
        // Cleared first because every section below is added with append.
        textView.setText("");

        textView.append(Html.fromHtml("<h2>" + getString(R.string.devkit_about_this_app_title) + "</h2>"));
        textView.append(getString(R.string.devkit_about_app));
        textView.append("\n\n\n");
        textView.append(Html.fromHtml("<h2>" + getString(R.string.devkit_about_handheld_title) + "</h2>"));
        textView.append(getString(R.string.devkit_about_handheld));

        String licensesAsset = args.getString("licensesAsset", null);
        if (licensesAsset != null) {

            try {
                // Expects an array of objects with project, version, year, developers and licenses
                // fields; if the array itself cannot be read or parsed, the section ends with a
                // single failure line.
                JSONArray json = new JSONArray(readAsset(licensesAsset));
                textView.append("\n\n\n");
                textView.append(Html.fromHtml("<h2>" + getString(R.string.devkit_about_licences_title) + "</h2>"));
                for (int i = 0; i < json.length(); i++) {
                    JSONObject dependency = json.getJSONObject(i);
                    try {
                        StringBuilder sb = new StringBuilder();
                        sb.append(dependency.getString("project"))
                                .append(" (").append(dependency.getString("version")).append(")").append("\n");

                        sb.append("Copyright \u00a9 ");
                        // An empty year or the literal text "null" is shown as "20xx".
                        if (TextUtils.isEmpty(dependency.getString("year")) || dependency.getString("year").equals("null")) {
                            sb.append("20xx");
                        } else {
                            sb.append(dependency.getString("year"));
                        }
                        sb.append(" ");
                        // Only the first developer and the first license entry of each dependency
                        // are shown.
                        if (dependency.getJSONArray("developers").length() == 0) {
                            sb.append("The original author or authors");
                        } else {
                            sb.append(dependency.getJSONArray("developers").getString(0));
                        }
                        sb.append("\n");
                        if (dependency.getJSONArray("licenses").length() > 0) {
                            sb.append(dependency.getJSONArray("licenses").getJSONObject(0).getString("license")).append("\n");
                        } else {
                            sb.append("No License Found\n");
                        }

                        textView.append(sb.append("\n").toString());
                    } catch (Exception e) {
                        // A bad entry is reported inline and the loop goes on; if project itself
                        // is missing, the JSONException raised here reaches the outer catch, which
                        // ends the list with the failure message.
                        textView.append("Error: " + e.getMessage() + " on " + dependency.getString("project") + "\n\n");
                    }
                }
            } catch (JSONException | IOException e) {
                textView.append("Failed to load dependency licenses");
            }

        }


        textView.append("\n\n");
        String attributionsAsset = args.getString("attributionsAsset", null);
        if (attributionsAsset != null) {

            try {
                // The heading is appended before parsing, so a failed read leaves the heading
                // followed by the failure line.
                textView.append(Html.fromHtml("<h2>" + getString(R.string.devkit_about_attribution_title) + "</h2>"));
                JSONArray json = new JSONArray(readAsset(attributionsAsset));
                for (int i = 0; i < json.length(); i++) {
                    // Each array element is shown as plain text, followed by a blank line.
                    textView.append(json.getString(i) + "\n\n");
                }
            } catch (JSONException | IOException e) {
                textView.append("Failed to load attributions");
            }

        }


        return v;
    }

    private String readAsset(String name) throws IOException {
        InputStream stream = getResources().getAssets().open(name);
        // Sizes the buffer from available() and fills it with one read; the bytes are then decoded
        // with the platform default charset.
        int size = stream.available();
        byte[] buffer = new byte[size];
        //noinspection ResultOfMethodCallIgnored
        stream.read(buffer);
        stream.close();

        return new String(buffer);
    }

    private void openUrl(String url) {
        // Every link gets the same three UTM values appended as utm_source, utm_medium and
        // utm_campaign query parameters.
        Uri uri = Uri.parse(url).buildUpon()
                .appendQueryParameter("utm_source", utmSource)
                .appendQueryParameter("utm_medium", utmMedium)
                .appendQueryParameter("utm_campaign", utmCampaign)
                .build();

        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }


    public static class Builder extends BaseBuilder<Builder> {


        public Builder(Context context) {
            super(context);
        }


        /**
         * The bundle from getBundle becomes the fragment's arguments, which onCreateView reads by
         * key.
         */
        public AboutFragment build() {
            AboutFragment fragment = new AboutFragment();
            fragment.setArguments(getBundle());
            return fragment;
        }


    }

}
