/*
 * Pins a home-screen shortcut for an activity by building a ShortcutInfoCompat and broadcasting it
 * as a custom install-shortcut intent, leaving placement to whatever receives it. open() should
 * run before insertFavorites(), because it records the size of this app's own launcher icon, which
 * caps the shortcut icon; until then both size fields are 0. The grid methods return fixed
 * answers: cell 0,0, always free, screen 0, never already present. requestPinShortcut converts the
 * shortcut into a result intent, adds the duplicate and source-package extras plus any caller
 * bundle, and sends it to each resolved receiver, or as a plain broadcast when none resolve.
 */
package com.dortarix.staging.helper.apps.launcher;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.dortarix.staging.R;

import java.util.List;

public class FallbackShortcutHelper extends ShortcutHelper {

    private static final String TAG = FallbackShortcutHelper.class.getSimpleName();
    /**
     * Custom action used both to find receivers in requestPinShortcut and as the action of the
     * broadcast itself.
     */
    private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT_KIOSK";

    /**
     * Upper bound for the shortcut icon in pixels, set by open(); if the launcher icon is neither
     * a bitmap nor an adaptive icon, the previous values are kept.
     */
    private int ICON_WIDTH;
    private int ICON_HEIGHT;

    public FallbackShortcutHelper(Context context) {
        super(context);
    }

    @Override
    public boolean isSupported() {
        // Only the compat pin-support check is used here; the pinning itself goes through the
        // custom broadcast.
        return ShortcutManagerCompat.isRequestPinShortcutSupported(context);
    }

    @Override
    public void open() {
        Resources resources = context.getResources();
        Drawable drawable = resources.getDrawable(R.mipmap.ic_launcher, null);

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapIcon = (BitmapDrawable) drawable;
            ICON_WIDTH = bitmapIcon.getBitmap().getWidth();
            ICON_HEIGHT = bitmapIcon.getBitmap().getHeight();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && drawable instanceof AdaptiveIconDrawable) {
            AdaptiveIconDrawable adaptiveIcon = (AdaptiveIconDrawable) drawable;
            ICON_WIDTH = adaptiveIcon.getIntrinsicWidth();
            ICON_HEIGHT = adaptiveIcon.getIntrinsicHeight();
        }
    }

    @Override
    public Point findCell(int cellX, int cellY, long targetScreen) {
        // Fixed cell; the broadcast carries no position, so the value is never used for placement
        // here.
        return new Point(0, 0);
    }

    @Override
    public boolean isCellFree(Point cell, long targetScreen) {
        // Every cell counts as free, so a caller's search stops at its first probe.
        return true;
    }

    @Override
    public long getOrCreateTargetScreen(int screen) {
        // Always screen 0, whatever screen is requested.
        return 0;
    }

    @Override
    public boolean containsShortcut(ComponentName component) {
        // Always false, so every request produces a new shortcut.
        return false;
    }

    @Override
    public boolean insertFavorites(ComponentName component, long targetScreen, Point cell, Bundle noMoveToDefaultScreen) {

        Intent shortcutIntent = new Intent(Intent.ACTION_VIEW);
        shortcutIntent.setComponent(component);
        // Read back in requestPinShortcut and copied onto the broadcast intent.
        shortcutIntent.putExtra("duplicate", true);

        PackageManager packageManager = context.getPackageManager();

        // Appending elapsed realtime makes repeated requests for one component get distinct ids,
        // e.g. "com.example/.Main_123456".
        ShortcutInfoCompat.Builder shortcutBuilder = new ShortcutInfoCompat.Builder(context, component.flattenToString() + "_" + SystemClock.elapsedRealtime());
        shortcutBuilder.setIntent(shortcutIntent);

        try {
            ActivityInfo activityInfo = packageManager.getActivityInfo(component, PackageManager.GET_META_DATA);
            shortcutBuilder.setShortLabel(activityInfo.loadLabel(packageManager));
            shortcutBuilder.setLongLabel(activityInfo.loadLabel(packageManager));
        } catch (Exception e) {
            e.printStackTrace();
            shortcutBuilder.setShortLabel(component.getPackageName());
            shortcutBuilder.setLongLabel(component.flattenToShortString());
        }

        try {
            Drawable activityImage = packageManager.getActivityIcon(component);
            Bitmap icon = getBitmapFromDrawable(activityImage);

            // Only shrinks, and to exactly the launcher icon size, so a 192x192 icon against a
            // 144x144 launcher icon becomes 144x144 and a non-square icon is stretched; smaller
            // icons stay as they are.
            if (icon.getWidth() > ICON_WIDTH || icon.getHeight() > ICON_HEIGHT) {
                icon = Bitmap.createScaledBitmap(icon, ICON_WIDTH, ICON_HEIGHT, false);
            }

            shortcutBuilder.setIcon(IconCompat.createWithBitmap(icon));
        } catch (Exception e) {
            e.printStackTrace();
        }

        ShortcutInfoCompat shortcutInfo = shortcutBuilder.build();

        // No callback is passed, so requestPinShortcut always takes its fire-and-forget branch and
        // returns true.
        return requestPinShortcut(context, shortcutInfo, null, noMoveToDefaultScreen);
    }

    @Override
    public void close() {

    }

    private Bitmap getBitmapFromDrawable(Drawable drawable){
        // Renders at intrinsic size; a drawable with no intrinsic size makes createBitmap throw,
        // which the caller catches.
        final Bitmap bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bmp);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bmp;
    }

    private static boolean requestPinShortcut(
            final Context context,
            ShortcutInfoCompat inputInfo,
            final IntentSender callback,
            Bundle noMoveToDefaultScreen) {
        Intent shortcutInfoIntent =
                ShortcutManagerCompat.createShortcutResultIntent(context, inputInfo);
        // The compat result intent holds the shortcut's intent, name and icon; only its action is
        // replaced.
        shortcutInfoIntent.setAction(ACTION_INSTALL_SHORTCUT);
        // Copies the duplicate flag from the shortcut's own intent, defaulting to true if it is
        // missing.
        shortcutInfoIntent.putExtra("duplicate",inputInfo.getIntent().getBooleanExtra("duplicate", true));
        shortcutInfoIntent.putExtra("android.intent.extra.shortcut.FROM_PACKAGE", "com.dortarix.staging");

        if (noMoveToDefaultScreen != null) {
            // Merged last, so keys in the caller's bundle override same-named extras set above.
            shortcutInfoIntent.putExtras(noMoveToDefaultScreen);
        }

        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(shortcutInfoIntent, 0);

        if (callback == null)
        {
            // Each receiver gets its own copy addressed to its component, and explicit broadcasts
            // reach manifest receivers that implicit ones may not.
            if (receivers != null && receivers.size() != 0) {
                for (ResolveInfo receiver : receivers)
                {
                    Intent receiverIntent = new Intent(shortcutInfoIntent);
                    receiverIntent.setComponent(new ComponentName(receiver.activityInfo.applicationInfo.packageName, receiver.activityInfo.name));
                    context.sendOrderedBroadcast(receiverIntent, null);
                }
            }
            else {
                // With no receivers resolved, an implicit broadcast is sent, which may reach no
                // one.
                context.sendBroadcast(shortcutInfoIntent);
            }
            // True means the broadcast was sent, not that any launcher accepted the shortcut.
            return true;
        }

        if (receivers != null && receivers.size() != 0)
        {
            for (ResolveInfo receiver : receivers)
            {
                Intent receiverIntent = new Intent(shortcutInfoIntent);
                ComponentName name = new ComponentName(receiver.activityInfo.applicationInfo.packageName, receiver.activityInfo.name);
                receiverIntent.setComponent(name);
                // The final receiver runs once the ordered broadcast has finished and fires the
                // callback; send failures are dropped.
                context.sendOrderedBroadcast(shortcutInfoIntent, null, new BroadcastReceiver()
                {
                    public void onReceive(Context context, Intent intent)
                    {
                        try
                        {
                            callback.sendIntent(context, 0, null, null, null);
                        }
                        catch (IntentSender.SendIntentException ignored) {}
                    }
                }, null, Activity.RESULT_OK, null, null);
            }
        }
        else {
            // Same completion callback, used when no receiver resolved.
            context.sendOrderedBroadcast(shortcutInfoIntent, null, new BroadcastReceiver()
            {
                public void onReceive(Context context, Intent intent)
                {
                    try
                    {
                        callback.sendIntent(context, 0, null, null, null);
                    }
                    catch (IntentSender.SendIntentException ignored) {}
                }
            }, null, Activity.RESULT_OK, null, null);
        }
        return true;
    }

}
