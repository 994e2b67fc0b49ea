/*
 * Defines the contract for placing app shortcuts on the home screen: open, resolve a screen, find
 * a free cell, check for an existing shortcut, insert, close. It holds the Context that subclasses
 * use for package manager and content resolver calls.
 */
package com.dortarix.staging.helper.apps.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;

import com.dortarix.stagingsdk.service.CommandException;

public abstract class ShortcutHelper {

    protected Context context;

    ShortcutHelper(Context context) {
        this.context = context;
    }

    /**
     * Always returns the launcher-provider implementation; callers check isSupported() before
     * using it.
     */
    public static ShortcutHelper getInstance(Context context) {
        return new LauncherProviderShortcutHelper(context);
    }

    public abstract boolean isSupported();

    public abstract void open();

    public abstract Point findCell(int x, int y, long screenId);

    public abstract boolean isCellFree(Point point, long targetScreen);

    public abstract long getOrCreateTargetScreen(int target) throws CommandException;

    public abstract boolean containsShortcut(ComponentName startActivity);

    public abstract boolean insertFavorites(ComponentName activityFriendlyShortcut, long targetScreen, Point cell, Bundle noMoveToDefaultScreen);

    public abstract void close();
}
