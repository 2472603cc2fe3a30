package com.fenrato.testing.executionagent.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.example.aut.AppUnderTestStandIn;
import com.fenrato.testing.executionagent.MainActivity;
import com.fenrato.testing.executionagent.R;
import com.fenrato.testing.executionagent.service.RemoteAutomationService;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * The device run: Robolectric plays the device and this class does the host's part. It launches the
 * launcher screen as a user would, creates the service the screen starts, installs the app-under-test
 * stand-in, prints the agent's status and error broadcasts, and reads the device user's actions from
 * standard input until it ends.
 *
 *   mvn -q test-compile exec:java@device [-Dexec.args="PORT [AUT_PROTOCOL]"]
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRun {

    private static final String USAGE = "usage: wifi <ws-uri> <sharedKey> | cloud <https-url> <sharedKey> | port <n> | disconnect | stop | restarted";
    private static final String END = "\u0004";

    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("agent.port", args[0]);
        }
        if (args.length > 1) {
            System.setProperty("aut.protocol", args[1]);
        }
        Result result = JUnitCore.runClasses(DeviceRun.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private Application app;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        app = RuntimeEnvironment.getApplication();
        trustPeerCertificate();

        String port = System.getProperty("agent.port");
        if (port != null) {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString(app.getString(R.string.sa_sockets_server_port_key), port).commit();
        }

        installAppUnderTest(app, Integer.parseInt(System.getProperty("aut.protocol", "2")));
        printBroadcasts();

        // The system creates the service when the screen starts it, and hands its binder to the screen.
        ServiceController<RemoteAutomationService> serviceController = Robolectric.buildService(RemoteAutomationService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RemoteAutomationService.class), serviceController.get().onBind(null));
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null) {
            throw new IllegalStateException("The launcher screen did not start the service.");
        }
        RemoteAutomationService service = serviceController.withIntent(started).create().startCommand(0, 1).get();

        BlockingQueue<String> lines = readInput();
        while (true) {
            // The device's clock moves with the host's.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            String line = lines.poll(10, TimeUnit.MILLISECONDS);
            if (line == null) {
                continue;
            }
            if (line.equals(END)) {
                break;
            }
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("wifi") && words.length == 3) {
                service.startWiFiClient(words[1], words[2]);
            } else if (words[0].equals("cloud") && words.length == 3) {
                service.startCloudClient(words[1], words[2]);
            } else if (words[0].equals("port") && words.length == 2) {
                Intent intent = new Intent("automation-change-sockets-server-port");
                intent.putExtra("port", Integer.parseInt(words[1]));
                LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
            } else if (words[0].equals("disconnect")) {
                service.stopWithDisconnect();
            } else if (words[0].equals("stop")) {
                service.stop();
            } else if (words[0].equals("restarted")) {
                LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(RemoteAutomationService.AGENT_RESTARTED));
            } else if (!words[0].isEmpty()) {
                System.out.println(USAGE);
            }
        }
        service.stop();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A device with the peer's certificate installed trusts its HTTPS endpoint. */
    public static void trustPeerCertificate() throws Exception {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        try (InputStream in = new FileInputStream("stubs/peer-localhost.crt")) {
            trusted.setCertificateEntry("peer", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, factory.getTrustManagers(), null);
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    /**
     * Installs the stand-in's package with an activity for the automation intent, hands it each
     * activity intent the agent starts (from another thread, since the agent waits on the main
     * thread for the app to go), and keeps the process list true to whether it runs.
     */
    public static AppUnderTestStandIn installAppUnderTest(final Application app, int protocol) {
        PackageInfo info = new PackageInfo();
        info.packageName = AppUnderTestStandIn.PACKAGE_NAME;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName activity = new ComponentName(AppUnderTestStandIn.PACKAGE_NAME, AppUnderTestStandIn.PACKAGE_NAME + ".MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter("com.fenrato.testing.ACTION_AUTOMATE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        final ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        final AppUnderTestStandIn[] appUnderTest = new AppUnderTestStandIn[1];
        appUnderTest[0] = new AppUnderTestStandIn(app, protocol, new Runnable() {
            @Override
            public void run() {
                List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
                processes.add(new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null));
                if (appUnderTest[0].isRunning()) {
                    processes.add(new ActivityManager.RunningAppProcessInfo(AppUnderTestStandIn.PACKAGE_NAME, 2, null));
                }
                shadowOf(activityManager).setProcesses(processes);
            }
        });

        Thread intents = new Thread("activity-intents") {
            @Override
            public void run() {
                while (RuntimeEnvironment.getApplication() == app) {
                    Intent intent = shadowOf(app).getNextStartedActivity();
                    if (intent != null && AppUnderTestStandIn.PACKAGE_NAME.equals(intent.getPackage())) {
                        appUnderTest[0].onIntent(intent);
                    } else if (intent == null) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }
        };
        intents.setDaemon(true);
        intents.start();
        return appUnderTest[0];
    }

    /** Prints the status and error broadcasts as they come, as the screen and its alerts show them. */
    private void printBroadcasts() {
        IntentFilter filter = new IntentFilter(RemoteAutomationService.AUTOMATION_CONNECTION_STATUS_CHANGED);
        filter.addAction(RemoteAutomationService.AUTOMATION_ERROR_OCCURRED);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                StringBuilder line = new StringBuilder("[agent] ").append(intent.getAction());
                Bundle extras = intent.getExtras();
                for (String key : extras.keySet()) {
                    line.append(' ').append(key).append('=').append(extras.get(key));
                }
                System.out.println(line);
            }
        }, filter);
    }

    private static BlockingQueue<String> readInput() {
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread("stdin") {
            @Override
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        lines.add(line);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                lines.add(END);
            }
        };
        reader.setDaemon(true);
        reader.start();
        return lines;
    }
}
