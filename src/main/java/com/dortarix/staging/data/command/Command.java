/*
 * Base of every executable command. It holds an id, a name and a ParameterCollection, plus the
 * last progress and status texts shown in the command list. Instances come from Builder.build,
 * which reflectively calls the subclass constructor taking a Builder. Parameters are copied only
 * when that constructor passes the builder up to the protected constructor here. Subclasses
 * implement execute(parameters, index, callback) and report through ProgressCallback. createCopy
 * yields a new instance of the same subclass from this one's definition, optionally parsing raw
 * parameter text into it.
 */
package com.dortarix.staging.data.command;

import android.content.Context;
import android.content.Intent;

import com.dortarix.stagingsdk.service.CommandException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Command {
    private int id;
    private String name;
    private ParameterCollection parameters;

    /**
     * Status read by CommandListAdapter: a progress of -1 shows an indeterminate bar, and an empty
     * left text falls back to the name.
     */
    private int progress;
    private String left;
    private String right;

    /**
     * Per-parameter bit flags, with the same values as in AnnotationCommandFactory.
     */
    public static final int FLAG_NONE = 0;
    public static final int FLAG_REQUIRED = 1;
    public static final int FLAG_NUMBER = 2;
    public static final int FLAG_BOOLEAN = 4;

    /**
     * Separate bit set for whole-command conditions; values are powers of two so they combine,
     * e.g. INTERNET | CHARGING = 5.
     */
    public static final int FLAG_GLOBAL_INTERNET = 1;
    public static final int FLAG_GLOBAL_WIFI = 2;
    public static final int FLAG_GLOBAL_CHARGING = 4;
    public static final int FLAG_GLOBAL_CONTINUE_ON_ERROR = 8;
    public static final int FLAG_GLOBAL_UPDATE = 16;

    protected Context context;

    /**
     * A null builder returns before anything is assigned, leaving context, id, name and parameters
     * unset, so getParameters then returns null.
     */
    protected Command(Builder builder) {
        if (builder == null) {
            return;
        }

        this.context = builder.context;
        this.id = builder.id;
        this.name = builder.name;

        // Each command gets new Parameter objects carrying only name, default and flags, so values
        // set on one instance never reach the builder's collection or other copies.
        parameters = new ParameterCollection(context);
        for (Parameter parameter : builder.parameters.getParameters()) {
            parameters.getParameters().add(new Parameter(parameter.getName(), parameter.getDefaultValue(), parameter.getFlags()));
        }
    }

    public static class Builder {
        private Context context;
        private int id;
        private String name;
        private Class cls;
        private ParameterCollection parameters;

        public Builder(Context context) {
            this.context = context;
            this.parameters = new ParameterCollection(context);
        }

        public Builder command(Class cls, int id, String name) {
            this.cls = cls;
            this.id = id;
            this.name = name;
            return this;
        }

        /**
         * Package-private so only createCopy can hand an existing collection to a builder; the
         * constructor still copies it entry by entry.
         */
        Builder setParameters(ParameterCollection parameters){
            this.parameters = parameters;
            return this;
        }

        public Builder addParameter(String name, Object defaultValue) {
            this.parameters.add(new Parameter(name, defaultValue, FLAG_NONE));
            return this;
        }

        public Builder addParameter(String name, Object value, int flags) {
            this.parameters.add(new Parameter(name, value, flags));
            return this;
        }

        /**
         * cls must have a public constructor taking a Builder. If it is missing, or creating the
         * instance throws, the stack trace is printed and null is returned.
         */
        public Command build() {
            try {
                return (Command)cls.getConstructor(Builder.class).newInstance(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Because the constructor copies only names, defaults and flags, values already set on this
     * instance are not carried into the copy.
     */
    public Command createCopy() {
        return new Builder(this.context).command(this.getClass(),id, name).setParameters(this.parameters).build();
    }

    /**
     * The raw text is parsed into the copy's own new collection, so this instance's parameters are
     * left as they were.
     */
    public Command createCopy(String raw) {
        Command command = new Builder(this.context).command(this.getClass(),id, name).setParameters(this.parameters).build();
        command.getParameters().parseString(raw);
        return command;
    }

    /**
     * Convenience form that runs with this instance's own parameter collection.
     */
    public void execute(int index, Command.ProgressCallback callback) throws CommandException {
        execute(getParameters(), index, callback);
    }
    public abstract void execute(ParameterCollection parameters, int index, Command.ProgressCallback callback) throws CommandException;

    public interface ProgressCallback {
        void onProgress(int progress, String left, String right);

        void addResultFlag(String key);

        void startActivityForResult(Intent intent, int requestCode);

        void insertCommands(int startIndex, ArrayList<Command> commands);
    }

    /**
     * A null callback is allowed and simply drops the progress report.
     */
    protected void publishProgress(ProgressCallback callback, int progress, String left, String right) {
        if (callback == null) {
            return;
        }

        callback.onProgress(progress, left, right);
    }

    public static class Parameter {
        private String name;
        private Object defaultValue;
        private int flags;
        private Object value;

        Parameter(String name, Object defaultValue, int flags) {
            this.name = name;
            this.defaultValue = defaultValue;
            this.flags = flags;
        }

        /**
         * This public form sets a value but leaves defaultValue null and flags 0.
         */
        public Parameter(String name, Object value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public Object getDefaultValue() {
            return defaultValue;
        }

        public int getFlags() {
            return flags;
        }
    }

    public ParameterCollection getParameters() {
        return this.parameters;
    }

    protected void setParameters(ParameterCollection parameters) {
        this.parameters = parameters;
    }

    /**
     * Writes the definition rather than the current values, e.g.
     * {"cmd":"delete","id":6,"parameter":[{"name":"path","default":"","flags":1}]}.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("cmd", this.name);
        jsonObject.put("id", this.id);

        JSONArray parameterJSONArray = new JSONArray();
        for (Parameter parameter : parameters.getParameters()) {
            JSONObject parameterJSON = new JSONObject();

            parameterJSON.put("name", parameter.name);
            parameterJSON.put("default", parameter.defaultValue);
            parameterJSON.put("flags", parameter.flags);

            parameterJSONArray.put(parameterJSON);
        }
        jsonObject.put("parameter", parameterJSONArray);

        return jsonObject;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    /**
     * Only stores the three values; nothing is redrawn until the adapter rebinds the row.
     */
    public void setStatus(int progress, String left, String right) {
        this.progress = progress;
        this.left = left;
        this.right = right;
    }

    public int getProgress() {
        return progress;
    }
    public String getLeft() {
        return left;
    }

    public String getRight() {
        return right;
    }
}
