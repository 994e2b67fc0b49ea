/*
 * Collects device values into a JSON object and sends them to a server over HTTP. It always puts
 * the "hw-sn" placeholder value under "sn". It then adds every placeholder key matched by the
 * comma-separated patterns in the "values" parameter. The request is built from the "url",
 * "method" and "format" parameters and carries an x-api-key header. Unknown keys, unsupported
 * methods or formats, non-2xx responses and I/O errors all end the command with a CommandException
 * before progress reaches 100.
 */
package com.dortarix.staging.data.command.subcommand;

import android.text.TextUtils;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.staging.helper.Helper;
import com.dortarix.staging.helper.Placeholder;
import com.dortarix.stagingsdk.service.CommandException;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMetaCommand extends Command {
    private final String TAG = SendMetaCommand.class.getSimpleName();
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public SendMetaCommand(Builder builder) {
        super(builder);
    }

    @Override
    public void execute(ParameterCollection parameters, int commandNumber, final ProgressCallback callback) throws CommandException {
        publishProgress(callback, -1, "Sending meta data...", "");

        OkHttpClient client =  Helper.createHttpClient(context);
        Placeholder placeholder = new Placeholder(context);
        // Patterns in "values" are matched against this key set, so only keys the Placeholder
        // knows can be sent.
        Set<String> keys = placeholder.keySet();

        JSONObject data = new JSONObject();
        // add device serial automatically
        try {
            data.put("sn", placeholder.get("hw-sn"));
            String[] metaKeys = parameters.getString("values").split(",");
            for (String metaKey : metaKeys) {
                metaKey = metaKey.trim();
                // Blank entries, such as those from "a,,b" or a trailing comma, are skipped
                // instead of failing.
                if(!TextUtils.isEmpty(metaKey)) {
                    // wildcard support
                    metaKey = metaKey.replaceAll("\\*","[\\\\w-]*");
                    boolean keyFound = false;
                    for (String key : keys) {
                        // String.matches needs the whole key to match, so "hw" alone selects only
                        // a key named exactly "hw", not "hw-sn".
                        if(key.matches(metaKey)) {
                            keyFound = true;
                            data.put(key, placeholder.get(key));
                        }
                    }
                    if(!keyFound) {
                        // One pattern with no matching key fails the whole command before any
                        // request is made. The message shows the pattern after wildcard expansion.
                        throw new CommandException("Unknown meta key \"" + metaKey + "\"");
                    }
                }
            }
        } catch (JSONException e) {
            throw new CommandException("Error collecting meta data");
        }

        // set common headers
        Headers.Builder headersBuilder = new Headers.Builder();
        headersBuilder.add("x-api-key", "YOUR_API_KEY");
        Headers commonHeaders = headersBuilder.build();

        // build request
        Request.Builder requestBuilder = new Request.Builder()
                .url(parameters.getString("url"));
        if("get".equalsIgnoreCase(parameters.getString("method"))) {
            // For GET, every collected entry, including "sn", becomes a query parameter appended
            // to the given URL. The URL built here replaces the one set just above.
            HttpUrl.Builder httpBuilder = HttpUrl.parse(parameters.getString("url")).newBuilder();
            Iterator<String> dataKeys = data.keys();
            while(dataKeys.hasNext()){
                String key = dataKeys.next();
                try {
                    httpBuilder.addQueryParameter(key, data.getString(key));
                } catch (JSONException e) {}
            }
            requestBuilder.url(httpBuilder.build()).get();
        } else if ("post".equalsIgnoreCase(parameters.getString("method"))) {
            RequestBody body = null;
            // The format is compared case-insensitively. Any value other than json, form or
            // multipart leaves body null and fails below.
            if("json".equalsIgnoreCase(parameters.getString("format"))) {
                body = RequestBody.create(JSON, data.toString());
            } else if("form".equalsIgnoreCase(parameters.getString("format"))) {
                FormBody.Builder formBuilder = new FormBody.Builder();
                Iterator<String> dataKeys = data.keys();
                while(dataKeys.hasNext()){
                    String key = dataKeys.next();
                    try {
                        formBuilder.add(key, data.getString(key));
                    } catch (JSONException e) {}
                }
                body = formBuilder.build();
            } else if("multipart".equalsIgnoreCase(parameters.getString("format"))) {
                MultipartBody.Builder formBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                Iterator<String> dataKeys = data.keys();
                while(dataKeys.hasNext()){
                    String key = dataKeys.next();
                    try {
                        formBuilder.addFormDataPart(key, data.getString(key));
                    } catch (JSONException e) {}
                }
                body = formBuilder.build();
            }
            if(body == null) {
                throw new CommandException("Failed to create body for format \""+parameters.getString("format")+"\"");
            }
            requestBuilder.post(body);
        } else {
            throw new CommandException("Unsupported method \""+parameters.getString("method")+"\"");
        }
        // Set after the method branch, so the x-api-key header goes on GET and POST requests
        // alike.
        requestBuilder.headers(commonHeaders);

        // send request
        Call call = client.newCall(requestBuilder.build());
        // Only the status code matters; try-with-resources closes the response without reading its
        // body.
        try (Response postResponse = call.execute()) {
            if (!postResponse.isSuccessful()) {
                // isSuccessful covers 2xx codes, so a redirect not followed or a 404 counts as
                // failure here.
                throw new CommandException("Error sending meta data!\nUnexpected status code " + postResponse.code());
            }
        } catch (IOException e) {
            throw new CommandException("Error sending meta data!", e);
        }

        publishProgress(callback, 100, "Data sent", "Done");
    }
}
