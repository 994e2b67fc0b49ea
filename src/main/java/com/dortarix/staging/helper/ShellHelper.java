package com.dortarix.staging.helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import timber.log.Timber;

public class ShellHelper {
	static public String runCommand(String command) {
		try {
			Runtime rt = Runtime.getRuntime();
			Process process = rt.exec(new String[]{"sh", "-c", command});
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			int numRead;
			char[] buffer = new char[4096];
			StringBuilder commandOutput = new StringBuilder();

			while ((numRead = reader.read(buffer)) > 0) {
				commandOutput.append(buffer, 0, numRead);
			}

			reader.close();

			int status = process.waitFor();
			Timber.tag("ShellHelper").d("command \"" + command + "\" exit with " + status);

			if (status > 0) {
				reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
				buffer = new char[4096];
				StringBuilder commandError = new StringBuilder();

				while ((numRead = reader.read(buffer)) > 0) {
					commandError.append(buffer, 0, numRead);
				}

				reader.close();

				Timber.tag("ShellHelper").e("command \"" + command + "\" error: " + commandError.toString());
			}

			return commandOutput.toString();
		} catch (IOException | InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static public int runCommandExit(String command) {
		try {
			Runtime rt = Runtime.getRuntime();
			Process process = rt.exec(new String[]{"sh", "-c", command});
			int status = process.waitFor();
			Timber.tag("ShellHelper").d("command \"" + command + "\" exit with " + status);
			return status;
		} catch (IOException | InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
