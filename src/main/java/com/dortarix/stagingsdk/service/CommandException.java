package com.dortarix.stagingsdk.service;

/**
 * Checked exception for a failed command step, e.g. a refused FTP login.
 */
public class CommandException extends Exception {
    public CommandException(String message) {
        super(message);
    }

    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
