/*
 * Runs command strings through "sh -c" and returns either their standard output or only their exit
 * status, logging each command with its exit code. Both methods block until the process ends and
 * wrap IO or interrupt failures in a RuntimeException.
 */
package com.dortarix.staging.helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import timber.log.Timber;

public class ShellHelper {
	/**
	 * Reads all of standard output before waitFor. When the exit status is above zero, the error
	 * file's text is logged but not returned, so the caller still receives standard output. The
	 * temporary file is deleted in finally on every path.
	 */
	static public String runCommand(String command) {
		File errorFile = null;
		try {
			// the error output goes to a file: a full error pipe would block the command
			errorFile = File.createTempFile("shell", ".err");
			Process process = new ProcessBuilder("sh", "-c", command).redirectError(errorFile).start();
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

			// Only a status greater than zero counts as an error here; zero or a negative status
			// skips reading the error file.
			if (status > 0) {
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(errorFile)));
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
		} finally {
			if (errorFile != null) {
				errorFile.delete();
			}
		}
	}

	/**
	 * Standard error is merged into standard output and both are discarded, so only the exit
	 * status reaches the caller.
	 */
	static public int runCommandExit(String command) {
		try {
			// the output is not read: it goes to /dev/null, a full pipe would block the command
			Process process = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true)
					.redirectOutput(new File("/dev/null")).start();
			int status = process.waitFor();
			Timber.tag("ShellHelper").d("command \"" + command + "\" exit with " + status);
			return status;
		} catch (IOException | InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
