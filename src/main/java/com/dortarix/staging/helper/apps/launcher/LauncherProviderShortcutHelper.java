/*
 * Places app shortcuts by writing rows straight into the launcher's own content provider, found by
 * scanning installed packages for a provider guarded by com.android.*.permission.READ_SETTINGS and
 * WRITE_SETTINGS. open() builds the favorites and workspaceScreens URIs from that authority and
 * must run before the query and insert methods, which use those URIs. getOrCreateTargetScreen
 * resolves a screen id, findCell looks for a free cell on it by probing isCellFree,
 * containsShortcut matches existing desktop rows by component, and insertFavorites writes a
 * desktop row with label, PNG icon and launch intent. From Android 11, screens are read from the
 * favorites table's screen column; earlier versions use the workspaceScreens table.
 */
package com.dortarix.staging.helper.apps.launcher;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.dortarix.stagingsdk.service.CommandException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import timber.log.Timber;

class LauncherProviderShortcutHelper extends ShortcutHelper {

    private final String TAG = LauncherProviderShortcutHelper.class.getSimpleName();

    /**
     * The grid is taken to be 4x4, so valid coordinates are 0 to 3 on each axis.
     */
    private final int CELL_X_START = 0;
    private final int CELL_Y_START = 0;
    private final int CELL_X_LIMIT = 4;
    private final int CELL_Y_LIMIT = 4;
    /**
     * Both URIs are null until open() runs.
     */
    private Uri favoritesUri;
    private Uri screensUri;

    LauncherProviderShortcutHelper(Context context) {
        super(context);
    }

    @Override
    public boolean isSupported() {
        // Supported exactly when a provider with the matching permission pair is installed.
        return !TextUtils.isEmpty(findLauncherProviderAuthority(context));
    }

    @Override
    public void open() {
        String authority = findLauncherProviderAuthority(context);
        // Each URI carries notify=true so that the provider can signal observers after writes.
        favoritesUri = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority)
                .appendPath("favorites")
                .appendQueryParameter("notify", "true")
                .build();

        screensUri = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority)
                .appendPath("workspaceScreens")
                .appendQueryParameter("notify", "true")
                .build();

        Timber.tag(TAG).d("requestPinShortcut: use %s", favoritesUri);
    }

    /**
     * The requested rank then stands in as the screen id.
     */
    private long insertScreen(ContentValues values) {
        try {
            return insert(screensUri, values);
        } catch (NullPointerException e) {
            // fall back to the requested rank if the insert fails
            return values.getAsInteger("screenRank");
        }
    }

    /**
     * Takes the new row id from the last path segment of the returned URI, e.g.
     * .../workspaceScreens/7 gives 7; -1 when the provider returns null.
     */
    private long insert(Uri uri, ContentValues values) {
        Uri insert = context.getContentResolver().insert(uri, values);

        Timber.tag(TAG).d("insert to " + uri + " returned " + insert);

        if (insert == null) {
            return -1;
        }

        List<String> segments = insert.getPathSegments();

        // A non-numeric last segment throws NumberFormatException.
        return Long.valueOf(segments.get(segments.size() - 1));
    }

    @Override
    public long getOrCreateTargetScreen(int target) throws CommandException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return getOrCreateTargetScreen11(target);
        } else {
            return getOrCreateTargetScreenPre11(target);
        }
    }

    /**
     * Target -1 means a new screen: the result is one past the highest screen used by desktop rows
     * (container -100); no row is inserted, so the screen only exists once something is placed on
     * it.
     */
    private long getOrCreateTargetScreen11(int target) throws CommandException {
        if (target == -1) {
            Cursor cursor = context.getContentResolver().query(
                    favoritesUri,
                    new String[]{"MAX(screen) as lastScreen"},
                    "container == -100",
                    null,
                    null
            );

            if (cursor == null) {
                throw new CommandException("Fail create new screen");
            }

            cursor.moveToFirst();

            int lastScreen = cursor.getInt(cursor.getColumnIndex("lastScreen"));
            lastScreen++;
            cursor.close();

            return lastScreen;
        }

        // Otherwise the target is a position in the ascending list of screen ids in use, not an id
        // itself.
        Cursor cursor = context.getContentResolver().query(
                favoritesUri,
                new String[]{"DISTINCT screen"},
                "container == -100",
                null,
                "screen ASC"
        );

        if (cursor == null) {
            throw new CommandException("Fail find screen");
        }

        // Rewinding before the loop makes the first moveToNext land on the first row.
        cursor.moveToPosition(-1);

        List<Integer> container = new ArrayList<>();
        while (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex("screen"));
            container.add(id);
        }

        cursor.close();

        // Screen 0 is prepended if absent so position 0 always maps to screen 0; e.g. screens
        // {1,3} give [0,1,3], so target 2 yields 3.
        if (!container.contains(0)) {
            container.add(0, 0);
        }

        try {
            long screenId = container.get(target);

            Timber.tag(TAG).d("query workspaceScreens for target " + target + " returned " + screenId);

            return screenId;
        } catch (IndexOutOfBoundsException ignored) {
            Timber.tag(TAG).d("query workspaceScreens for target " + target + " failed so we add a screen");
            // Past the end of the list, e.g. target 5 with [0,1,3], the call recurses through the
            // dispatcher with -1 and returns 4.
            return getOrCreateTargetScreen(-1);
        }
    }

    /**
     * Before Android 11 the target is a screenRank in workspaceScreens, and -1 inserts a new
     * screen row whose id is returned.
     */
    private long getOrCreateTargetScreenPre11(int target) throws CommandException {
        if (target == -1) {
            Cursor cursor = context.getContentResolver().query(
                    screensUri,
                    new String[]{"MAX(screenRank) as lastScreen"},
                    null,
                    null,
                    null
            );

            if (cursor == null) {
                throw new CommandException("Fail create new screen");
            }

            cursor.moveToFirst();

            int lastScreen = cursor.getInt(cursor.getColumnIndex("lastScreen"));

            ContentValues newScreen = new ContentValues();
            // Pre-increment stores one past the highest rank; e.g. a maximum of 2 gives rank 3.
            newScreen.put("screenRank", ++lastScreen);
            // Modification time in milliseconds since the epoch.
            newScreen.put("modified", Calendar.getInstance().getTime().getTime());

            long insert = insertScreen(newScreen);

            Timber.tag(TAG).d("insert workspaceScreens for target " + target + " returned " + insert);

            cursor.close();
            return insert;
        } else {
            Cursor cursor = context.getContentResolver().query(
                    screensUri,
                    new String[]{"_id"},
                    "screenRank = ?",
                    new String[]{String.valueOf(target)},
                    null
            );

            if (cursor == null) {
                throw new CommandException("Fail find screen");
            }

            // With no row for that rank, moveToFirst fails and getLong throws
            // CursorIndexOutOfBoundsException, handled below by creating a screen.
            cursor.moveToFirst();

            try {
                long screenId = cursor.getLong(cursor.getColumnIndex("_id"));

                Timber.tag(TAG).d("query workspaceScreens for target " + target + " returned " + screenId);
                return screenId;
            } catch (CursorIndexOutOfBoundsException ignored) {
                Timber.tag(TAG).d("query workspaceScreens for target " + target + " failed so we add a screen");
                return getOrCreateTargetScreen(-1);
            } finally {
                // Runs on both paths, including after the recursive screen creation.
                cursor.close();
            }
        }
    }

    @Override
    public Point findCell(int originX, int originY, long targetScreen) {
        Timber.tag(TAG).d("findCell: for " + originX + "," + originY + " at " + targetScreen);

        int cellX = -1;
        int cellY = -1;

        // Also ends the recursion: once a search moves to column or row 4, null is returned.
        if (originX >= CELL_X_LIMIT || originY >= CELL_Y_LIMIT) {
            return null;
        }

        if (originX == -1 && originY == -1) {
            Point cell = findCell(-1, 0, targetScreen);
            // A null result falls through with cellX still -1, so the method returns null below.
            if (cell != null) {
                return cell;
            }
        } else if (originX > -1 && originY > -1) {
            cellX = originX;
            cellY = originY;
        } else if (originX > -1 && originY == -1) {
            for (int i = CELL_Y_START; i < CELL_Y_LIMIT; i++) {
                if (isCellFree(new Point(originX, i), targetScreen)) {
                    cellX = originX;
                    cellY = i;
                    break;
                }
            }
            if (cellY == -1) {
                return findCell(originX + 1, -1, targetScreen);
            }
        } else if (originX == -1 && originY > -1) {
            for (int i = CELL_X_START; i < CELL_X_LIMIT; i++) {
                if (isCellFree(new Point(i, originY), targetScreen)) {
                    cellX = i;
                    cellY = originY;
                    break;
                }
            }
            if (cellX == -1) {
                return findCell(-1, originY + 1, targetScreen);
            }
        }

        if (cellX == -1 || cellY == -1) {
            return null;
        }

        return new Point(cellX, cellY);
    }

    @Override
    public boolean isCellFree(Point point, long targetScreen) {
        // On Android 8.0 and later the top row of screen 0 is always reported as taken, so
        // searches never place a shortcut there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && targetScreen == 0 && point.y == 0) {
            return false;
        }
        // Counts desktop rows at this exact cell and screen.
        Cursor cursor = context.getContentResolver().query(
                favoritesUri, new String[]{"_id"},
                "cellX = ? AND cellY = ? AND screen = ? AND container = ?",
                new String[]{String.valueOf(point.x), String.valueOf(point.y), String.valueOf(targetScreen), String.valueOf(-100)},
                null
        );

        boolean result = cursor.getCount() > 0;

        Timber.tag(TAG).d("isCellFree: test for " + point.x + "," + point.y + "," + targetScreen + " returned " + result);

        // a matching row means the cell is already taken
        cursor.close();
        return !result;
    }

    @Override
    public boolean insertFavorites(ComponentName activityFriendlyShortcut, long targetScreen, Point cell, Bundle ignore) {
        ContentValues values = buildFavorites(activityFriendlyShortcut, targetScreen, cell);
        long insert = insert(favoritesUri, values);

        Timber.tag(TAG).d("insert into favorites returned " + insert);

        return insert > 0;
    }

    private ContentValues buildFavorites(ComponentName activityFriendlyShortcut, long targetScreen, Point cell) {

        PackageManager packageManager = context.getPackageManager();

        ContentValues favorite = new ContentValues();

        // Label and icon are optional; a failure just leaves that column out of the row.
        try {
            ActivityInfo activityInfo = packageManager.getActivityInfo(activityFriendlyShortcut, PackageManager.GET_META_DATA);
            favorite.put("title", activityInfo.loadLabel(packageManager).toString());
        } catch (Exception ignored) {
        }

        try {
            Drawable activityImage = packageManager.getActivityIcon(activityFriendlyShortcut);
            Bitmap bitmapIcon = getBitmapFromDrawable(activityImage);

            favorite.put("icon", bitmapToByte(bitmapIcon));
        } catch (Exception ignored) {
        }

        // Stored in Intent URI form; containsShortcut finds rows by the "component=...;" part of
        // this string.
        favorite.put("intent", "#Intent;action=android.intent.action.MAIN;category=android.intent.category.LAUNCHER;launchFlags=0x10200000;component=" + activityFriendlyShortcut.flattenToString() + ";end");

        // Favorites.CONTAINER_DESKTOP
        favorite.put("container", -100);

        favorite.put("screen", targetScreen);

        favorite.put("cellX", cell.x);
        favorite.put("cellY", cell.y);
        // Every shortcut occupies a single cell.
        favorite.put("spanX", 1);
        favorite.put("spanY", 1);

        // application shortcut
        favorite.put("itemType", 0);

        // Widget id
        favorite.put("appWidgetId", -1);

        // Time of last update to DB
        favorite.put("modified", Calendar.getInstance().getTime().getTime());

        // Remaining columns get fixed values, with profile 0 for every row.
        favorite.put("restored", 0);
        favorite.put("profileId", 0);
        favorite.put("rank", 0);
        favorite.put("options", 0);

        return favorite;
    }

    @Override
    public boolean containsShortcut(ComponentName startActivity) {
        // Only desktop rows (container -100) are searched, so a shortcut sitting in any other
        // container is not counted.
        Cursor cursor = context.getContentResolver().query(
                favoritesUri,
                new String[]{"_id", "container", "screen", "cellX", "cellY"},
                "intent LIKE ? AND container = -100",
                new String[]{"%component=" + startActivity.flattenToString() + ";%"},
                null
        );

        boolean result = cursor.getCount() > 0;

        if (result) {
            // Only the first match is read, for logging.
            cursor.moveToFirst();

            int container = cursor.getInt(cursor.getColumnIndex("container"));
            int screen = cursor.getInt(cursor.getColumnIndex("screen"));
            int cellX = cursor.getInt(cursor.getColumnIndex("cellX"));
            int cellY = cursor.getInt(cursor.getColumnIndex("cellY"));

            Timber.tag(TAG).d("containsShortcut: found " + startActivity.flattenToString() + " at {container=" + container + ", screen=" + screen + ", cellX=" + cellX + ", cellY=" + cellY + "}");
        } else {
            Timber.tag(TAG).d("containsShortcut: " + startActivity.flattenToString() + " not found");
        }

        cursor.close();
        return result;
    }

    @Override
    public void close() {

    }

    private Bitmap getBitmapFromDrawable(Drawable drawable) {
        final Bitmap bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bmp);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bmp;
    }

    private byte[] bitmapToByte(Bitmap bitmap) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            byte[] bArray = bos.toByteArray();
            bos.close();
            return bArray;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached only after an IOException; the icon column is then stored as null.
        return null;
    }

    /**
     * Returns the authority of the first provider, in the order the package manager lists
     * packages, whose read permission looks like com.android.launcher3.permission.READ_SETTINGS
     * and whose write permission follows the matching WRITE_SETTINGS pattern.
     */
    private static String findLauncherProviderAuthority(Context context) {
        List<PackageInfo> packageInfos = context
                .getPackageManager()
                .getInstalledPackages(PackageManager.GET_PROVIDERS);

        if (packageInfos == null) return null;

        for (PackageInfo packageInfo : packageInfos) {
            ProviderInfo[] providers = packageInfo.providers;
            if (providers == null) continue;

            for (ProviderInfo provider : providers) {
                String readPermission = provider.readPermission;
                String writePermission = provider.writePermission;

                // Providers without both permissions cannot match and are skipped.
                if (readPermission == null || writePermission == null) {
                    continue;
                }

                boolean readContains =
                        readPermission.startsWith("com.android.")
                                && readPermission.endsWith(".permission.READ_SETTINGS");

                boolean writeContains =
                        writePermission.startsWith("com.android.")
                                && writePermission.endsWith(".permission.WRITE_SETTINGS");

                if (readContains && writeContains) {
                    return provider.authority;
                }
            }
        }

        return null;
    }

}
