package com.dortarix.staging.data.command;

import static org.junit.Assert.*;

import android.content.Context;
import android.provider.Settings;

import com.dortarix.staging.data.CommandNotFoundException;
import com.dortarix.stagingsdk.service.CommandBuilder;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class CommandFactoryTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void builtSettingRunsAsSettingCommand() throws Exception {
        String key = "staging_test_" + System.nanoTime();
        // "\~" escapes the field separator and is stored as a plain "~".
        Command command = new CommandFactory(ctx).createCommand(CommandBuilder.Setting.create("global", key, "on\\~off"));
        assertEquals("setting", command.getName());
        // A setting command runs without a progress callback.
        command.execute(0, null);
        assertEquals("on~off", Settings.Global.getString(ctx.getContentResolver(), key));
    }

    @Test
    public void everyBuiltCommandReadsBackWithItsValuesAlsoFromJson() throws Exception {
        CommandFactory factory = new CommandFactory(ctx);
        int known = 0;
        for (Command proto : AnnotationCommandFactory.get(ctx)) {
            List<Command.Parameter> params = proto.getParameters().getParameters();
            String[] values = new String[params.size()];
            Object[] expected = new Object[params.size()];
            JSONObject json = new JSONObject().put("cmd", proto.getName());
            for (int i = 0; i < values.length; i++) {
                int flags = params.get(i).getFlags();
                // Numbers get 10+i, booleans cycle "1", "true", "0" (true, true, false), anything
                // else a unique string; the JSON holds the typed values so both forms must parse
                // to the same.
                if ((flags & Command.FLAG_NUMBER) != 0) {
                    values[i] = String.valueOf(10 + i);
                    expected[i] = 10 + i;
                } else if ((flags & Command.FLAG_BOOLEAN) != 0) {
                    values[i] = new String[]{"1", "true", "0"}[i % 3];
                    expected[i] = i % 3 != 2;
                } else {
                    expected[i] = values[i] = proto.getName() + i;
                }
                json.put(params.get(i).getName(), expected[i]);
            }
            String raw;
            try {
                // CommandBuilder throws for commands it does not know; those are skipped.
                raw = CommandBuilder.create(proto.getName(), values);
            } catch (RuntimeException notInSdk) {
                continue;
            }
            known++;
            for (Command command : new Command[]{factory.createCommand(raw), factory.createCommand(json.toString())}) {
                assertSame(proto.getClass(), command.getClass());
                for (int i = 0; i < values.length; i++) {
                    Command.Parameter p = command.getParameters().getParameters().get(i);
                    assertEquals(proto.getName() + "." + p.getName(), expected[i], p.getValue());
                }
            }
        }
        // Exactly 21 commands must round-trip; adding a command to both sides raises this count.
        assertEquals(21, known);
    }

    @Test
    public void parameterRulesAndUnknownCommands() throws Exception {
        ShadowBuild.setModel("Nautiz X2");
        CommandFactory factory = new CommandFactory(ctx);
        // %temp% expands to the cache dir; unset optional parameters take defaults (list false,
        // delimiter ":").
        ParameterCollection p = factory.createCommand(CommandBuilder.create("setting", "g", "a\\~b", "%temp%/x")).getParameters();
        assertEquals("a~b", p.getString("key"));
        assertEquals(ctx.getCacheDir().getAbsolutePath() + "/x", p.getString("value"));
        assertFalse(p.getBoolean("list"));
        assertEquals(":", p.getString("delimiter"));
        // A number given as a JSON string is still read as an int; omitted connect and ip_config
        // default to true and 0.
        p = factory.createCommand("{\"cmd\":\"wifi\",\"ssid\":\"n\",\"security\":\"3\"}").getParameters();
        assertEquals(3, p.getInt("security"));
        assertTrue(p.getBoolean("connect"));
        assertEquals(0, p.getInt("ip_config"));

        // A missing required value or a non-numeric number fails with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> factory.createCommand(CommandBuilder.create("setting", "g", "k")));
        assertThrows(IllegalArgumentException.class, () -> factory.createCommand("{\"cmd\":\"setprop\",\"key\":\"k\"}"));
        assertThrows(IllegalArgumentException.class, () -> factory.createCommand(CommandBuilder.create("wifi", "n", "wpa")));
        // Unknown names and unmapped numeric ids fail with CommandNotFoundException, not
        // IllegalArgumentException.
        assertThrows(CommandNotFoundException.class, () -> factory.createCommand("{\"cmd\":\"no-such\"}"));
        assertThrows(CommandNotFoundException.class, () -> factory.createCommand(CommandBuilder.create(60, "x")));
        assertThrows(RuntimeException.class, () -> CommandBuilder.create("no-such", "x"));
    }
}
