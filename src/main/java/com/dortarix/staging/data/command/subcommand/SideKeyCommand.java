/*
 * Reassigns one named hardware side key to a new key code and function through SideKeyManager. The
 * current configuration list is loaded, the named entry is edited and marked changed, replaced in
 * the list by name, and the whole list is saved. An unknown name ends the command with progress
 * 100 and without saving.
 */
package com.dortarix.staging.data.command.subcommand;

import android.text.TextUtils;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.staging.helper.apps.sidekey.SideKeyConfig;
import com.dortarix.staging.helper.apps.sidekey.SideKeyManager;
import com.dortarix.stagingsdk.service.CommandException;

import java.io.IOException;
import java.util.ArrayList;

import timber.log.Timber;

public class SideKeyCommand extends Command {
	
	private final String TAG = SideKeyCommand.class.getSimpleName();
	
	public SideKeyCommand(Builder builder) {
		super(builder);
	}
	
	@Override
	public void execute(ParameterCollection params, int currentIndex, final ProgressCallback progressCallback) throws CommandException {
		String name = params.getString("name");
		int code = params.getInt("code");
		String function = params.getString("function");
		// An empty or missing function is stored as the text "null".
		if(TextUtils.isEmpty(function)) function = "null";
		
		publishProgress(progressCallback, -1, "Setting side key...", name);
		
		SideKeyManager sideKeyManager = SideKeyManager.getInstance(context);
		if(sideKeyManager.isSupported()){
			ArrayList<SideKeyConfig> keys = sideKeyManager.getCurrentSideKeyConfig();

			SideKeyConfig target = SideKeyManager.findByName(keys, name);
			// A missing key is reported through progress only, not as an error.
			if (target == null) {
				Timber.tag(TAG).d("Unable to find side key for name \"" + name + "\"");
				publishProgress(progressCallback, 100, "Side key not found", name);
				return;
			}

			final SideKeyConfig sideKey = sideKeyManager.editConfig(target, code, function);
			// The changed flag is set before the edited entry replaces the old one in the list.
			sideKey.setChanged(true);
			ArrayList<SideKeyConfig> changedKeys = SideKeyManager.changeByName(keys, name, sideKey);
			Timber.tag(TAG).d("new list: %s", changedKeys);
			try {
				sideKeyManager.saveSideKeyConfig(changedKeys, progressCallback);
			} catch (IOException e) {
				// I/O failures while saving are rethrown as CommandException with the cause
				// attached.
				throw new CommandException("Failed to save side key - " + e.getMessage(), e);
			}
			publishProgress(progressCallback, 100, "Side key changed", name);

		} else {
			throw new CommandException("Setting side keys is not supported on this device");
		}
	}
}
