// Stand-in for android.barcode.BarCodeManager, the scanner service of the Nautiz X9 (getSystemService("barcode");
// device SDK, not served): keeps its states; scan(...) plays a scan to the added listeners.
package android.barcode;

import java.util.ArrayList;
import java.util.List;

public class BarCodeManager {

    public interface OnBarCodeReceivedListener {
        void OnBarCodeReceived(String data);
    }

    public enum BCR_TYPE {
        TYPE_UNKNOWN,
        TYPE_1D,
        TYPE_2D
    }

    public enum CharsetType {
        ISO8859_1;

        public static CharsetType fromInteger(int value) {
            return values()[value];
        }
    }

    private final BCR_TYPE readerType;
    private final List<OnBarCodeReceivedListener> listeners = new ArrayList<>();
    private CharsetType charset;
    private boolean power;
    private boolean open;
    private boolean triggered;

    public BarCodeManager(BCR_TYPE readerType) {
        this.readerType = readerType;
    }

    public BCR_TYPE getBarCodeReaderType() {
        return readerType;
    }

    public void enablePower(boolean power) {
        this.power = power;
    }

    public boolean isPowerEnabled() {
        return power;
    }

    public void open() {
        open = true;
    }

    public void close() {
        open = false;
    }

    public boolean isOpen() {
        return open;
    }

    public void trigger(boolean on) {
        triggered = on;
    }

    public boolean isTriggered() {
        return triggered;
    }

    public void setCharset(CharsetType charset) {
        this.charset = charset;
    }

    public CharsetType getCharset() {
        return charset;
    }

    public void addListener(OnBarCodeReceivedListener listener) {
        listeners.add(listener);
    }

    public void removeListener(OnBarCodeReceivedListener listener) {
        listeners.remove(listener);
    }

    public void scan(String data) {
        for (OnBarCodeReceivedListener listener : new ArrayList<>(listeners)) {
            listener.OnBarCodeReceived(data);
        }
    }
}
