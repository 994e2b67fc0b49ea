package android.service.oemlock;

/**
 * Interface for managing the OEM lock state on the device.
 */
public class OemLockManager {
    /**
     * @return {@code true} if flashing/unlocking is allowed by the OEM, else {@code false}.
     */
    public boolean isOemUnlockAllowed() { throw new RuntimeException("Stub!"); }
}
