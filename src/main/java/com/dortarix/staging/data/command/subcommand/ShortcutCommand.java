/*
 * Adds a home-screen shortcut for an app component through the launcher that ShortcutHelper
 * supports, then hands the same component to the fallback helper through sendToKiosk. The input is
 * resolved to a ComponentName, the launcher is opened, a target screen and free cell are chosen,
 * and the favorite is inserted. Each return and throw shown after open is preceded by close.
 */
package com.dortarix.staging.data.command.subcommand;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.staging.helper.apps.launcher.FallbackShortcutHelper;
import com.dortarix.staging.helper.apps.launcher.ShortcutHelper;
import com.dortarix.stagingsdk.service.CommandException;

import timber.log.Timber;

public class ShortcutCommand extends Command {
	
	private final String TAG = ShortcutCommand.class.getSimpleName();
	
	public ShortcutCommand(Builder builder) {
		super(builder);
	}
	
	@Override
	public void execute(ParameterCollection params, int currentIndex, final ProgressCallback progressCallback) throws CommandException {
		String componentInput = params.getString("class");
		boolean duplicate = params.getBoolean("duplicate");
		ComponentName component = null;
		
		// get a valid ComponentName to continue. Fallback: create ComponentName from package name and launch intent
		int divider = componentInput.indexOf('/');
		// Input with a '/' followed by at least one character is treated as a flattened component
		// such as pkg/.Activity; anything else, including a trailing slash, is treated as a
		// package name whose launch activity is used.
		if (divider >= 0 && divider + 1 < componentInput.length()) {
			// looks like <component>
			component = ComponentName.unflattenFromString(componentInput);
		} else {
			// check if it is a valid package name
			Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(componentInput);
			if (launchIntent != null && launchIntent.getComponent() != null) {
				component = launchIntent.getComponent();
			}
		}
		
		// This also catches a flattened string that unflattenFromString could not parse.
		if (component == null) {
			// still null. Invalid input!
			throw new CommandException("Invalid input " + componentInput);
		}

		// The extras carry the raw input and the duplicate flag to both helpers.
		Bundle extras = new Bundle();
		extras.putString("original_component_input", componentInput);
		extras.putBoolean("duplicate", duplicate);
		
		publishProgress(progressCallback, -1, "Adding shortcut...", "");
		
		final ShortcutHelper launcher = ShortcutHelper.getInstance(context);
		if(launcher.isSupported()){
			launcher.open();
			// Unless duplicates are requested, an existing shortcut skips insertion but is still
			// sent to the fallback helper.
			if(!duplicate && launcher.containsShortcut(component)){
				launcher.close();
				sendToKiosk(component, extras);
				publishProgress(progressCallback, 100, "Adding shortcut...", "Skipped");
				return;
			}			

			// The screen and preferred x/y are read from getParameters().
			long screen = launcher.getOrCreateTargetScreen(getParameters().getInt("screen"));
			Point cell = launcher.findCell(getParameters().getInt("x"), getParameters().getInt("y"), screen);
			if(cell == null){
				launcher.close();
				throw new CommandException("Unable to find empty cell");
			}
			// If the cell found for x,y is occupied, the search is repeated with x = -1 on the
			// same row and screen; a second miss aborts.
			if (!launcher.isCellFree(cell, screen)) {
				cell = launcher.findCell(-1, getParameters().getInt("y"), screen);
				if(cell == null){
					launcher.close();
					throw new CommandException("Unable to find empty cell");
				}
			}
			
			Timber.tag(TAG).d("will add icon at " + cell.x + "," + cell.y+","+screen+" for " + component.flattenToString());
			boolean result = launcher.insertFavorites(component, screen, cell, extras);

			launcher.close();
			// The fallback helper receives the component even when insertion failed, before that
			// failure is thrown.
			sendToKiosk(component, extras);

			if (!result){
				throw new CommandException("Something went wrong while adding the shortcut");
			}

			publishProgress(progressCallback, 100, "Adding shortcut...", "Done");
		} else {
			throw new CommandException("No supported implementation found");
		}
	}

	/**
	 * Inserts into FallbackShortcutHelper with screen 0 and no cell, only when that helper reports
	 * support, opening and closing it around the one insert.
	 */
	private void sendToKiosk(ComponentName componentName, Bundle extras) {
		FallbackShortcutHelper shortcutHelper = new FallbackShortcutHelper(context);
		if(shortcutHelper.isSupported()){
			shortcutHelper.open();
			shortcutHelper.insertFavorites(componentName, 0L, null, extras);
			shortcutHelper.close();
		}
	}


}
