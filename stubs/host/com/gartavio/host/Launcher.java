// The host's part of a phone (not a test, and not run by the tests): starts the app under
// Robolectric as a launcher does, the manifest's application first, then its MAIN/LAUNCHER
// activity, or the activity named as the first argument, as `am start -n` would. It prints each
// screen reached, with its visible texts and buttons, and each activity or URL handed on, and
// follows the app's own activities. A file named as the second argument is put in the app's OBB
// dir first, as the OBB of this version. Robolectric runs no service by itself: the launcher builds
// each service of the manifest, hands its binder to bindService and passes it each start.
package com.gartavio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

public class Launcher {
  public static void main(String[] args) {
    if (args.length > 0) {
      System.setProperty("launcher.activity", args[0]);
    }
    if (args.length > 1) {
      System.setProperty("launcher.obb", new File(args[1]).getAbsolutePath());
    }
    System.setProperty("robolectric.logging", "stdout");
    Result result = new JUnitCore().run(Phone.class);
    for (Failure failure : result.getFailures()) {
      System.out.println(failure.getTrace());
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @RunWith(RobolectricTestRunner.class)
  public static class Phone {
    private final Map<ComponentName, Service> services = new HashMap<ComponentName, Service>();
    private final Set<ServiceConnection> connections = new HashSet<ServiceConnection>();
    private Application app;

    @Test public void start() throws Exception {
      app = RuntimeEnvironment.getApplication();
      ShadowEnvironment.addExternalDir("sdcard");
      say("Application: " + app.getClass().getName());
      String obb = System.getProperty("launcher.obb");
      if (obb != null) {
        File dst = new File(app.getObbDir(), "main." + app.getPackageManager().getPackageInfo(
            app.getPackageName(), 0).versionCode + "." + app.getPackageName() + ".obb");
        Files.copy(new File(obb).toPath(), dst.toPath());
        say("OBB put in place: " + dst);
      }
      startServices();
      Intent intent;
      String name = System.getProperty("launcher.activity");
      if (name == null) {
        intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        intent.setClassName(app, app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
      } else {
        intent = new Intent().setClassName(app, name);
      }
      // Unlike a phone, at most ten screens are followed, so a loop of activities still ends.
      for (int screens = 0; intent != null && screens < 10; ++screens) {
        intent = open(intent);
      }
    }

    // Builds each service of the manifest, so that binding to it connects.
    @SuppressWarnings("unchecked")
    private void startServices() throws Exception {
      ServiceInfo[] infos = app.getPackageManager().getPackageInfo(
          app.getPackageName(), PackageManager.GET_SERVICES).services;
      for (ServiceInfo info : infos == null ? new ServiceInfo[0] : infos) {
        ComponentName component = new ComponentName(app, info.name);
        Service service = Robolectric.buildService(
            (Class<? extends Service>) Class.forName(info.name), new Intent().setComponent(component)).create().get();
        services.put(component, service);
        shadowOf(app).setComponentNameAndServiceForBindService(
            component, service.onBind(new Intent().setComponent(component)));
      }
    }

    // Opens an activity and runs the phone until it is quiet; gives the next activity of this app
    // that it handed on, if any.
    @SuppressWarnings("unchecked")
    private Intent open(Intent intent) throws Exception {
      Activity activity = Robolectric.buildActivity(
          (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
      say("Started: " + activity.getClass().getName());
      Intent next = null;
      String shown = null;
      // A screen gets at most 200 steps; after that its next intent is taken even if it is still
      // busy.
      for (int step = 0; step < 200; ++step) {
        boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
        if (busy) {
          shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Robolectric records each bindService intent among the started services, before the
        // starts that follow it: a new connection's intent is a bind, not a start.
        int binds = 0;
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
          binds += connections.add(connection) ? 1 : 0;
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
          busy = true;
          if (binds-- > 0) {
            say("Service bound: " + started.getComponent().getClassName());
            continue;
          }
          say("Service started: " + started.getComponent().getClassName());
          Service service = services.get(started.getComponent());
          if (service != null) {
            // startId is the step number, so two starts in one step share it, unlike Android,
            // which gives each start its own.
            service.onStartCommand(started, 0, step);
          }
        }
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
          busy = true;
          say("Handed on: " + started.getAction() + " " + started.toUri(0));
          // Only activities of this app are followed; those of other apps are only printed.
          if (started.getComponent() != null && app.getPackageName().equals(started.getComponent().getPackageName())) {
            next = started;
          }
        }
        String screen = describe(activity);
        if (!screen.equals(shown)) {
          shown = screen;
          say(screen);
        }
        if (!busy) {
          break;
        }
      }
      return next;
    }

    private static String describe(Activity activity) {
      StringBuilder text = new StringBuilder("Screen " + activity.getClass().getName()
          + (activity.isFinishing() ? " (finished)" : "") + ":");
      describe(activity.getWindow().getDecorView(), text);
      return text.toString();
    }

    private static void describe(View view, StringBuilder text) {
      if (!view.isShown()) {
        return;
      }
      if (view instanceof Button) {
        text.append("\n  [").append(((Button) view).getText()).append(view.isEnabled() ? "]" : "] (disabled)");
      } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
        text.append("\n  ").append(((TextView) view).getText().toString().trim().replace("\n", "\n  "));
      } else if (view instanceof ProgressBar) {
        ProgressBar bar = (ProgressBar) view;
        text.append("\n  progress ").append(bar.isIndeterminate() ? "indeterminate" : bar.getProgress() + "/" + bar.getMax());
      } else if (view instanceof ViewGroup) {
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
          describe(((ViewGroup) view).getChildAt(i), text);
        }
      }
    }

    private static void say(String line) {
      System.out.println("LAUNCHER " + line);
    }
  }
}
