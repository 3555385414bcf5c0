/*
 * Answers Flutter calls on a fixed method channel. One call reports whether a string consists only
 * of characters in a single CJK code range, another switches the IKLog/Xlog console output, and
 * any other method is answered with null. Both registration paths, the legacy registerWith and the
 * engine attach, install the handler and lazily open one static SharedPreferences instance.
 * isNetworkDebugEnable reads that instance and opens it itself if no plugin has been attached yet.
 */
package io.flutter.plugins;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.quavatro.ingkee.logger.IKLog;
import com.tencent.mars.xlog.Xlog;

import io.flutter.app.FlutterActivity;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Exposes the com.talrivan.cupid/account channel, which answers a Chinese-text check and toggles
 * console logging.
 */
public class UserInfoPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
	private static final String NAME = "com.talrivan.cupid/account";
	private MethodChannel channel;
	private static final String SHARED_PREFERENCES_NAME = "FlutterSharedPreferences";
	/**
	 * Shared by every instance and by the static callers; createPrefsIfNeeded sets it once and
	 * nothing shown here clears it.
	 */
	private static SharedPreferences preferences;


	public static void registerWith(io.flutter.app.FlutterActivity activity) {
		if (activity.hasPlugin(NAME)) {
			return;
		}
		UserInfoPlugin instance = new UserInfoPlugin();
		MethodChannel channel = new MethodChannel(activity.getFlutterView(), NAME);
		channel.setMethodCallHandler(instance);
		createPrefsIfNeeded(activity);
	}

	@Override
	public void onAttachedToEngine(FlutterPluginBinding binding) {
		channel = new MethodChannel(binding.getBinaryMessenger(), NAME);
		channel.setMethodCallHandler(this);
		createPrefsIfNeeded(binding.getApplicationContext());
	}

	@Override
	public void onDetachedFromEngine(FlutterPluginBinding binding) {
		channel.setMethodCallHandler(null);
	}

	@Override
	public void onMethodCall(MethodCall call, MethodChannel.Result result) {
		if (call.method.equals("checkIsChineseCharacter")) {
			String content = call.argument("content");
			// A missing content argument reaches isAllChineseCharacter as null, which yields
			// false.
			result.success(isAllChineseCharacter(content));
			return;
		}
		if (call.method.equals("setLogEnable")) {
			setLogEnable(call , result);
			return;
		}
		result.success(null);
	}

	/**
	 * Null or empty text is false; otherwise each char must pass isChinese. For example, "中文" is
	 * true, while "中a" stops at 'a' and returns false.
	 */
	public static boolean isAllChineseCharacter(String content) {
		if (TextUtils.isEmpty(content))
			return false;
		char[] ccs = content.toCharArray();
		for (char cc : ccs) {
			if (!isChinese(cc))
				return false;
		}
		return true;
	}


	private static void createPrefsIfNeeded(Context context) {
		if (preferences == null) {
			// Taking the application context keeps the static field from holding the activity
			// passed to registerWith.
			preferences = context.getApplicationContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		}
	}

	public static boolean isNetworkDebugEnable(Context context) {
		createPrefsIfNeeded(context);
		return preferences.getBoolean("flutter.key_enable_network_debug", false);
	}

	private void setLogEnable(MethodCall call, MethodChannel.Result result) {
		// Unboxing into a primitive boolean throws if enableLog is absent or null.
		boolean enableLog = call.argument("enableLog");
		IKLog.getLoggerConfig().showLog = enableLog;
		Xlog.setConsoleLogOpen(IKLog.getLoggerConfig().showLog);
		result.success(null);
	}

	public static boolean isChinese(char c) {
		// Checks a single UTF-16 char against an inclusive range, so digits, spaces, punctuation
		// and surrogate halves of characters outside the BMP all fail.
		return c >= 0x4E00 && c <= 0x9FBB;
	}
}
