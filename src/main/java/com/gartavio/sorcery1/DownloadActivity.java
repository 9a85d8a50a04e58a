/*
 * Runs a one-time download of a game data file through the system DownloadManager. Once it
 * succeeds, the file is moved into the app's OBB folder and BootActivity is launched. The download
 * id lives in `id`, which getInfo fills lazily through findOrCreateDownload. updateStatus runs on
 * start and then once a second on the UI thread. It turns the download's status and reason into a
 * message, a progress bar state and the text of button1. onButtonPressed matches that text to
 * choose what to do.
 */
package com.gartavio.sorcery1;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadActivity extends Activity {
	/**
	 * Button labels double as action keys, because onButtonPressed compares the button's text
	 * against these strings, so editing a label here changes both what is shown and what is
	 * matched.
	 */
	static final String ACTION_WIFI = "Wi-Fi settings";
	static final String ACTION_NETWORK = "Network settings";
	static final String ACTION_RETRY = "Retry";
	static final String ACTION_STORAGE = "Storage settings";
	static final String ACTION_BOOT = "Let's go!";
    static final String ACTION_STOP = "Cancel";
	/**
	 * Used both as the first delay and as the repeat period of the status timer.
	 */
	static final long UPDATE_PERIOD_MILLIS = 1000;
	private static final String TAG = "DownloadActivity";

	private ImageView logo;
	private Button button1;
	private Button button2;

	private TextView label;
	private ProgressBar progress;
	
	private Timer timer;
	/**
	 * Null until getInfo finds or creates a download, and set back to null by Retry so the next
	 * status update starts over.
	 */
	private Long id;
	
	/**
	 * Snapshot of the cursor row at its current position, read once so the cursor can be closed
	 * right after.
	 */
	static class DownloadInfo {
        final long id;
		final String uri;
		final int status;
		final int reason;
        final String path;
		final int totalBytes;
		final int currentBytes;
		
		File file() {
		    // Null while the row has no local URI.
		    return path == null ? null : new File(path);
		}
		
		DownloadInfo(Cursor c) {
            id = c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
			uri = c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_URI));
			status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
			reason = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
            String localUri = c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
            path = localUri == null ? null : Uri.parse(localUri).getPath();
			// DownloadManager reports -1 here while the size is unknown, and updateStatus shows an
			// indeterminate bar in that case.
			totalBytes = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
			currentBytes = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
		}
	}
	
	/**
	 * Scales by the display density; at density 2.0, 20 dp becomes 40 px.
	 */
	int dp2px(int dps) {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, metrics);
	}
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Rect rect = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		
		// Sizes below come from the visible frame in pixels, and the frame counts as landscape
		// when it is wider than tall.
		boolean landscape = rect.width() > rect.height();
		// Each side gets a quarter of the width beyond 320 px; a 720 px frame gives (720-320)/4 =
		// 100 px, and 320 px or less gives 0.
		int margin = rect.width() <= 320 ? 0 : (rect.width() - 320) / 4;
		int margin_bottom = dp2px(20);
	    
	    
	    logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo);
	    logo.setAdjustViewBounds(true);
	    // Limits grow by a third of the excess over 320 px and shrink when the frame is smaller; a
	    // height of 290 gives 200 + (-30)/3 = 190.
	    logo.setMaxWidth(200 + (rect.width() - 320)/3);
	    logo.setMaxHeight(200 + (rect.height() - 320)/3);

	    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
	    
        label = new TextView(this);
	    // Three fixed lines keep the layout from shifting as the title and subtitle change.
	    label.setSingleLine(false);
	    label.setMinLines(3);
	    label.setMaxLines(3);
	    label.setLines(3);
	    label.setGravity(Gravity.CENTER);
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
	    	label.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
	    }
	    
	    LinearLayout buttonGroup = new LinearLayout(this);
	    // Buttons sit side by side in landscape and are stacked otherwise.
	    buttonGroup.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
	    buttonGroup.setGravity(Gravity.CENTER);
	    
	    button1 = newButton();
	    button2 = newButton();
	    buttonGroup.addView(button1);
	    buttonGroup.addView(button2);
	    
	    LinearLayout layout = new LinearLayout(this);
	    layout.setOrientation(LinearLayout.VERTICAL);
	    layout.setGravity(Gravity.CENTER);
	    layout.setLayoutParams(new ViewGroup.LayoutParams(
	    		ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

	    layout.addView(logo);
	    layout.addView(progress);
	    layout.addView(label);
	    layout.addView(buttonGroup);
	    
	    logo.setPadding(margin, 0, margin, margin_bottom);
	    progress.setPadding(margin, 0, margin, margin_bottom);
	    label.setPadding(0, 0, 0, margin_bottom/2);
	    buttonGroup.setPadding(margin, 0, margin, 0);
	    
	    // Everything starts hidden until updateStatus fills it in. INVISIBLE keeps the view's
	    // space, while GONE removes button2 from the layout entirely.
	    label.setVisibility(View.INVISIBLE);
	    progress.setVisibility(View.INVISIBLE);
        button1.setVisibility(View.INVISIBLE);
        button2.setVisibility(View.GONE);
        
        setContentView(layout);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Called once right away so the screen is filled before the first timer tick one period
		// later.
		updateStatus();
		timer = new Timer("status");
		timer.schedule(new TimerTask() {
			@Override public void run() {
				// TimerTask runs on the timer's own thread, and views may only be changed on the
				// UI thread, so the update is posted there.
				runOnUiThread(new Runnable() { public void run() {
					updateStatus();
				}});
			}
		}, UPDATE_PERIOD_MILLIS, UPDATE_PERIOD_MILLIS);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A cancelled Timer cannot be reused, which is why onStart creates a new one each time.
		timer.cancel();
	}

	
	Button newButton() {
		// Declared final so the listener can capture it and hand the pressed button to
		// onButtonPressed.
		final Button result = new Button(this);
		
		result.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
			    onButtonPressed(result);
			}
        });
		
		return result;
	}
	
	void onButtonPressed(Button button) {
		// The action is chosen from the button's visible text, and text that matches none of the
		// ACTION constants throws.
		String action = button.getText().toString();

		if (action.equals(ACTION_BOOT)) {
			reboot();
		} else if (action.equals(ACTION_STOP)) {
            // DownloadManager.remove stops the download and deletes any partial or complete file
            // before the screen closes.
            getDownloadManager().remove(id);
			finish();
		} else if (action.equals(ACTION_RETRY)) {
			getDownloadManager().remove(id);
			// Clearing id makes the getInfo call inside updateStatus search again and, if no
			// usable match remains, enqueue a fresh download.
			id = null;
			updateStatus();
		} else if (action.equals(ACTION_WIFI)) {
			Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
			// The settings screen opens in its own task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} else if (action.equals(ACTION_NETWORK)) {
		    Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
		    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    startActivity(intent);
		} else if (action.equals(ACTION_STORAGE)) {
	        Intent intent = new Intent(Settings.ACTION_MEMORY_CARD_SETTINGS);
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        startActivity(intent);
		} else {
			throw new RuntimeException("Unknown button action: " + action);
		}
	}

	
	String megsAvailable() {
		StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Casting to long before multiplying keeps block size times block count from overflowing
		// int on large storage.
		long bytesAvailable = (long)statFs.getBlockSize() * statFs.getAvailableBlocks();
		return megs(bytesAvailable);
	}

	String megs(long bytes) {
		// Integer division truncates; 1,572,864 bytes gives 1 and the text "1MB".
		return String.format("%dMB", bytes/1024/1024);
	}
	
	static void copy(File src, File dst) throws IOException {
		// The input is opened before the try, so if opening dst fails the finally block still
		// closes it while out stays null.
		InputStream in = new FileInputStream(src);
		OutputStream out = null;
		try {
			out = new FileOutputStream(dst);

			byte[] buf = new byte[1024];
			int len;
			// Reads in 1 KB chunks until read returns -1 at end of file.
			while ((len = in.read(buf)) > 0){
				out.write(buf, 0, len);
			}
		} finally {
			in.close();
			if (out != null) out.close();
		}
	}
	
	void reboot() {
		DownloadInfo info = getInfo();
		// Reached from the boot button, which updateStatus offers only for a successful download;
		// no row for the id means there is nothing to move.
		if (info == null) {
			throw new RuntimeException("Can't find download!");
		}

		File src = info.file();
		File dst = getObbFile();
		// Any older file at the target is removed before the move.
		dst.delete();
		
		Log.i(TAG, "Moving from: " + src.getPath());
        Log.i(TAG, "         to: " + dst.getPath());
		
		// The OBB directory is built by hand, so it may not exist yet.
		if (!dst.getParentFile().exists() && !dst.getParentFile().mkdirs()) {
			throw new RuntimeException("mkdirs() failed!");
		}
		
		// renameTo can fail, for example across file systems. A byte copy followed by deleting the
		// source gives the same result. A failed copy is rethrown unchecked.
		if (!src.renameTo(dst)) {
			Log.w(TAG, "Failed to move OBB! Will try copying it instead.");
			try {
				copy(src, dst);
			} catch (IOException e) {
				Log.w(TAG, "Boo, that didn't work either.");
				throw new RuntimeException(e);
			}
			src.delete();
		}
		
		// The entry is dropped only after the data is in place, so an exception above leaves the
		// download listed.
		getDownloadManager().remove(info.id);

        startActivity(new Intent(this, BootActivity.class));
        // Finishing keeps Back from returning to this screen.
        finish();
	}
	
	void updateStatus() {
		boolean is_progress_visible = false;
        String title = null;
        String subtitle = "";
        String action1 = null;
        String action2 = null;
		
		synchronized (this) {
    		DownloadInfo info = getInfo();
    		
    		// No row for the id yet; shows a wait message with everything else hidden and lets a
    		// later tick try again.
    		if (info == null) {
                progress.setVisibility(View.INVISIBLE);
                button1.setVisibility(View.INVISIBLE);
                button2.setVisibility(View.GONE);
    		    label.setVisibility(View.VISIBLE);
    		    label.setText("Please wait...");
    		    return;
    		}
    
    		switch (info.status) {
    		case DownloadManager.STATUS_PENDING:
    		case DownloadManager.STATUS_RUNNING:
    			is_progress_visible = true;
    			title = "Downloading game data.";
    			subtitle = "This may take a few minutes, but will only need to be done once.";
    			break;
    		case DownloadManager.STATUS_PAUSED:
     			is_progress_visible = true;
    			title = "Graphics and sound download is paused.";
    			// Waiting to retry and unknown pause reasons offer Retry, while missing network or
    			// Wi-Fi offers the matching settings screen.
    			switch (info.reason) {
    			case DownloadManager.PAUSED_WAITING_TO_RETRY:
    			    subtitle = "We'll retry automatically soon.";
    			    action1 = ACTION_RETRY;
    			    break;
    			case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
        			subtitle = "Waiting for a data connection...";
    			    action1 = ACTION_NETWORK;
    			    break;
    			case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
    			    subtitle = "Waiting for a Wi-Fi connection...";
    			    action1 = ACTION_WIFI;
    			    break;
    			default:
    			    subtitle = "An unknown error occurred! Code: " + info.reason;
    			    action1 = ACTION_RETRY;
    			}
    			break;
    		case DownloadManager.STATUS_SUCCESSFUL:
    		    // Progress stays visible, showing a full bar, next to the boot button.
    		    is_progress_visible = true;
    			title = "Download complete!";
                action1 = ACTION_BOOT;
    			break;
    		case DownloadManager.STATUS_FAILED:
    			Log.w(TAG, "Download failed! Reason: " + info.reason);
    			title = "Failed to download graphics and sound!";
                action1 = ACTION_RETRY;
    			// Failures default to Retry; lack of space or of a storage device swaps it for the
    			// storage settings button.
    			switch (info.reason) {
    			case DownloadManager.ERROR_FILE_ERROR:
    			case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
    				subtitle = "The file couldn't be saved.";
    				break;
    			case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
    			case DownloadManager.ERROR_HTTP_DATA_ERROR:
    			case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
    			case DownloadManager.ERROR_CANNOT_RESUME:
    				subtitle = "The download server isn't responding.";
    				break;
    			case DownloadManager.ERROR_INSUFFICIENT_SPACE:
    				title = "There isn't enough storage space available.";
    				// Both sides go through megs; free space is read from the primary external
    				// storage at the moment of the update.
    				subtitle = megs(156067376L) +" needed, "+ megsAvailable() +" available";
    			    action1 = ACTION_STORAGE;
    				break;
    			case DownloadManager.ERROR_DEVICE_NOT_FOUND:
    				subtitle = "No storage device is available.";
    			    action1 = ACTION_STORAGE;
    				break;
    			default:
    				subtitle = "An unknown error occurred! Code: " + info.reason;
    			}
    			break;
    		default:
    			title = "An unknown error occurred!";
    			subtitle = "Download status: " + info.status + ", reason: " + info.reason;
                action1 = ACTION_RETRY;
    		}
    
    		// A negative total means the size is unknown; otherwise a total of 1000 with 250 done
    		// fills a quarter of the bar.
    		if (info.totalBytes < 0) {
    			progress.setIndeterminate(true);
    		} else {
    			progress.setIndeterminate(false);
    			progress.setMax(info.totalBytes);
    			progress.setProgress(info.currentBytes);
    		}
    
    		progress.setVisibility(is_progress_visible ? View.VISIBLE : View.INVISIBLE);
    	
    		if (title == null) {
    			label.setVisibility(View.INVISIBLE);
    		} else {
    			label.setVisibility(View.VISIBLE);
    			// Title and subtitle sit on separate lines of the three-line label.
    			label.setText(title + System.getProperty("line.separator") + subtitle);
    		}
    
            if (action1 == null) {
                // INVISIBLE keeps button1's space so the layout does not jump, whereas button2
                // below collapses with GONE.
                button1.setVisibility(View.INVISIBLE);
            } else {
                button1.setVisibility(View.VISIBLE);
                button1.setText(action1);
            }
            
            if (action2 == null) {
                button2.setVisibility(View.GONE);
            } else {
                button2.setVisibility(View.VISIBLE);
                button2.setText(action2);
            }
    	}
	}
	
	DownloadManager getDownloadManager() {
		return (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
	}
	
	DownloadInfo getInfo() {
		// The first call triggers the search or creation of the download, so getInfo may start a
		// new download as a side effect.
		if (id == null) {
		    id = findOrCreateDownload();
		}
		
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(id);
		Cursor c = getDownloadManager().query(query);
		// On an empty cursor moveToFirst fails and isAfterLast is true, so getInfo returns null,
		// for example when the download was removed elsewhere.
		c.moveToFirst();

		DownloadInfo info = null;
		if (!c.isAfterLast()) {
			info = new DownloadInfo(c);
		}
		c.close();
		
		return info;
	}
	
	/**
	 * Scans every download the DownloadManager query returns. Each entry whose URI matches either
	 * address is checked. The first match that has not failed and has an existing, readable local
	 * file is reused. Every other match is removed. A new download is enqueued only when nothing
	 * is kept.
	 */
	long findOrCreateDownload() {
        DownloadManager dm = getDownloadManager();

        Long downloadId = null;
        
        Cursor c = dm.query(new DownloadManager.Query());
        if (c.moveToFirst()) {
            while(!c.isAfterLast()) {
                DownloadInfo info = new DownloadInfo(c);
                
                // Matches the HTTPS address used below or the HTTP fallback from Obb.httpUrl().
                if (info.uri.equals("https://goo.gl/4zYKwV") || info.uri.equals(Obb.httpUrl())) {
                    Log.i(TAG, "Found existing download id: " + info.id +" path: "+ info.path);
                    boolean ok = true;
                    
                    if (info.status == DownloadManager.STATUS_FAILED) {
                        Log.i(TAG, "It's a failed download");
                        ok = false;
                    } else if (downloadId != null) {
                        Log.i(TAG, "It's a redundant download(??)");
                        ok = false;
                    } else if (info.file() == null || !info.file().exists()) {
                        Log.i(TAG, "It's a non-existent download(??)");
                        ok = false;
                    } else if (!info.file().canRead()) {
                        Log.i(TAG, "It's an unreadable download(??)");
                        ok = false;
                    }
                    
                    if (ok) {
                        Log.i(TAG, "Looks good, let's use it!");
                        downloadId = info.id;
                    } else {
                        dm.remove(info.id);
                    }
                }

                c.moveToNext();
            }
        }
        c.close();
        
        if (downloadId != null) {
            return downloadId;
        }
        
        File baseDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);
        String path = String.format("%s/%d/%s",
                getPackageName(),
                System.currentTimeMillis(),
                "main.53.com.gartavio.sorcery1.obb");
        File dir = new File(baseDir, path).getParentFile();
        
        Log.i(TAG, "Creating download directory: " + dir.getPath());
        // mkdirs returns false when the folder already exists, so the exists check separates that
        // from a real failure.
        if (!dir.mkdirs() && !dir.exists()) {
            throw new RuntimeException("Failed to create download directory!");
        }

        Log.i(TAG, "Starting a new download...");
        DownloadManager.Request request;
        try {
            // If the Request constructor rejects this address with IllegalArgumentException, the
            // request is rebuilt from Obb.httpUrl().
            request = new DownloadManager.Request(Uri.parse("https://goo.gl/4zYKwV"));
        } catch (IllegalArgumentException e) {
            Log.i(TAG, "Failed to create download request", e);
            Log.i(TAG, "I suspect you're using an old version of Android that doesn't support HTTPS (!)");
            Log.i(TAG, "Retrying with HTTP...");
            request = new DownloadManager.Request(Uri.parse(Obb.httpUrl()));
        }
        request.setTitle("Sorcery!");
        request.setDescription("Downloading game data");
        // Same relative path whose parent folder was created above.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, path);
        // The returned id is what getInfo then queries; the transfer itself proceeds in the
        // background.
        return dm.enqueue(request);
	}
	
	// Android/obb/<package_name> on the primary external storage device.
	@Override
	public File getObbDir() {
	    // The folder is built from the storage root without being created here, so reboot makes it
	    // with mkdirs before moving the file in.
	    File storage = Environment.getExternalStorageDirectory();
	    File obb_dir = new File(storage, "Android/obb");
	    return new File(obb_dir, getPackageName());
	}

	public File getObbFile() {
	    // Uses the same file name that findOrCreateDownload gives the downloaded file.
	    return new File(getObbDir(), "main.53.com.gartavio.sorcery1.obb");
	}

}
