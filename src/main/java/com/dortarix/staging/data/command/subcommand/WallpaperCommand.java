/*
 * Decodes the image file named by the "path" parameter and sets it as the device wallpaper.
 * Progress is reported as indeterminate (-1) first, then as 100 once the wallpaper manager accepts
 * the bitmap. A missing file, a file BitmapFactory cannot decode, or an IOException from the
 * wallpaper manager each ends in a CommandException.
 */
package com.dortarix.staging.data.command.subcommand;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.stagingsdk.service.CommandException;

import java.io.File;
import java.io.IOException;

public class WallpaperCommand extends Command {
    public WallpaperCommand(Builder builder) {
        super(builder);
    }

    @Override
    public void execute(ParameterCollection parameters, int line, ProgressCallback callback) throws CommandException {

        File file = new File(parameters.getString("path"));

        publishProgress(callback, -1, "Setting wallpaper...", file.getName());

        if (!file.exists()) {
            throw new CommandException("File " + file.getPath() + " not found");
        }

        // decodeFile returns null rather than throwing when the content is not a decodable image,
        // so the null check is what rejects such files.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap == null) {
            throw new CommandException("File " + file.getPath() + " is not an image");
        }

        try {
            WallpaperManager.getInstance(context).setBitmap(
                    bitmap
            );
            publishProgress(callback, 100, "Wallpaper set", file.getName());
        } catch (IOException e) {
            throw new CommandException("Error setting " + file + " as wallpaper", e);
        }
    }
}
