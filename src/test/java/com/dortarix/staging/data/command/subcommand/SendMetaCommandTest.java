package com.dortarix.staging.data.command.subcommand;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.CommandFactory;
import com.dortarix.stagingsdk.service.CommandException;

import java.net.URLDecoder;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.*;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;


/**
 * Runs the meta command against a local mock server and checks which values each method and body
 * format carries.
 */
@RunWith(RobolectricTestRunner.class)
public class SendMetaCommandTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final MockWebServer web = new MockWebServer();
    private final ArrayList<String> progress = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        web.shutdown();
    }

    /**
     * Returns null when the command succeeds and the CommandException message when it fails, so a
     * test can assert either outcome. Any other exception still fails the test.
     */
    private String run(String values, String method, String format) throws Exception {
        try {
            // The url points at the mock server, so every request the command makes is recorded
            // there.
            new CommandFactory(ctx).createCommand(FileCommandsTest.j("cmd", "meta", "url", web.url("/meta").toString(),
                    "values", values, "method", method, "format", format)).execute(0, new Command.ProgressCallback() {
                public void onProgress(int p, String left, String right) { progress.add(left + "|" + right); }
                public void addResultFlag(String key) {}
                public void startActivityForResult(Intent intent, int code) {}
                public void insertCommands(int at, ArrayList<Command> commands) {}
            });
            return null;
        } catch (CommandException e) {
            return e.getMessage();
        }
    }

    /** The values a request carries: query, form, JSON or multipart form */
    private static Map<String, String> sent(RecordedRequest r) throws Exception {
        Map<String, String> out = new HashMap<>();
        // The body can be read only once, so it is read before branching. A GET carries its values
        // in the query instead.
        String body = r.getBody().readUtf8();
        if (r.getMethod().equals("GET")) {
            HttpUrl url = r.getRequestUrl();
            for (String name : url.queryParameterNames()) out.put(name, url.queryParameter(name));
        } else if (r.getHeader("Content-Type").startsWith("application/json")) {
            JSONObject json = new JSONObject(body);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                out.put(key, json.getString(key));
            }
        } else if (r.getHeader("Content-Type").startsWith("multipart/form-data")) {
            // Matches a part whose Content-Disposition line ends with name="…", then any further
            // header lines, a blank line, and a value up to the next CRLF.
            Matcher m = Pattern.compile("name=\"([^\"]+)\"\r\n(?:[^\r]+\r\n)*\r\n([^\r]*)\r\n").matcher(body);
            while (m.find()) out.put(m.group(1), m.group(2));
        } else {
            for (String pair : body.split("&")) {
                // Splits at the first '=' only, so an '=' inside a value stays in the value.
                String[] kv = pair.split("=", 2);
                out.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        // Every request, whatever its method or format, must carry this api key header.
        assertEquals("YOUR_API_KEY", r.getHeader("x-api-key"));
        return out;
    }

    @Test
    public void metaSendsPlaceholdersByGetAndPostFormJsonMultipart() throws Exception {
        ShadowBuild.setModel("Nautiz X41");
        // The nanoTime suffix makes the display id and serial differ on every run, so a value left
        // over from an earlier run cannot pass.
        String version = "X41 build " + System.nanoTime();
        assertEquals(0, new ProcessBuilder("setprop", "ro.build.display.id", version).start().waitFor());
        String serial = "SN" + System.nanoTime();
        ShadowBuild.setSerial(serial);
        // The serial is only expected in the output once the phone state permission is granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Map<String, String> expected = new HashMap<>();
        // sn is not in the requested values below, yet it is expected, so it is sent in every
        // case.
        expected.put("sn", serial);
        // The model is expected upper-cased, with the space turned into an underscore.
        expected.put("hw-model", "NAUTIZ_X41");
        expected.put("hw-version", version);
        expected.put("version", "1.8.3-rt7");
        expected.put("version-code", "1080316112");

        // Each entry is {method argument, format, expected HTTP method}. The upper-case "POST"
        // checks that the method argument ignores case.
        String[][] ways = {{"get", "form", "GET"}, {"post", "form", "POST"}, {"POST", "json", "POST"}, {"post", "multipart", "POST"}};
        for (String[] way : ways) {
            // Each request is answered by one queued, empty 200 response.
            web.enqueue(new MockResponse());
            // The space after the comma must be tolerated, and "version*" must expand to both
            // version and version-code.
            assertNull(run("hw-model, hw-version,version*", way[0], way[1]));
            RecordedRequest r = web.takeRequest();
            assertEquals(way[2], r.getMethod());
            // The format is the assertion message, so a failure names the format that broke.
            assertEquals(way[1], expected, sent(r));
        }
        assertTrue(progress.contains("Data sent|Done"));
    }

    @Test
    public void metaRefusesUnknownKeyMethodOrFormatAndReportsServerErrors() throws Exception {
        ShadowBuild.setModel("Nautiz X2");
        assertEquals("Unknown meta key \"hw-nope\"", run("hw-model,hw-nope", "get", "form"));
        assertEquals("Unsupported method \"put\"", run("hw-model", "put", "form"));
        assertEquals("Failed to create body for format \"xml\"", run("hw-model", "post", "xml"));
        // Unknown keys, methods and formats are rejected before any request is sent.
        assertEquals(0, web.getRequestCount());
        web.enqueue(new MockResponse().setResponseCode(500));
        assertEquals("Error sending meta data!\nUnexpected status code 500", run("hw-model", "post", "json"));
    }
}
