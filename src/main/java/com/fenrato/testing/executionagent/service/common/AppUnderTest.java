package com.fenrato.testing.executionagent.service.common;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.fenrato.testing.executionagent.provider.CacheFileHelper;
import com.fenrato.testing.teststudioframework.common.AutomationMessage;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives one app under test. It launches the app with an automation intent that carries a reply
 * messenger, then sends commands over the messenger the app returns when launch succeeds.
 */
public class AppUnderTest {

	private static final String TAG = "AppUnderTest";

	// command codes to/from app under test
	private static final int LAUNCH_SUCCESSFUL						= 1;
	private static final int APPLICATION_CLOSED						= 2;

	private static final int AUTOMATION_COMMAND						= 300;
	private static final int AUTOMATION_COMMAND_RESULT			= 301;
	private static final int RECORDER_COMMAND						    = 400;

	// keys for bundles from app under test
	private static final String BUNDLE_AUTOMATION_COMMAND_RESULT	= "result";

	private Context   context;
	private String    packageName;
	/**
	 * Delegate may be null. Every callback checks for it, and kill() clears it so no further
	 * results are passed on.
	 */
	private Delegate  delegate = null;
	private Messenger messenger;
	/**
	 * Protocol version reported by the app. It stays 0 until a LAUNCH_SUCCESSFUL message arrives.
	 */
	private int       appUnderTestProtocol = 0;

	public static interface Delegate {

		public void appDidLaunch(JSONObject result);
		public void appDidProcessCommand(JSONObject result);
		public void recorderCommand(JSONObject result);
		public void appDidExit(JSONObject result);
	}

	public AppUnderTest(Context context, String packageName) {

		this.context     = context;
		this.packageName = packageName;
	}

	public void setDelegate(Delegate delegate) {

		this.delegate = delegate;
	}

	public int getAppUnderTestProtocol() {

		return this.appUnderTestProtocol;
	}

	public void launch(boolean supportRecorder) throws AppNotFoundException {

		// Very important that this be consistent with what's in AndroidManifest.xml
		Intent intent = new Intent("com.fenrato.testing.ACTION_AUTOMATE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Verify that the targeted app will receive the intent before sending.
		PackageManager packageManager      = this.context.getPackageManager();
		// MATCH_DEFAULT_ONLY returns only activities that accept CATEGORY_DEFAULT, which is why
		// that category is added above.
		List<ResolveInfo> activitiesFound   = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

		boolean applicationFound = false;
		for (ResolveInfo info : activitiesFound) {
			if (info.activityInfo.packageName.equals(this.packageName)) {
				applicationFound = true;
				break;
			}
		}

		// Checking first turns a missing or non-automatable package into AppNotFoundException
		// instead of a failed start.
		if (applicationFound == false)
			throw new AppNotFoundException();	// app's not installed.

		// Target the application under test.
		intent.setPackage(this.packageName);
		// NEW_TASK lets the activity start from a non-activity context such as a service.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

		// The app's main activity, if not already running, will handle the intent.
		Messenger messenger = createAutomationMessenger();

		intent.putExtra("com.fenrato.teststudio.EXTRA_AUTOMATION_ACTION", "RemoteAutomation");
		intent.putExtra("com.fenrato.teststudio.EXTRA_AUTOMATION_MESSENGER", messenger);
		intent.putExtra("com.fenrato.teststudio.EXTRA_TAKE_SCREENSHOT", supportRecorder);
		// This is the agent's protocol version. The app's own version comes back with
		// LAUNCH_SUCCESSFUL.
		intent.putExtra("com.fenrato.teststudio.EXTRA_EXECUTION_AGENT_PROTOCOL", 2);

		this.context.startActivity(intent);
	}

	/**
	 * Large results arrive through a cache file named by arg2, and others arrive inline in the
	 * bundle. Returns null when the text is not valid JSON.
	 */
	private JSONObject getCommandResult(Message msg) {
		JSONObject result;
		String     jsonString;

		// arg1 == 1: the result was written to a cache file identified by arg2
		if (msg.arg1 == 1) {
			jsonString = CacheFileHelper.read(this.context.getContentResolver(), CacheFileHelper.CacheId.fromInt(msg.arg2));
		}
		else {
			Bundle data = msg.getData();
			jsonString = data.getString(BUNDLE_AUTOMATION_COMMAND_RESULT);
		}

		result = null;

		try {
			result = new JSONObject(jsonString);
		} catch (JSONException ex) {
			Log.d(TAG, "Received invalid JSON result from app under test.", ex);
		}
		return result;
	}

	private Messenger createAutomationMessenger() {

		Handler.Callback callback = new Handler.Callback() {

			public boolean handleMessage(Message message) {

				Log.d(TAG, "Received message from app under test.");

				switch (message.what) {

				case LAUNCH_SUCCESSFUL:

					Bundle messengerData = message.getData();
					// processCommand and processAutomationMessage send through this messenger, so
					// they need it to have arrived first.
					messenger = messengerData.getParcelable("com.fenrato.teststudio.AUTOMATION_COMMAND_MESSENGER");
					appUnderTestProtocol = messengerData.getInt("com.fenrato.teststudio.AUTOMATION_COMMAND_MESSENGER_PROTOCOL");

					if (messenger != null) {
						Log.v(TAG, "Received command messenger from app under test.");
					} else {
						Log.e(TAG, "Messenger was not successfully retrieved from app under test.");
					}

					// Pass the result up to the service agent...
					if (delegate != null) {
						delegate.appDidLaunch(getCommandResult(message));
					}
					break;

				case RECORDER_COMMAND:

					if (delegate != null) {
						delegate.recorderCommand(getCommandResult(message));
					}
					break;

				case AUTOMATION_COMMAND_RESULT:

					// Pass the result up to the service agent...
					if (delegate != null) {
						delegate.appDidProcessCommand(getCommandResult(message));
					}
					break;

				case APPLICATION_CLOSED:

					// Blocks the handler thread until the process is gone, so appDidExit is
					// reported only after the app has really exited.
					waitForAppUnderTestToExit();
					if (delegate != null) {
						delegate.appDidExit(getCommandResult(message));
					}

					break;

				}

				return true;
			}
		};

		Handler handler = new Handler(callback);
		return new Messenger(handler);
	}

	/**
	 * Polls the running process list every 100 ms until no process carries the package name. There
	 * is no timeout, and interrupts are swallowed.
	 */
	private void waitForAppUnderTestToExit() {
		ActivityManager manager;

		manager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);

		while (true) {
			boolean applicationRunning = false;

			for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
				// Note that we are checking only at the process level.
				// Unfortunately, this is the finest-grained observation
				// we have available to check for termination of an app.
				// Threads on a process might still be running after the
				// broadcast of the termination, but at least all activities are done.

				if (this.packageName.equals(info.processName)) {
					applicationRunning = true;
				}
			}

			if (applicationRunning == true) {
				// wait for it to close
				try {
					Thread.sleep(100);
				} catch (InterruptedException ex) {
				}
			} else {
				break;
			}
		}
	}

	public void processAutomationMessage(AutomationMessage message) throws RemoteException {
		Message msg = Message.obtain();
		// Both senders use the same command code. The bundle key ("automation-message" or
		// "command") tells the app which payload it holds.
		msg.what = AUTOMATION_COMMAND;

		Bundle bundle = new Bundle();
		bundle.putString("automation-message", message.toString());
		msg.setData(bundle);

		this.messenger.send(msg);
	}

	public void processCommand(JSONObject command) throws RemoteException {

		Message msg = Message.obtain();
		msg.what = AUTOMATION_COMMAND;

		Bundle bundle = new Bundle();
		bundle.putString("command", command.toString());
		msg.setData(bundle);

		this.messenger.send(msg);
	}

	/**
	 * The delegate is cleared first so the app's APPLICATION_CLOSED reply reaches no one. Returns
	 * only after the process has exited.
	 */
	public void kill() throws AppNotFoundException {
		// Orphan the delegate at our end.
		this.delegate = null;

		Intent intent = new Intent("com.fenrato.testing.ACTION_AUTOMATE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(this.packageName);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		intent.putExtra("com.fenrato.teststudio.EXTRA_AUTOMATION_ACTION", "AbortAutomation");

		// Unlike launch(), no resolution check is made first, so a missing app shows up here.
		try {
			this.context.startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			throw new AppNotFoundException();
		}

		this.waitForAppUnderTestToExit();
	}

	public static class AppNotFoundException extends Exception {
	}
}
