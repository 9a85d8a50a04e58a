/*
 * Registers the game save file and the NSUserDefaults file with Android backup, each under its own
 * key.
 */
package com.gartavio.common;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;

public class GartavioBackupAgent extends BackupAgentHelper {
  @Override public void onCreate() {
    addHelper("GameState", new FileBackupHelper(this, "saveState.json"));
    addHelper("NSUserDefaults", new FileBackupHelper(this, "NSUserDefaults"));
  }
}
