/*
 * Reassembles data that was split across a numbered series of barcodes. handleBarcode reads a
 * four-character header (version and sequence id, flags, total count, part index), accepts only
 * the next expected part of the current sequence, and appends the payload to fullBody. When the
 * last part arrives, the body is either taken as raw text after RAW_DATA_PREFIX or inflated as
 * zlib data after converting the characters back to bytes with the chosen encoding. The result
 * goes to the Callback. The sequence id, the body and the last accepted index persist between
 * calls.
 */
package com.dortarix.staging.helper;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

import timber.log.Timber;

/**
 * Collects the parts of a multi-barcode sequence and reassembles their (compressed or raw) data.
 */
@SuppressWarnings("WeakerAccess")
public class BarcodeCollector {
    private String fullBody = "";
    /**
     * A value of -1 means no sequence has started. Only part 1 sets it, and nothing in this class
     * resets it to -1, so once it is set, parts with another id go to onWrongSid.
     */
    private int sid = -1;
    private int currentCode = 0;
    /**
     * ISO-8859-1 maps each character 0–255 to one byte of the same value, so the string-to-byte
     * step in decompress gives back the scanned bytes.
     */
    private String encoding = DEFAULT_ENCODING;
    private Callback callback;

    public static final String DEFAULT_ENCODING = "ISO-8859-1";
    public static final int REQUIRED_VERSION = 1;

    public interface Callback {
        void onWrongVersion(int version, int supportedVersion);
        void onWrongSid(int currentSID, int barcodeSID);
        void onDecodeError();
        void onBarcode(int sid, int current, int total);
        void onComplete(int sid, int total, String data, int flags);
    }

    public BarcodeCollector(Callback callback) {
        this.callback = callback;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void handleBarcode(String zebra) {
        // Bits 7 and 6 of the first character carry the version as bit7*2 + bit6, and the
        // remaining bits carry the sequence id. The next three characters are offset by 0x20. For
        // example, a first character of 0x45 gives version 1 and sid 5, and a count character '#'
        // (0x23) gives 3.
        int versionAndSid = zebra.charAt(0);
        int version = (versionAndSid >> 7 & 0x01) * 2 + (versionAndSid >> 6 & 0x01);
        int sid = versionAndSid & ~0x80 & ~0x40;
        int flags = zebra.charAt(1) - 0x20;
        int codeCount = zebra.charAt(2) - 0x20;
        int current = zebra.charAt(3) - 0x20;
        Timber.tag("Barcode").d("handleBarcode: version=" + version
                + ", sid=" + sid
                + ", step=" + current + "/" + codeCount
                + ", length = " + zebra.length());

        if (version != REQUIRED_VERSION) {
            callback.onWrongVersion(version, REQUIRED_VERSION);
            return;
        }

        // A sequence starts only while no sid is held. Seeing part 1 of the same sid again does
        // not reset the body; that part is dropped by the range check below, because 1 <=
        // currentCode.
        if (current == 1 && this.sid==-1) {
            this.sid = sid;
            fullBody = "";
            currentCode = 0;
        }
        if (sid != this.sid) {
            callback.onWrongSid(this.sid, sid);
            return;
        }
        // Only currentCode+1 is accepted, and other parts are dropped without any callback. For
        // example, after parts 1 and 2, a repeated part 2 or an early part 4 is ignored, while
        // part 3 is appended.
        if (current<=currentCode || current>currentCode+1) {
            return;
        }

        currentCode = current;
        // Strips the four header characters so that only the payload is joined.
        fullBody += zebra.substring(4);
        callback.onBarcode(this.sid, current, codeCount);

        if (current == codeCount) {
            String data = null;
            try{
                if (fullBody.startsWith(Constants.RAW_DATA_PREFIX)) {
                    // 5 is the length of RAW_DATA_PREFIX "]RAW~", so only the text after the
                    // prefix is kept.
                    data = fullBody.substring(5);
                } else {
                    data = decompress(fullBody, encoding);
                }
            }catch (Exception e){
                Timber.tag("Barcode").e(e, "handleBarcode: Error");
                e.printStackTrace();
            }

            // Both an inflate failure (data stays null) and an empty result are reported through
            // onDecodeError.
            if (TextUtils.isEmpty(data)) {
                Timber.tag("Barcode").e("handleBarcode: Empty data");
                callback.onDecodeError();
                return;
            }

            // Neither fullBody nor currentCode is cleared after completion, so hasData stays true
            // and further parts of this sequence are dropped.
            callback.onComplete(this.sid, codeCount, data, flags);
        }
    }

    public boolean hasData() {
        return !TextUtils.isEmpty(fullBody);
    }

    public static String decompress(String compressed, String encoding) throws IOException {
        Timber.tag("Barcode").d("decompress with %s", encoding);
        return decompress(compressed.getBytes(encoding));
    }

    /**
     * Decompress a byte array into a String
     *
     * @param input    A byte array
     * @return         The decoded String
     * @throws IOException if the data cannot be inflated
     */
    public static String decompress(byte[] input) throws IOException {
        // Inflates zlib-format input in 5-byte reads and decodes the collected bytes as UTF-8.
        // Input that is truncated or not zlib makes read throw an IOException. The
        // try-with-resources block closes the inflater stream.
        InputStream byteIn = new ByteArrayInputStream(input);
        try (InflaterInputStream in = new InflaterInputStream(byteIn)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[5];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
            return output.toString("UTF-8");
        }
    }
}
