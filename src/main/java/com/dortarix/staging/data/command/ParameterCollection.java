/*
 * Holds a command's declared parameters and fills their values from a raw string in one of two
 * forms. parseString picks JSON or the separated form and sends each value through setValue, which
 * applies defaults, the required check, placeholder replacement and type conversion. Parameters
 * must be added before parseString runs, since only the parameters added by then get values. The
 * getters then read the stored value, or the default when none is set.
 */
package com.dortarix.staging.data.command;

import android.content.Context;

import com.dortarix.staging.helper.Constants;
import com.dortarix.staging.helper.Helper;
import com.dortarix.staging.helper.Placeholder;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parameters of a command. Values are read either from a JSON object (keys are the parameter names)
 * or from the "~" separated form (values in the order the parameters were added).
 */
public class ParameterCollection {
    /**
     * Matches a %token% made of word characters and hyphens, e.g. "%abc-1%"; finding one anywhere
     * in a value triggers replacement.
     */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("%[\\w-]+%");

    private Context context;
    private List<Command.Parameter> parameters = new ArrayList<>();
    private String raw;
    /**
     * Created on first use, only when some value contains a placeholder.
     */
    private Placeholder placeholder;

    public ParameterCollection(Context context) {
        this.context = context;
    }

    public List<Command.Parameter> getParameters() {
        return parameters;
    }

    public void add(Command.Parameter parameter) {
        parameters.add(parameter);
    }

    public String getRaw() {
        return raw;
    }

    /**
     * In JSON, a missing key and an explicit null both give null. In the separated form, the -1
     * limit keeps trailing empty fields, so "a~~" yields three values. An empty raw string gives
     * zero values rather than one empty value, parameters beyond the values get null, and extra
     * values are ignored.
     */
    public void parseString(String raw) {
        this.raw = raw;

        if (raw.startsWith("{")) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(raw);
            } catch (JSONException e) {
                throw new IllegalArgumentException("Invalid JSON parameters", e);
            }
            for (Command.Parameter parameter : parameters) {
                setValue(parameter, jsonObject.isNull(parameter.getName()) ? null : jsonObject.opt(parameter.getName()));
            }
        } else {
            String[] values = raw.isEmpty() ? new String[0] : raw.split(Constants.PARAMETER_SEPARATOR, -1);
            for (int i = 0; i < parameters.size(); i++) {
                setValue(parameters.get(i), i < values.length ? Helper.paramCleanup(values[i]) : null);
            }
        }
    }

    private void setValue(Command.Parameter parameter, Object value) {
        // Null and "" both fall back to the default, but only null trips the required check, so an
        // empty string satisfies a required parameter.
        if (value == null || "".equals(value)) {
            if (value == null && (parameter.getFlags() & Command.FLAG_REQUIRED) == Command.FLAG_REQUIRED) {
                throw new IllegalArgumentException("Missing required parameter " + parameter.getName());
            }
            parameter.setValue(parameter.getDefaultValue());
            return;
        }

        // Placeholders are replaced before conversion, so a number parameter may hold a
        // placeholder that expands to digits.
        if (value instanceof String && PLACEHOLDER_PATTERN.matcher((String) value).find()) {
            if (placeholder == null) {
                placeholder = new Placeholder(context);
            }
            value = placeholder.replace((String) value);
        }

        // The number flag is tested first, so a parameter flagged both number and boolean is
        // stored as an int.
        if ((parameter.getFlags() & Command.FLAG_NUMBER) == Command.FLAG_NUMBER) {
            parameter.setValue(toInt(parameter.getName(), value));
        } else if ((parameter.getFlags() & Command.FLAG_BOOLEAN) == Command.FLAG_BOOLEAN) {
            parameter.setValue(toBoolean(value));
        } else {
            parameter.setValue(String.valueOf(value));
        }
    }

    /**
     * An unknown name gives null, so getInt on it throws IllegalArgumentException for "null",
     * while getBoolean returns false.
     */
    private Object get(String name) {
        for (Command.Parameter parameter : parameters) {
            if (parameter.getName().equals(name)) {
                return parameter.getValue() != null ? parameter.getValue() : parameter.getDefaultValue();
            }
        }
        return null;
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : String.valueOf(value);
    }

    public int getInt(String name) {
        return toInt(name, get(name));
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    /**
     * A Number is truncated by intValue, so 2.9 gives 2; any other value is trimmed and parsed, so
     * " 42 " gives 42.
     */
    private static int toInt(String name, Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Parameter " + name + " is not a number: " + value, e);
        }
    }

    /**
     * Only "1" or "true" in any case counts as true; "yes", "0" and null (which becomes "null")
     * are false.
     */
    private static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = String.valueOf(value);
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }
}
