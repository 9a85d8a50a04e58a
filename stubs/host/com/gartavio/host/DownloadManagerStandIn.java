// Stand-in for the device's DownloadManager (host side): a Robolectric shadow that keeps each
// enqueued download with the status, reason and sizes that the host reports for it, and answers
// queries with all of DownloadManager's columns that the app reads. Robolectric's own shadow gives
// no reason or size and its cursor can't tell isAfterLast. Nothing is fetched.
package com.gartavio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

@Implements(DownloadManager.class)
public class DownloadManagerStandIn {
  private static final Map<Long, Object[]> downloads = new TreeMap<Long, Object[]>();
  private static long nextId = 1;

  private static final String[] COLUMNS = { DownloadManager.COLUMN_ID, DownloadManager.COLUMN_URI,
      DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
      DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR };

  // What the device reports for a download, as in the columns above after its local URI.
  public static synchronized void report(long id, int status, int reason, long totalBytes, long currentBytes) {
    Object[] row = downloads.get(id);
    row[3] = status;
    row[4] = reason;
    row[5] = totalBytes;
    row[6] = currentBytes;
  }

  @Resetter
  public static synchronized void reset() {
    downloads.clear();
    nextId = 1;
  }

  @Implementation
  protected long enqueue(DownloadManager.Request request) {
    synchronized (DownloadManagerStandIn.class) {
      long id = nextId++;
      Uri uri = ReflectionHelpers.getField(request, "mUri");
      Uri local = shadowOf(request).getDestination();
      downloads.put(id, new Object[] { id, uri.toString(), local == null ? null : local.toString(),
          DownloadManager.STATUS_PENDING, 0, -1L, 0L });
      return id;
    }
  }

  @Implementation
  protected Cursor query(DownloadManager.Query query) {
    synchronized (DownloadManagerStandIn.class) {
      // Only the id filter is applied; a status filter set with setFilterByStatus is ignored here,
      // unlike DownloadManager.
      long[] ids = ReflectionHelpers.getField(query, "mIds");
      MatrixCursor cursor = new MatrixCursor(COLUMNS);
      for (Object[] row : downloads.values()) {
        boolean wanted = ids == null;
        for (int i = 0; ids != null && i < ids.length; ++i) {
          wanted |= ids[i] == (Long) row[0];
        }
        if (wanted) {
          cursor.addRow(row);
        }
      }
      return cursor;
    }
  }

  // As DownloadManager does, a removed download's file is deleted.
  @Implementation
  protected int remove(long... ids) {
    synchronized (DownloadManagerStandIn.class) {
      int removed = 0;
      for (long id : ids) {
        Object[] row = downloads.remove(id);
        if (row != null) {
          removed++;
          if (row[2] != null) {
            new File(Uri.parse((String) row[2]).getPath()).delete();
          }
        }
      }
      return removed;
    }
  }
}
