/*
 * Bridges a Flutter method channel to a native H5 web view activity, using EventBus between them.
 * Dart calls launch to open InKeH5Activity with a url, a title and display flags, and canLaunch to
 * test a URL prefix. closeWebView and evaluateJavascript post FinishEvent or
 * EvaluateJavascriptEvent on EventBus. In the other direction, a JSCallEvent received from
 * EventBus is forwarded to Dart as javascriptChannelMessage. The channel lives in a static field,
 * so outgoing messages from every instance go through whichever channel was created last.
 */
package io.flutter.plugins;

import android.content.Context;
import android.text.TextUtils;

import com.lanletro.app.webview.InKeH5Activity;
import com.lanletro.app.webview.model.EvaluateJavascriptEvent;
import com.lanletro.app.webview.model.FinishEvent;
import com.lanletro.app.webview.model.InKeH5ActivityParams;
import com.lanletro.app.webview.model.JSCallEvent;

import io.flutter.app.FlutterActivity;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WebviewPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
	/**
	 * Holds the application context after an engine attach, or the activity under registerWith;
	 * launch returns early while it is null.
	 */
	private Context mContext;

	private static final String NAME = "plugins.yitaorelian.com/webview";
	//    MethodChannel消息通道
	static MethodChannel methodChannel;

	/**
	 * Each instance subscribes to EventBus on construction and stays subscribed until release() is
	 * called, which detaching from the engine does; attaching again subscribes it again.
	 */
	public WebviewPlugin() {
		EventBus.getDefault().register(this);
	}

	/**
	 * Plugin registration.
	 */
	public static void registerWith(FlutterActivity mContext) {
		// The static channel is replaced before the new instance exists, so events from any
		// earlier subscribed instance also go out on this channel.
		methodChannel = new MethodChannel(mContext.getFlutterView(),  NAME);
		WebviewPlugin instance = new WebviewPlugin();
		instance.mContext = mContext;
		methodChannel.setMethodCallHandler(instance);
	}

	@Override
	public void onAttachedToEngine(FlutterPluginBinding binding) {
		// The constructor has already subscribed this instance, and EventBus throws if the same
		// subscriber registers twice, so registration happens only after a detach has released it.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		methodChannel = new MethodChannel(binding.getBinaryMessenger(), NAME);
		methodChannel.setMethodCallHandler(this);
		mContext = binding.getApplicationContext();
	}

	@Override
	public void onDetachedFromEngine(FlutterPluginBinding binding) {
		methodChannel.setMethodCallHandler(null);
		// Unsubscribing here stops JS events from being sent through a channel whose handler has
		// been removed.
		release();
	}

	@Override
	public void onMethodCall(MethodCall call, MethodChannel.Result result) {

		switch (call.method) {
			case "canLaunch": {
				canLaunch(call, result);
				break;
			}
			case "launch": {
				launch(call, result);
				break;
			}
			case "closeWebView": {
				closeWebView(call, result);
				break;
			}
			case "evaluateJavascript": {
				evaluateJavascript(call, result);
				break;
			}
			default:
				result.notImplemented();
				break;
		}
	}

	//    接收js调用事件
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(JSCallEvent event) {
		// The MAIN thread mode delivers this on the Android main thread. The payload goes under
		// the key message, and any exception from invokeMethod, such as a channel not yet created,
		// is only printed.
		if (event != null) {
			try {
				Map<String, Object> map = new HashMap<>();
				map.put("message", event.data);
				methodChannel.invokeMethod("javascriptChannelMessage",map);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	//    执行js方法
	private void evaluateJavascript(MethodCall call, MethodChannel.Result result) {
		if (call == null)
			return;
		// Reads the raw argument map. A call whose arguments are not a map throws a
		// ClassCastException, and one with no arguments throws a NullPointerException on get.
		Map args = (Map) call.arguments;
		String jsCode = (String) args.get("jscode");
		// An empty or missing jscode posts nothing, but the call is still answered with null.
		if (!TextUtils.isEmpty(jsCode)) {
			EvaluateJavascriptEvent event = new EvaluateJavascriptEvent(jsCode);
			EventBus.getDefault().post(event);
		}
		result.success(null);
	}

	public void release() {
		EventBus.getDefault().unregister(this);
	}

	private void closeWebView(MethodCall call, MethodChannel.Result result) {
		FinishEvent event = new FinishEvent();
		EventBus.getDefault().post(event);
		// Answers with an empty string, not null, regardless of whether anything receives the
		// FinishEvent.
		result.success("");
	}

	private void launch(MethodCall call, MethodChannel.Result result) {
		if (mContext == null) {
			return;
		}
		InKeH5ActivityParams param = new InKeH5ActivityParams();
		param.url = call.argument("url");
		param.title = call.argument("title");
		// Each argument is read by key with no default, so a key Dart omitted arrives as null.
		param.needAtom = call.argument("needAtom");
		param.needShowNativeTitleBar = call.argument("needShowNativeTitleBar");
		param.fitSystemUI = call.argument("fitSystemUI");
		InKeH5Activity.openLink(mContext, param);
		result.success(true);
	}

	private void canLaunch(MethodCall call, MethodChannel.Result result) {
		String url = call.argument("url");
		// Only a non-empty url starting with http passes, which includes https. For example, a
		// value beginning with https is true, while ftp-prefixed or empty values are false.
		boolean canLaunch = !TextUtils.isEmpty(url) && url.startsWith("http");

		result.success(canLaunch);
	}

}
