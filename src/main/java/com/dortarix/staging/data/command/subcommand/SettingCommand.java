/*
 * Applies one key/value write requested by a staging command to the device's settings. execute
 * first offers the request to handleSetting, which recognises specific type/key pairs and applies
 * them through system services, shell commands, reflection, sysfs files or the device API instead
 * of the settings provider. Only when handleSetting returns false does the value go through
 * putString, or through appendToList when the "list" parameter is set. Tables are chosen by a
 * short or long type code, "g"/"global", "s"/"system" or "e"/"secure", and getString and putString
 * share that mapping. Failures are thrown as CommandException, and progress is published at 0
 * before the write and at 100 after it.
 */
package com.dortarix.staging.data.command.subcommand;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.dortarix.developertools.deviceapi.helpers.SystemProperties;
import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.staging.helper.Helper;
import com.dortarix.staging.helper.ReflectHelper;
import com.dortarix.staging.helper.ReflectionHelpers;
import com.dortarix.staging.helper.ShellHelper;
import com.dortarix.staging.sdk.DeviceApi;
import com.dortarix.stagingsdk.service.CommandException;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Pattern;

import timber.log.Timber;

public class SettingCommand extends Command {

	private final String TAG = SettingCommand.class.getSimpleName();
	
	public SettingCommand(Builder builder) {
		super(builder);
	}
	
	/**
	 * Reads type, key and value from the parameters and lets handleSetting claim special keys;
	 * otherwise it writes or list-appends the value. The final progress message is "Saved setting"
	 * for both special handling and a plain write, and "Saved to list" only for the list path.
	 */
	@Override
	public void execute(ParameterCollection params, int currentIndex, ProgressCallback progressCallback) throws CommandException {
		String type = params.getString("type");
		String key = params.getString("key");
		String value = params.getString("value");

		publishProgress(progressCallback, 0, "Write setting...", "");

		// check if this is a special setting
		if(!handleSetting(type, key, value, progressCallback)) {
			// not a special setting. use default way
			if(params.getBoolean("list")) {
				// we want to add as list item
				appendToList(context, type, key, value, params.getString("delimiter"));
				publishProgress(progressCallback, 100, "Saved to list", "Done");
			} else {
				putString(context.getContentResolver(), type, key, value);
				publishProgress(progressCallback, 100, "Saved setting", "Done");
			}
		} else {
			publishProgress(progressCallback, 100, "Saved setting", "Done");
		}
	}

	/**
	 * Returns true when the type/key pair was handled here, and false to ask execute to write the
	 * value through the settings provider. Several branches can also end at false, for example
	 * when the needed service or device API is unavailable. Keys match only together with their
	 * type, so "wifi_on" under "system" is not special, and for toggle keys "1" means on and any
	 * other value means off.
	 */
	private boolean handleSetting(String type, final String key, String value, ProgressCallback progressCallback) throws CommandException{
		if(("g".equals(type) || "global".equals(type)) && "wifi_on".equals(key)) {
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			// Without a Wi-Fi manager the request is not claimed, so execute stores wifi_on as a
			// plain global setting instead.
			if(wifi == null) return false;
			wifi.setWifiEnabled("1".equals(value));
			return true;
		} else if(("g".equals(type) || "global".equals(type)) && "bluetooth_on".equals(key)) {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			// With no default adapter the branch returns false, and the value is stored as a plain
			// global setting.
			if(adapter == null) return false;
			if("1".equals(value)) {
				adapter.enable();
			} else {
				adapter.disable();
			}
			return true;
		} else if(("g".equals(type) || "global".equals(type)) && "nfc_on".equals(key)) {
			int resultCode;
			if("1".equals(value)) {
				// Only on Android 6.0 (API 23) is NFC switched by a direct service call; every
				// other version uses svc nfc.
				if(Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
					resultCode = ShellHelper.runCommandExit("service call nfc 9");
				} else {
					resultCode = ShellHelper.runCommandExit("svc nfc enable");
				}
			} else {
				if(Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
					resultCode = ShellHelper.runCommandExit("service call nfc 8");
				} else {
					resultCode = ShellHelper.runCommandExit("svc nfc disable");
				}
			}
			
			// A non-zero shell exit code becomes a failure instead of the setting being reported
			// as applied.
			if(resultCode != 0) {
				throw new CommandException("Failed to run NFC svc command");
			}
			return true;
		} else if(("g".equals(type) || "global".equals(type)) && "mobile_data_on".equals(key)) {
            int resultCode;
			if("1".equals(value)) {
				resultCode = ShellHelper.runCommandExit("svc data enable");
			} else {
				resultCode = ShellHelper.runCommandExit("svc data disable");
			}
            if(resultCode != 0) {
                throw new CommandException("Failed to run data svc command");
            }
            return true;
        } else if(("g".equals(type) || "global".equals(type)) && "volume_sound_ringer".equals(key)) {
			// The value is a percentage of the stream's maximum, converted in setStreamVolume.
			setStreamVolume(AudioManager.STREAM_RING, value);
			return true;
		} else if(("g".equals(type) || "global".equals(type)) && "volume_sound_media".equals(key)) {
			setStreamVolume(AudioManager.STREAM_MUSIC, value);
			return true;
		} else if(("g".equals(type) || "global".equals(type)) && "volume_sound_alarm".equals(key)) {
			setStreamVolume(AudioManager.STREAM_ALARM, value);
			return true;
		} else if(("g".equals(type) || "global".equals(type)) && "auto_schedule_startup".equals(key)) {
			DeviceApi deviceApi = DeviceApi.Factory.create(context, null);
			// If the device API cannot be created, the branch skips its return and reaches the
			// final return false, so the value is written as a plain global setting.
			if(deviceApi != null) {
				try {
					if("0".equals(value)){
						deviceApi.setPowerAlarm(context, DeviceApi.PowerAlarmType.STARTUP, false, 0, 0);
					}else{
						// A non-zero value is expected as hour:minute, e.g. "07:30" gives hour 7
						// and minute 30; a value without a colon or with non-numbers throws inside
						// the try and becomes a CommandException.
						String[] timeString = value.split(":");
						deviceApi.setPowerAlarm(context, DeviceApi.PowerAlarmType.STARTUP, true, Integer.valueOf(timeString[0]), Integer.valueOf(timeString[1]));
					}
					return true;
				} catch (Exception e) {
					throw new CommandException("Error setting schedule startup");
				}
			}
		} else if(("g".equals(type) || "global".equals(type)) && "auto_schedule_shutdown".equals(key)) {
			DeviceApi deviceApi = DeviceApi.Factory.create(context, null);
			if(deviceApi != null) {
				try {
					if("0".equals(value)){
						deviceApi.setPowerAlarm(context, DeviceApi.PowerAlarmType.SHUTDOWN, false, 0, 0);
					}else{
						String[] timeString = value.split(":");
						deviceApi.setPowerAlarm(context, DeviceApi.PowerAlarmType.SHUTDOWN, true, Integer.valueOf(timeString[0]), Integer.valueOf(timeString[1]));
					}
					return true;
				} catch (Exception e) {
					throw new CommandException("Error setting schedule shutdown", e);
				}
			}
		} else if(("g".equals(type) || "global".equals(type)) && "time_zone".equals(key)) {
			// The zone ID is quoted so spaces or quotes in the value stay one argument to setprop.
			ShellHelper.runCommand("setprop persist.sys.timezone "+shellQuote(value));
			// Flags the result so the caller knows the new time zone needs a reboot.
			progressCallback.addResultFlag("require_reboot");
			return true;
		} else if(("s".equals(type) || "system".equals(type)) && "wifi_ap_on".equals(key)) {
			boolean enable = "1".equals(value);
				// From Android 6.0 hotspot control goes through the tethering calls; older
				// versions use setWifiApEnabled.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {				
				if(enable) {
					// A capacity-one queue hands the asynchronous tethering outcome back to this
					// thread; take below blocks until one callback has put a result.
					final BlockingQueue<Boolean> resultQueue = new LinkedBlockingQueue<>(1);
					ReflectHelper.WifiApManager.startTethering(context, new ReflectHelper.WifiApManager.MyOnStartTetheringCallback() {
						@Override
						public void onTetheringStarted() {
							try {
								resultQueue.put(true);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
				
						@Override
						public void onTetheringFailed() {
							try {
								resultQueue.put(false);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					});
				
					try {
						Boolean result = resultQueue.take();
						Timber.tag(TAG).i("handleSetting: startTethering returned %s", result);
						// A false result from onTetheringFailed aborts the command; an interrupted
						// wait is only logged and the branch still returns true.
						if (!result) {
							throw new CommandException("Failed to enable Wi-Fi hotspot");
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					ReflectHelper.WifiApManager.stopTethering(context);
				}
			} else {
				ReflectHelper.WifiApManager.setWifiApEnabled(context, enable);
			}
			return true;
		} else if(("s".equals(type) || "system".equals(type)) && "wifi_ap_name".equals(key)) {
			ReflectHelper.WifiApManager.setApName(context, value);
			return true;
		} else if(("s".equals(type) || "system".equals(type)) && "wifi_ap_passkey".equals(key)) {
			ReflectHelper.WifiApManager.setApPasskey(context, value);
			return true;
		} else if(("s".equals(type) || "system".equals(type)) && "wifi_ap_security".equals(key)) {
			// The security value must be an integer string; it is parsed here and passed on
			// unchanged.
			ReflectHelper.WifiApManager.setApSecurity(context, Integer.parseInt(value));
			return true;
		} else if(("g".equals(type) || "global".equals(type)) && "scanner_on".equals(key)) {
			DeviceApi api = DeviceApi.Factory.create(context, new DeviceApi.ScannerCallback() {
				@Override
				public void onScanResult(String barcode, String scannerId) {
				}
				
				@Override
				public void onScanError(String errorMessage) {
				
				}
			});
			// Unlike other branches, a missing device API still counts as handled, so nothing is
			// written to the settings provider.
			if(api == null) return true;
			api.setPower("1".equals(value));
			return true;
		} else if(("s".equals(type) || "system".equals(type)) && "screen_scale".equals(key)) {
			// The value is a scale factor on the built-in density: with ro.sf.lcd_density 480 and
			// value "1.25", 480 × 1.25 = 600 and "wm density 600" runs, rounding upward via ceil.
			// A missing property gives density 0.
			int density = Integer.parseInt(Helper.getPropValue("ro.sf.lcd_density", "0"));
			String output = String.valueOf((int) Math.ceil(density * Float.parseFloat(value)));
			int result = ShellHelper.runCommandExit("wm density "+output);
            if(result != 0) {
				throw new CommandException("Error setting density to "+output+" for "+value);
			}
            return true;
		} else if(("s".equals(type) || "system".equals(type)) && "screen_density".equals(key)) {
            // The value is passed quoted as the absolute density, unlike screen_scale which
            // multiplies the built-in density.
            int result = ShellHelper.runCommandExit("wm density "+shellQuote(value));
            if(result != 0) {
				throw new CommandException("Error setting density to"+value);
			}
            return true;
		} else if(("s".equals(type) || "system".equals(type)) && "usb_mode".equals(key)) {
			UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
			long functions;
			try {
				// Both calls are made by reflection; a RuntimeException from either drops to the
				// older single-function API below.
				functions = (Long) ReflectionHelpers
						.callInstanceMethod(usbManager, "usbFunctionsFromString",
								ReflectionHelpers.ClassParameter.from(String.class, value));
				ReflectionHelpers
						.callInstanceMethod(usbManager, "setScreenUnlockedFunctions",
								ReflectionHelpers.ClassParameter.from(long.class, functions));
				return true;
			} catch (RuntimeException ignored) {
			}
			// fall back to the older API
			try {
				// The fallback passes the value string straight to setCurrentFunction; if this
				// also fails the mode is reported as unsupported.
				ReflectionHelpers
						.callInstanceMethod(usbManager, "setCurrentFunction",
								ReflectionHelpers.ClassParameter.from(String.class, value),
								ReflectionHelpers.ClassParameter.from(boolean.class, true));
				return true;
			} catch (RuntimeException ex) {
				throw new CommandException("Failed to set USB mode. Not supported on this Android version");
			}

		} else if(("e".equals(type) || "secure".equals(type)) && "location_providers_allowed".equals(key)) {
			// value is comma delimited list of location provider
			for(String provider : value.split(",")) {
				// Each listed provider is enabled and none is disabled. The branch has no return,
				// so it ends at return false and execute then also writes the raw value through
				// the plain or list path.
				Settings.Secure.setLocationProviderEnabled(context.getContentResolver(), provider, true);
			}
		} else if(("g".equals(type) || "global".equals(type)) && "zen_mode".equals(key)) {
			// 0 => all interruptions allowed, 1 => total silence
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Values other than "0" or "1" throw here, before the setting is written.
                switch (value) {
                    case "0":
                        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
                        break;
                    case "1":
                        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
                        break;
                    default:
                        throw new CommandException("Unsupported value for " + key + ". Must be 0 or 1 - was " + value);
                }
            }
			// The value is also stored in the settings provider; below Android 6.0 this is the
			// only effect and the value is not checked.
			putString(context.getContentResolver(), type, key, value);
			return true;
		} else if (("g".equals(type) || "global".equals(type)) && "glove_mode".equals(key)){
			// Glove mode is a model-specific property whose name ends with persist.sys.glove.name,
			// or "config" when that is unset; e.g. on ALGIZ_RT8 the default target is
			// sys.lovdream.glove.config.
			if (Build.MODEL.equals("ALGIZ_RT8")) {
				String target = "sys.lovdream.glove.";
				String gloveName = SystemProperties.get(context, "persist.sys.glove.name", "config");
				target += gloveName;
				ShellHelper.runCommand("setprop " + shellQuote(target) + " " + shellQuote(value));
			} else if (Build.MODEL.equals("NAUTIZ_X6P")){
				String target = "sys.mmi.glove.";
				String gloveName = SystemProperties.get(context, "persist.sys.glove.name", "config");
				target += gloveName;
				ShellHelper.runCommand("setprop " + shellQuote(target) + " " + shellQuote(value));
				// Besides the property, NAUTIZ_X6P mirrors the state as 1 or 0 in the glove_mode
				// global setting.
				int gloveModeValue = "1".equals(value) ? 1 : 0;
				Settings.Global.putInt(context.getContentResolver(), "glove_mode", gloveModeValue);
			}
			// On any other model nothing is changed, yet the key is still reported as handled.
			return true;
		}else if (("g".equals(type) || "global".equals(type)) && "otg_host".equals(key)) {
			if (Build.MODEL.equals("ALGIZ_RT10")) {
				// OTG host control on this model requires ro.product.otg to be "1".
				String otg_en = SystemProperties.get(context, "ro.product.otg", "0");
				if (!"1".equals(otg_en)) {
					throw new CommandException("Failed to set OTG Host mode. Not supported on this version of the Algiz RT10");
				}
				// Anything other than "1" is normalised to "0" before it is written to the hub
				// control file.
				value = "1".equals(value) ? "1" : "0";
				try (FileOutputStream outputStream = new FileOutputStream("/sys/class/bj_dev/func/hub_en")) {
					outputStream.write(value.getBytes());
					outputStream.close();
					// otg_state is only updated after the file write succeeded.
					Settings.Global.putString(context.getContentResolver(), "otg_state", value);
				} catch (Exception e) {
					throw new CommandException("Failed to set OTG Host mode. " + e.getMessage());
				}
			} else if (Build.MODEL.equals("Nautiz X2") && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                // The Nautiz X2 path applies only below Android 13 and leaves otg_state unchanged;
                // other models fall through to a handled no-op.
                try (BufferedWriter writer = new BufferedWriter(new FileWriter("/sys/devices/platform/otg_iddig/otg_mode"))) {
                    writer.write(!"1".equals(value) ? "0" : "1");
                } catch (Exception e) {
                    throw new CommandException("Failed to set OTG Host mode. " + e.getMessage());
                }
            }
			return true;
		}
		// Unmatched type/key pairs are left to execute's plain or list write.
		return false;
	}

	/**
	 * Wraps the argument in single quotes and turns each embedded quote into '\'' so the shell
	 * sees one literal word; e.g. it's becomes 'it'\''s'. A null argument becomes the text 'null'.
	 */
	private static String shellQuote(String arg) {
		return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
	}

	/**
	 * Parses volume as a whole-number percentage and sets the stream to that share of its maximum,
	 * with flags 0 so no volume UI is requested.
	 */
	private void setStreamVolume(int stream, String volume) throws CommandException {
		int value;
		try {
			value = Integer.parseInt(volume);
		} catch (NumberFormatException e) {
			throw new CommandException("Invalid numeric value " + volume);
		}
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if(audioManager != null) {
			int max = audioManager.getStreamMaxVolume(stream);
			// Rounds down: with a maximum of 15 and value 50, 15 × 0.5 = 7.5 gives level 7; value
			// 0 gives 0.
			int level = (int) Math.floor(max * (value / 100.0F));
			Timber.tag(TAG).d("setStreamVolume: set " + stream + " to " + level + " (value: " + value + ", max: " + max + ")");
			audioManager.setStreamVolume(stream, level, 0);
		} else {
			throw new CommandException("Error accessing audio control");
		}
	}

	/**
	 * Reads from the table chosen by the type code; an unknown type yields null, which
	 * appendToList treats as an empty list.
	 */
	private String getString(ContentResolver cr, String type, String key) {
		switch (type) {
			case "global":
			case "g":
				return Settings.Global.getString(cr, key);
			case "system":
			case "s":
				return Settings.System.getString(cr, key);
			case "secure":
			case "e":
				return Settings.Secure.getString(cr, key);
		}
		return null;
	}
	
	/**
	 * Writes to the table chosen by the type code; an unknown type is rejected with
	 * CommandException rather than ignored.
	 */
	private void putString(ContentResolver cr, String type, String key, String value) throws CommandException {
		switch (type) {
			case "global":
			case "g":
				Timber.tag(TAG).d("Global.putString: " + key + "=" + value);
				Settings.Global.putString(cr, key, value);
				break;
			case "system":
			case "s":
				Timber.tag(TAG).d("System.putString: " + key + "=" + value);
				Settings.System.putString(cr, key, value);
				break;
			case "secure":
			case "e":
				Timber.tag(TAG).d("Secure.putString: " + key + "=" + value);
				Settings.Secure.putString(cr, key, value);
				break;
			default:
				throw new CommandException("Unsupported settings type " + type);
		}
	}
	
	/**
	 * Adds value to a delimiter-separated list stored in the setting, putting a new item first and
	 * leaving an existing item where it is.
	 */
	private void appendToList(Context context, String type, String key, String value, String delimiter) throws CommandException {
		String data = getString(context.getContentResolver(), type, key);
		
		// An unset setting, an empty string or the literal text "null" all start an empty list.
		if(data == null || TextUtils.isEmpty(data) || "null".equals(data)) {
			data = "";
		}
		
		// The delimiter is quoted so it splits literally even when it is a regex character such as
		// "|"; an empty string yields an empty list rather than one empty item.
		List<String> list = new ArrayList<>(Arrays.asList(data.equals("") ? new String[]{} : data.split(Pattern.quote(delimiter))));
		
		// check if this value is already on the list
		
		if(!list.contains(value)) {
			// add at beginning of list
			list.add(0, value);
		}
		
		// Example: stored "a,b" with value "c" and delimiter "," is saved as "c,a,b"; value "a"
		// saves "a,b" again.
		String listString = TextUtils.join(delimiter, list);
		
		putString(context.getContentResolver(), type, key, listString);
	}
}
