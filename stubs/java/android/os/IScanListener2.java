// Stand-in for the iData scanner service's android.os.IScanListener2 (device SDK, not served):
// called by IDataManager with each scan it is fed, with the barcode type.
package android.os;

public interface IScanListener2 {
    void onScanResult(String data, int barcodeType);
}
