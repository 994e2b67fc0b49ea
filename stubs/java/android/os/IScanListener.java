// Stand-in for the iData scanner service's android.os.IScanListener (device SDK, not served):
// called by IDataManager with each scan it is fed.
package android.os;

public interface IScanListener {
    void onScanResult(String data);
}
