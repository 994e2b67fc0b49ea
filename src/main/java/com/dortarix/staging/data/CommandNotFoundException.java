/*
 * Checked exception thrown when a command name or id matches no known command.
 */
package com.dortarix.staging.data;

public class CommandNotFoundException extends Exception {
    public CommandNotFoundException(String message) {
        super(message);
    }
}
