package com.dortarix.staging.data.command;

import android.content.Context;

import com.dortarix.staging.data.CommandNotFoundException;
import com.dortarix.stagingsdk.service.CommandException;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CommandFactory {
    private ArrayList<Command> prototypes;

    public CommandFactory(Context context) {
        this.prototypes = AnnotationCommandFactory.get(context);
    }

    /**
     * Creates a command from a JSON object, the command is named by "cmd", the parameters by their names
     */
    public Command createCommand(JSONObject jsonObject) throws JSONException, CommandNotFoundException {
        String name = jsonObject.getString("cmd");
        for (Command prototype : prototypes) {
            if (prototype.getName().equals(name)) {
                return prototype.createCopy(jsonObject.toString());
            }
        }
        throw new CommandNotFoundException("Command " + name + " not found");
    }

    /**
     * Creates a command from a JSON text or from the encoded form: command id as a character
     * followed by the parameters joined with "~"
     */
    public Command createCommand(String raw) throws CommandNotFoundException, CommandException {
        if (raw.startsWith("{")) {
            try {
                return createCommand(new JSONObject(raw));
            } catch (JSONException e) {
                throw new CommandException("Error parsing command " + raw, e);
            }
        }

        if (raw.isEmpty()) {
            throw new CommandNotFoundException("Empty command");
        }

        int id = raw.charAt(0) - '0';
        for (Command prototype : prototypes) {
            if (prototype.getId() == id) {
                return prototype.createCopy(raw.substring(1));
            }
        }
        throw new CommandNotFoundException("Command with id " + id + " not found");
    }
}
