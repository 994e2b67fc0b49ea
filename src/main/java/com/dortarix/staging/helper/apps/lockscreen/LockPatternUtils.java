package com.dortarix.staging.helper.apps.lockscreen;

import android.content.Context;
import android.os.UserHandle;

import com.android.internal.widget.LockscreenCredential;

/**
 * Sets the lockscreen of the current user through the framework's hidden LockPatternUtils.
 */
public class LockPatternUtils {

    private final com.android.internal.widget.LockPatternUtils lockPatternUtils;
    private final int userId;

    public LockPatternUtils(Context context) {
        lockPatternUtils = new com.android.internal.widget.LockPatternUtils(context);
        userId = UserHandle.myUserId();
    }

    public void clearLock() {
        saveCredential(LockscreenCredential.createNone());
    }

    public void setLockScreenDisabled(boolean disable) {
        lockPatternUtils.setLockScreenDisabled(disable, userId);
    }

    /**
     * @param pattern the dots in drawing order, "1" to "9" row by row (e.g. "1235789" for a Z)
     */
    public void saveLockPattern(String pattern) {
        LockscreenCredential credential = LockscreenCredential.createPattern(
                com.android.internal.widget.LockPatternUtils.byteArrayToPattern(pattern.getBytes()));
        saveCredential(credential);
    }

    public void saveLockPin(String pin) {
        saveCredential(LockscreenCredential.createPin(pin));
    }

    public void saveLockPassword(String password) {
        saveCredential(LockscreenCredential.createPassword(password));
    }

    // the current credential is expected to be none (clearLock runs first)
    private void saveCredential(LockscreenCredential credential) {
        if (!lockPatternUtils.setLockCredential(credential, LockscreenCredential.createNone(), userId)) {
            throw new IllegalStateException("credential not accepted");
        }
    }
}
