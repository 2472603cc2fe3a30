/*
 * Stand-in for an app under test with the automation side built in (package com.example.aut).
 * The real apps are other programs on the device; this plays their side of the exchange that
 * AppUnderTest drives, and computes every answer from the commands it receives:
 *
 *   {"cmd":"echo","params":P}                  -> {"success":true,"echo":P,"via":"command"|"automation-message"}
 *   {"cmd":"repeat","params":{"text":T,"count":N}} -> {"success":true,"value":T repeated N times}
 *   {"cmd":"wait","params":{"ms":N}}           -> answers {"success":true,"waited":N} after N ms
 *   {"cmd":"notify","params":{"ms":N,"data":D}} -> {"success":true}, then after N ms a notification {"id":...,"data":D}
 *   {"cmd":"record","params":P}                -> a recorder event {"recorder":P}, then {"success":true}
 *   {"cmd":"close"}, coreApi.endExecution, ctrl.close -> stops, then APPLICATION_CLOSED {"success":true,"closed":package}
 *   anything else                              -> {"success":false,"message":"Unknown command ..."}
 *
 * A result longer than CACHE_FILE_THRESHOLD characters goes through the agent's cache file.
 */
package com.example.aut;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.fenrato.testing.executionagent.provider.CacheFileHelper;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUnderTestStandIn {

    public static final String PACKAGE_NAME = "com.example.aut";
    public static final int CACHE_FILE_THRESHOLD = 4096;

    private static final String TAG = "AppUnderTestStandIn";

    private static final int LAUNCH_SUCCESSFUL = 1;
    private static final int APPLICATION_CLOSED = 2;
    private static final int AUTOMATION_COMMAND = 300;
    private static final int AUTOMATION_COMMAND_RESULT = 301;
    private static final int RECORDER_COMMAND = 400;

    private final Context context;
    private final int protocol;
    private final Runnable runningChanged;
    private final Handler handler;
    private final Messenger commandMessenger;
    private Messenger agent;
    private volatile boolean running = false;

    /**
     * @param protocol       the protocol it reports at launch (0: payloads, else whole messages)
     * @param runningChanged told whenever the app starts or stops running
     */
    public AppUnderTestStandIn(Context context, int protocol, Runnable runningChanged) {
        this.context = context;
        this.protocol = protocol;
        this.runningChanged = runningChanged;
        HandlerThread thread = new HandlerThread(PACKAGE_NAME);
        thread.start();
        this.handler = new Handler(thread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                if (message.what == AUTOMATION_COMMAND) {
                    onCommand(message.getData());
                }
                return true;
            }
        });
        this.commandMessenger = new Messenger(handler);
    }

    public boolean isRunning() {
        return running;
    }

    /** An activity intent started for this app. */
    public void onIntent(final Intent intent) {
        String action = intent.getStringExtra("com.fenrato.teststudio.EXTRA_AUTOMATION_ACTION");
        if ("AbortAutomation".equals(action)) {
            setRunning(false);
        } else if ("RemoteAutomation".equals(action)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    launch(intent);
                }
            });
        }
    }

    private void launch(Intent intent) {
        agent = intent.getParcelableExtra("com.fenrato.teststudio.EXTRA_AUTOMATION_MESSENGER");
        setRunning(true);

        Message message = Message.obtain(null, LAUNCH_SUCCESSFUL);
        Bundle data = new Bundle();
        data.putParcelable("com.fenrato.teststudio.AUTOMATION_COMMAND_MESSENGER", commandMessenger);
        data.putInt("com.fenrato.teststudio.AUTOMATION_COMMAND_MESSENGER_PROTOCOL", protocol);
        message.setData(data);
        send(message, json("success", true, "packageName", PACKAGE_NAME,
                "screenshot", intent.getBooleanExtra("com.fenrato.teststudio.EXTRA_TAKE_SCREENSHOT", false),
                "agentProtocol", intent.getIntExtra("com.fenrato.teststudio.EXTRA_EXECUTION_AGENT_PROTOCOL", 0)));
    }

    private void onCommand(Bundle data) {
        if (!running) {
            return;
        }
        try {
            String via = data.containsKey("command") ? "command" : "automation-message";
            JSONObject command = via.equals("command")
                    ? new JSONObject(data.getString("command"))
                    : new JSONObject(data.getString("automation-message")).getJSONObject("data");
            String cmd = command.optString("cmd");
            JSONObject params = command.optJSONObject("params");
            if (params == null) {
                params = new JSONObject();
            }

            if (cmd.equals("echo")) {
                answer(json("success", true, "echo", params, "via", via));
            } else if (cmd.equals("repeat")) {
                StringBuilder value = new StringBuilder();
                for (int i = 0; i < params.optInt("count", 1); i++) {
                    value.append(params.optString("text"));
                }
                answer(json("success", true, "value", value.toString()));
            } else if (cmd.equals("wait")) {
                final int ms = params.optInt("ms");
                later(ms, new Runnable() {
                    @Override
                    public void run() {
                        answer(json("success", true, "waited", ms));
                    }
                });
            } else if (cmd.equals("notify")) {
                final JSONObject notification = json("id", UUID.randomUUID().toString(), "data", params.optJSONObject("data"));
                answer(json("success", true));
                later(params.optInt("ms", 100), new Runnable() {
                    @Override
                    public void run() {
                        answer(notification);
                    }
                });
            } else if (cmd.equals("record")) {
                send(Message.obtain(null, RECORDER_COMMAND), json("recorder", params));
                answer(json("success", true));
            } else if (cmd.equals("close") || cmd.equals("coreApi.endExecution") || cmd.equals("ctrl.close")) {
                setRunning(false);
                send(Message.obtain(null, APPLICATION_CLOSED), json("success", true, "closed", PACKAGE_NAME));
            } else {
                answer(json("success", false, "message", "Unknown command '" + cmd + "'"));
            }
        } catch (JSONException e) {
            answer(json("success", false, "message", "Invalid command: " + e.getMessage()));
        }
    }

    private void later(int ms, final Runnable answer) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (running) {
                    answer.run();
                }
            }
        }, ms);
    }

    private void setRunning(boolean running) {
        this.running = running;
        runningChanged.run();
    }

    private void answer(JSONObject result) {
        send(Message.obtain(null, AUTOMATION_COMMAND_RESULT), result);
    }

    /** Inline in the bundle, or through the cache file when the result is large. */
    private void send(Message message, JSONObject result) {
        String text = result.toString();
        if (text.length() > CACHE_FILE_THRESHOLD) {
            CacheFileHelper.write(context.getContentResolver(), text, CacheFileHelper.CacheId.RESULT);
            message.arg1 = 1;
            message.arg2 = CacheFileHelper.CacheId.toInt(CacheFileHelper.CacheId.RESULT);
        } else {
            message.getData().putString("result", text);
        }
        try {
            agent.send(message);
        } catch (RemoteException e) {
            Log.e(TAG, "The agent is gone.", e);
        }
    }

    private static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }
}
