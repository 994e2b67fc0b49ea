package com.dortarix.staging.helper;

public class Constants {

	/**
	 * A tilde preceded by a backslash is not a separator.
	 */
	public static final String PARAMETER_SEPARATOR = "(?<!\\\\)~"; //Separate required command and parameters
	public static final String COMMAND_SEPARATOR = "[\u001D]"; //Separate each line of plain text
	public static final String RAW_DATA_PREFIX = "]RAW~";

}
