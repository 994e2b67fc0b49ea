/*
 * Declares the catalogue of command types. get builds one template Command per subclass, each with
 * a numeric id, the name that toJSON writes under "cmd", and its parameters with default values
 * and flag bits. Templates come out in declaration order. Each one goes through Builder.build, so
 * a subclass whose public Builder constructor cannot be invoked adds null to the list. The
 * "download" and "delete" JSON that LocalOrDownloadFile builds uses names and parameter keys
 * declared here.
 */
package com.dortarix.staging.data.command;

import android.content.Context;

import com.dortarix.staging.data.command.subcommand.ApnCommand;
import com.dortarix.staging.data.command.subcommand.AppOpsCommand;
import com.dortarix.staging.data.command.subcommand.AppPermissionCommand;
import com.dortarix.staging.data.command.subcommand.CopyCommand;
import com.dortarix.staging.data.command.subcommand.DeleteCommand;
import com.dortarix.staging.data.command.subcommand.DownloadCommand;
import com.dortarix.staging.data.command.subcommand.InstallCaCertCommand;
import com.dortarix.staging.data.command.subcommand.InstallCommand;
import com.dortarix.staging.data.command.subcommand.IntentCommand;
import com.dortarix.staging.data.command.subcommand.InternalAppCommand;
import com.dortarix.staging.data.command.subcommand.InternalScriptCommand;
import com.dortarix.staging.data.command.subcommand.LanguageCommand;
import com.dortarix.staging.data.command.subcommand.LockscreenCommand;
import com.dortarix.staging.data.command.subcommand.PackageCommand;
import com.dortarix.staging.data.command.subcommand.RemoteScriptCommand;
import com.dortarix.staging.data.command.subcommand.SelfUpdateCommand;
import com.dortarix.staging.data.command.subcommand.SendMetaCommand;
import com.dortarix.staging.data.command.subcommand.SetHomeCommand;
import com.dortarix.staging.data.command.subcommand.SetpropCommand;
import com.dortarix.staging.data.command.subcommand.SettingCommand;
import com.dortarix.staging.data.command.subcommand.ShortcutCommand;
import com.dortarix.staging.data.command.subcommand.SideKeyCommand;
import com.dortarix.staging.data.command.subcommand.UserRestrictionCommand;
import com.dortarix.staging.data.command.subcommand.WallpaperCommand;
import com.dortarix.staging.data.command.subcommand.WiFiCommand;

import java.util.ArrayList;

public class AnnotationCommandFactory {
    /**
     * Bit values equal Command's parameter flags and are combined with |, e.g. FLAG_REQUIRED |
     * FLAG_NUMBER = 1 | 2 = 3.
     */
    public static final int FLAG_NONE = 0;
    public static final int FLAG_REQUIRED = 1;
    public static final int FLAG_NUMBER = 2;
    public static final int FLAG_BOOLEAN = 4;

    /**
     * Each block creates a fresh Builder because a Builder accumulates parameters; reusing one
     * would carry the previous command's parameters into the next template.
     */
    public static ArrayList<Command> get(Context context) {
        ArrayList<Command> commands = new ArrayList<>();

        {
            // RemoteScriptCommand
            Command.Builder builder = new Command.Builder(context);
            // run-remote needs a url; format is optional and defaults to "json".
            builder
                    .command(RemoteScriptCommand.class, 1, "run-remote")
                    .addParameter("url", "", FLAG_REQUIRED)
                    .addParameter("format", "json", FLAG_NONE);
            commands.add(builder.build());
        }

        {
            // SettingCommand
            Command.Builder builder = new Command.Builder(context);
            // setting requires type, key and value; list is a boolean defaulting to false, and
            // delimiter defaults to ":".
            builder
                    .command(SettingCommand.class, 2, "setting")
                    .addParameter("type", "", FLAG_REQUIRED)
                    .addParameter("key", "", FLAG_REQUIRED)
                    .addParameter("value", "", FLAG_REQUIRED)
                    .addParameter("list", false, FLAG_BOOLEAN)
                    .addParameter("delimiter", ":", FLAG_NONE);
            commands.add(builder.build());
        }

        {
            // WiFiCommand
            Command.Builder builder = new Command.Builder(context);
            // For wifi, security has flags 3 (required and numeric) with default 0. Entries added
            // without flags get FLAG_NONE from the two-argument addParameter. connect defaults to
            // true, the other booleans to false.
            builder
                    .command(WiFiCommand.class, 3, "wifi")
                    .addParameter("ssid", "", FLAG_REQUIRED)
                    .addParameter("security", 0, FLAG_REQUIRED | FLAG_NUMBER)
                    .addParameter("password", "")
                    .addParameter("proxy", false, FLAG_BOOLEAN)
                    .addParameter("proxy_server", "")
                    .addParameter("proxy_port", "")
                    .addParameter("connect", true, FLAG_BOOLEAN)
                    .addParameter("delete", false, FLAG_BOOLEAN)
                    .addParameter("ip_config", 0, FLAG_NUMBER)
                    .addParameter("static_ip", "")
                    .addParameter("static_gateway", "")
                    .addParameter("static_network_prefix", 0, FLAG_NUMBER)
                    .addParameter("static_dns_1", "")
                    .addParameter("static_dns_2", "");
            commands.add(builder.build());
        }

        {
            // DownloadCommand
            Command.Builder builder = new Command.Builder(context);
            // download defines the url, dest and overwrite keys that LocalOrDownloadFile fills in;
            // that caller sets overwrite to true over the default false.
            builder
                    .command(DownloadCommand.class, 4, "download")
                    .addParameter("url", "", FLAG_REQUIRED)
                    .addParameter("dest", "", FLAG_REQUIRED)
                    .addParameter("overwrite", false, FLAG_BOOLEAN);
            commands.add(builder.build());
        }

        {
            // CopyCommand
            Command.Builder builder = new Command.Builder(context);
            // copy has the same shape as download, with src in place of url; both paths are
            // required.
            builder
                    .command(CopyCommand.class, 5, "copy")
                    .addParameter("src", "", FLAG_REQUIRED)
                    .addParameter("dest", "", FLAG_REQUIRED)
                    .addParameter("overwrite", false, FLAG_BOOLEAN);
            commands.add(builder.build());
        }

        {
            // DeleteCommand
            Command.Builder builder = new Command.Builder(context);
            // delete takes only a required path, the single key that LocalOrDownloadFile's cleanup
            // JSON supplies.
            builder
                    .command(DeleteCommand.class, 6, "delete")
                    .addParameter("path", "", FLAG_REQUIRED);
            commands.add(builder.build());
        }

        {
            // InstallCommand
            Command.Builder builder = new Command.Builder(context);
            // install requires path only; version is numeric with default -1, and package and url
            // default to empty strings.
            builder
                    .command(InstallCommand.class, 7, "install")
                    .addParameter("path", "", FLAG_REQUIRED)
                    .addParameter("delete-on-error", false, FLAG_BOOLEAN)
                    .addParameter("package", "")
                    .addParameter("version", -1, FLAG_NUMBER)
                    .addParameter("url", "");
            commands.add(builder.build());
        }

        {
            // AppOpsCommand
            Command.Builder builder = new Command.Builder(context);
            // appops requires package, permission and mode as strings; reset is a boolean
            // defaulting to false.
            builder
                    .command(AppOpsCommand.class, 8, "appops")
                    .addParameter("package", "", FLAG_REQUIRED)
                    .addParameter("permission", "", FLAG_REQUIRED)
                    .addParameter("mode", "", FLAG_REQUIRED)
                    .addParameter("reset", false, FLAG_BOOLEAN);
            commands.add(builder.build());
        }

        {
            // SetHomeCommand
            Command.Builder builder = new Command.Builder(context);
            // set-home takes one required class string.
            builder
                    .command(SetHomeCommand.class, 9, "set-home")
                    .addParameter("class", "", FLAG_REQUIRED);
            commands.add(builder.build());
        }

        {
            // WallpaperCommand
            Command.Builder builder = new Command.Builder(context);
            // wallpaper takes one required path.
            builder
                    .command(WallpaperCommand.class, 10, "wallpaper")
                    .addParameter("path", "", FLAG_REQUIRED);
            commands.add(builder.build());
        }

        {
            // ApnCommand
            Command.Builder builder = new Command.Builder(context);
            // name and apn are required. mcc and mnc default to the strings "0" and carry no
            // FLAG_NUMBER. authtype is numeric with default -1, and the protocol and sim-slot
            // entries are numeric with default 0.
            builder
                    .command(ApnCommand.class, 11, "apn")
                    .addParameter("name", "", FLAG_REQUIRED)
                    .addParameter("apn", "", FLAG_REQUIRED)
                    .addParameter("type", "default")
                    .addParameter("use", false, FLAG_BOOLEAN)
                    .addParameter("proxy", "")
                    .addParameter("port", "")
                    .addParameter("user", "")
                    .addParameter("password", "")
                    .addParameter("server", "")
                    .addParameter("mmsc", "")
                    .addParameter("mms_proxy", "")
                    .addParameter("mms_port", "")
                    .addParameter("mcc", "0")
                    .addParameter("mnc", "0")
                    .addParameter("authtype", -1, FLAG_NUMBER)
                    .addParameter("apn_protocol", 0, FLAG_NUMBER)
                    .addParameter("apn_roaming_protocol", 0, FLAG_NUMBER)
                    .addParameter("apn_sim_slot", 0, FLAG_NUMBER);
            commands.add(builder.build());
        }

        {
            // IntentCommand
            Command.Builder builder = new Command.Builder(context);
            // intent requires type and value; extras is numeric with default 0.
            builder
                    .command(IntentCommand.class, 15, "intent")
                    .addParameter("type", "", FLAG_REQUIRED)
                    .addParameter("value", "", FLAG_REQUIRED)
                    .addParameter("extras", 0, FLAG_NUMBER);
            commands.add(builder.build());
        }

        {
            // ShortcutCommand
            Command.Builder builder = new Command.Builder(context);
            // shortcut requires class; screen, x and y are numeric with default 0, and duplicate
            // defaults to false.
            builder
                    .command(ShortcutCommand.class, 17, "shortcut")
                    .addParameter("class", "", FLAG_REQUIRED)
                    .addParameter("screen", 0, FLAG_NUMBER)
                    .addParameter("x", 0, FLAG_NUMBER)
                    .addParameter("y", 0, FLAG_NUMBER)
                    .addParameter("duplicate", false, FLAG_BOOLEAN);
            commands.add(builder.build());
        }

        {
            // InternalScriptCommand
            Command.Builder builder = new Command.Builder(context);
            // run-internal takes one required name.
            builder
                    .command(InternalScriptCommand.class, 18, "run-internal")
                    .addParameter("name", "", FLAG_REQUIRED);
            commands.add(builder.build());
        }

        {
            // InternalAppCommand
            Command.Builder builder = new Command.Builder(context);
            // app-internal takes one required package.
            builder
                    .command(InternalAppCommand.class, 19, "app-internal")
                    .addParameter("package", "", FLAG_REQUIRED);
            commands.add(builder.build());
        }

        {
            // AppPermissionCommand
            Command.Builder builder = new Command.Builder(context);
            // appperm requires package and permission; mode is optional and defaults to "grant".
            builder
                    .command(AppPermissionCommand.class, 20, "appperm")
                    .addParameter("package", "", FLAG_REQUIRED)
                    .addParameter("permission", "", FLAG_REQUIRED)
                    .addParameter("mode", "grant");
            commands.add(builder.build());
        }

        {
            // PackageCommand
            Command.Builder builder = new Command.Builder(context);
            // pm requires both mode and package.
            builder
                    .command(PackageCommand.class, 21, "pm")
                    .addParameter("mode", "", FLAG_REQUIRED)
                    .addParameter("package", "", FLAG_REQUIRED);
            commands.add(builder.build());
        }

        {
            // LanguageCommand
            Command.Builder builder = new Command.Builder(context);
            // language takes one required language value.
            builder
                    .command(LanguageCommand.class, 22, "language")
                    .addParameter("language", "", FLAG_REQUIRED);
            commands.add(builder.build());
        }

        {
            // SelfUpdateCommand
            Command.Builder builder = new Command.Builder(context);
            // Passing FLAG_NONE explicitly gives the same result as the two-argument form; version
            // defaults to the string "latest".
            builder
                    .command(SelfUpdateCommand.class, 23, "self-update")
                    .addParameter("version", "latest", FLAG_NONE);
            commands.add(builder.build());
        }

        {
            // SideKeyCommand
            Command.Builder builder = new Command.Builder(context);
            // code has flags 3 (required and numeric). The default for function is the
            // four-character string "null", not a null reference.
            builder
                    .command(SideKeyCommand.class, 24, "sidekey")
                    .addParameter("name", "", FLAG_REQUIRED)
                    .addParameter("code", 0, FLAG_REQUIRED | FLAG_NUMBER)
                    .addParameter("function", "null", FLAG_NONE);
            commands.add(builder.build());
        }

        {
            // LockscreenCommand
            Command.Builder builder = new Command.Builder(context);
            // lockscreen requires type; value is optional with an empty default.
            builder
                    .command(LockscreenCommand.class, 25, "lockscreen")
                    .addParameter("type", "", FLAG_REQUIRED)
                    .addParameter("value", "", FLAG_NONE);
            commands.add(builder.build());
        }

        {
            // SetpropCommand
            Command.Builder builder = new Command.Builder(context);
            // setprop requires both key and value.
            builder
                    .command(SetpropCommand.class, 26, "setprop")
                    .addParameter("key", "", FLAG_REQUIRED)
                    .addParameter("value", "", FLAG_REQUIRED);
            commands.add(builder.build());
        }

        {
            // UserRestrictionCommand
            Command.Builder builder = new Command.Builder(context);
            // value has flags 1 | 4 = 5 (required and boolean) while its default is the empty
            // string.
            builder
                    .command(UserRestrictionCommand.class, 27, "user-restriction")
                    .addParameter("key", "", FLAG_REQUIRED)
                    .addParameter("value", "", FLAG_REQUIRED | FLAG_BOOLEAN);
            commands.add(builder.build());
        }

        {
            // InstallCaCertCommand
            Command.Builder builder = new Command.Builder(context);
            // install-cert requires path; uninstall is a boolean defaulting to false.
            builder
                    .command(InstallCaCertCommand.class, 28, "install-cert")
                    .addParameter("path", "", FLAG_REQUIRED)
                    .addParameter("uninstall", false, FLAG_BOOLEAN);
            commands.add(builder.build());
        }

        {
            // SendMetaCommand
            Command.Builder builder = new Command.Builder(context);
            // meta requires url and values; method defaults to "post" and format to "form".
            builder
                    .command(SendMetaCommand.class, 29, "meta")
                    .addParameter("url", "", FLAG_REQUIRED)
                    .addParameter("values", "", FLAG_REQUIRED)
                    .addParameter("method", "post")
                    .addParameter("format", "form");
            commands.add(builder.build());
        }

        // The list order follows the blocks. The ids ascend through them as declared: 1 to 11, 15,
        // then 17 to 29.
        return commands;
    }
}
