package com.gartavio.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.backup.BackupHelper;
import android.app.backup.FileBackupHelper;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GartavioBackupAgentTest {
  // Robolectric can't run a backup pass (FileBackupHelper copies the files in native code), so
  // this follows what the backup would read: each key's helper and the files it backs up.
  @Test public void backupCoversTheSaveAndTheDefaultsUnderTheirKeys() {
    GartavioBackupAgent agent = Robolectric.setupBackupAgent(GartavioBackupAgent.class);
    // mHelpers is a private field of the dispatcher and is read by reflection, because no getter
    // lists the helpers.
    Map<String, BackupHelper> helpers = ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");
    // Comparing the key set as text checks both the key names and their order.
    assertEquals("[GameState, NSUserDefaults]", helpers.keySet().toString());
    assertFiles(agent, helpers.get("GameState"), "saveState.json");
    assertFiles(agent, helpers.get("NSUserDefaults"), "NSUserDefaults");
  }

  private static void assertFiles(GartavioBackupAgent agent, BackupHelper helper, String name) {
    // Each helper must read from the agent's own files directory and back up exactly one file.
    assertEquals(agent.getFilesDir(), ReflectionHelpers.<File>getField((FileBackupHelper) helper, "mFilesDir"));
    assertArrayEquals(new String[] { name }, ReflectionHelpers.<String[]>getField((FileBackupHelper) helper, "mFiles"));
  }
}
