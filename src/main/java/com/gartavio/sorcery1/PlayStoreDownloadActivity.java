/*
 * Shows a download screen while the expansion-file downloader fetches game data, then hands off to
 * BootActivity. onCreate builds the layout in code and creates the client stub. onStart connects
 * the stub and asks the marshaller to start PlayStoreDownloadService, and onServiceConnected
 * obtains the remote service proxy that button presses use. The service reports back through
 * onDownloadStateChanged, which picks the label text, progress style and up to two button
 * captions, and through onDownloadProgress, which scales byte counts onto the bar. Each button's
 * caption doubles as its action, which onButtonPressed reads back.
 */
package com.gartavio.sorcery1;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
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

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

public class PlayStoreDownloadActivity extends Activity implements IDownloaderClient {
    private static final String TAG = "PlayStoreDownloadActivity";
    private ImageView logo;
    private ProgressBar progress;
    private TextView label;
    /**
     * Created once in onCreate, connected in onStart and disconnected in onStop, so service
     * callbacks reach the activity only while it is started.
     */
    private IStub mDownloaderClientStub;
    /**
     * Null until onServiceConnected runs; onButtonPressed calls it for the pause, resume and
     * mobile-data actions.
     */
    private IDownloaderService mRemoteService;
    private Button button1, button2;

    /**
     * Button captions; onButtonPressed matches the button text against these strings, so the
     * visible label is also the action key.
     */
    static final String ACTION_BOOT = "Let's go!";
    static final String ACTION_RETRY = "Retry";
    static final String ACTION_PAUSE = "Pause";
    static final String ACTION_RESUME = "Resume";
    static final String ACTION_USE_MOBILE = "Use mobile data";
    static final String ACTION_WIFI = "Wi-Fi settings";
    static final String ACTION_NETWORK = "Network settings";
    static final String ACTION_STORAGE = "Storage settings";

    /**
     * Converts density-independent pixels to pixels for the current display, e.g. 20 dp at a
     * density of 2.0 gives 40 px.
     */
    int dp2px(int dps)
    {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);        
        return (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, dps, metrics);
    }

    /**
     * Builds the layout in code: logo, progress bar, a three-line label and a row or column of two
     * buttons, all centred.
     */
    private void initializeDownloadUI() {
        Rect r = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        // A visible frame wider than it is tall puts the buttons side by side; otherwise they
        // stack.
        boolean landscape = r.width() > r.height();
        // Side padding grows with width beyond 320 px: a 720 px frame gives (720 - 320) / 4 = 100
        // px on each side, and 320 px or less gives none.
        int margin = r.width() <= 320 ? 0 : (r.width() - 320)/4;
        int space = dp2px(20);

        logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo);
        logo.setAdjustViewBounds(true);
        // The logo limits also grow past 320 px; a width of 720 allows 200 + 400 / 3 = 333 px.
        logo.setMaxWidth(200 + (r.width() - 320)/3);
        logo.setMaxHeight(200 + (r.height() - 320)/3);

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);

        label = new TextView(this);
        label.setSingleLine(false);
        // Fixing the label at exactly three lines keeps its height constant as the status text
        // changes, so the views below it do not shift.
        label.setMinLines(3);
        label.setMaxLines(3);
        label.setLines(3);
        label.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            label.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        buttonLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        button1 = newButton();
        button2 = newButton();
        buttonLayout.addView(button1);
        buttonLayout.addView(button2);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));                                                
        layout.addView(logo);
        layout.addView(progress);
        layout.addView(label);
        layout.addView(buttonLayout);

        logo.setPadding(margin, 0, margin, space);
        progress.setPadding(margin, 0, margin, space);
        label.setPadding(0, 0, 0, space/2);
        buttonLayout.setPadding(margin, 0, margin, 0);

        // Starting state before any callback: the bar and first button are hidden but keep their
        // space, and the second button is collapsed.
        progress.setVisibility(View.INVISIBLE);
        button1.setVisibility(View.INVISIBLE);
        button2.setVisibility(View.GONE);

        setContentView(layout);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initializeDownloadUI();

        // The stub is tied to PlayStoreDownloadService and carries its state and progress messages
        // to this activity.
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, PlayStoreDownloadService.class);
    }
 
    @Override
    protected void onStart() {
        // Connects the stub first, because the service's messages reach this activity only through
        // it.
        if (null != mDownloaderClientStub) mDownloaderClientStub.connect(this);

        try {
            Intent launchIntent = this.getIntent();
            // The download notification uses this intent to bring the activity back. It copies the
            // launch action and categories, and CLEAR_TOP reuses an existing instance instead of
            // stacking another.
            Intent intentToLaunchThisActivityFromNotification = new Intent(this, this.getClass());
            intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
            if (launchIntent.getCategories() != null) {
                for (String category : launchIntent.getCategories()) {
                    intentToLaunchThisActivityFromNotification.addCategory(category);
                }
            }

            // FLAG_UPDATE_CURRENT updates an existing matching PendingIntent rather than keeping
            // its old extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);

            // The marshaller checks whether expansion files still need fetching and returns
            // NO_DOWNLOAD_REQUIRED when they do not.
            int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, PlayStoreDownloadService.class);
            Log.i(TAG, "startDownloadServiceIfRequired result: " + startResult);

            // Applies the completed state directly, so the screen offers the "Let's go!" button
            // without waiting on the service.
            if (startResult == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
                onDownloadStateChanged(STATE_COMPLETED);

        } catch (PackageManager.NameNotFoundException e) {
            // The checked exception is rethrown unchecked, because onStart cannot declare it.
            throw new RuntimeException(e);
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (null != mDownloaderClientStub) mDownloaderClientStub.disconnect(this);
        super.onStop();
    }

    @Override
    public void onServiceConnected(Messenger m) {
        // Wraps the service messenger in a proxy for pause, resume and flag requests, then
        // registers the client messenger so the service sends updates back.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    /**
     * Both "Let's go!" and "Retry" start over at BootActivity and close this screen.
     */
    void reboot() {
        startActivity(new Intent(this, BootActivity.class));
        finish();
    }

    /**
     * Creates an empty button whose clicks go to onButtonPressed; onDownloadStateChanged later
     * sets its caption and visibility.
     */
    Button newButton() {
        final Button result = new Button(this);
        result.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onButtonPressed(result);
            }
        });

        return result;
    }

    void onButtonPressed(Button button) {
        // The button stays disabled until the next state change re-enables it, so repeated taps do
        // not send the same request again.
        button.setEnabled(false);

        // Dispatch is by caption, so captions must match the ACTION_ constants exactly; any other
        // text throws.
        String action = button.getText().toString();
        if (action.equals(ACTION_BOOT)) reboot();
        else if (action.equals(ACTION_RETRY)) reboot();
        else if (action.equals(ACTION_PAUSE)) mRemoteService.requestPauseDownload();
        else if (action.equals(ACTION_RESUME)) mRemoteService.requestContinueDownload();
        else if (action.equals(ACTION_WIFI)) {
            Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
            // NEW_TASK opens the system settings screen in its own task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
        else if (action.equals(ACTION_NETWORK)) {
            Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
        else if (action.equals(ACTION_STORAGE)) {
            Intent i = new Intent(Settings.ACTION_MEMORY_CARD_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
        else if (action.equals(ACTION_USE_MOBILE)) {
            // Allows downloading over cellular, then asks the paused download to continue.
            mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
            mRemoteService.requestContinueDownload();
        }
        else throw new RuntimeException("Unknown button action: " + action);
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        // The default text is the library's string for the state plus a period; cases below that
        // set no status keep it.
        String status = getText(Helpers.getDownloaderStringResourceIDFromState(newState)) + ".";
        String more_info = "";
        Log.i(TAG, "Download state: " + status + " (" + newState + ")");

        // Defaults are a visible, determinate bar and no buttons; each case changes only what
        // differs.
        boolean progress_is_on = true, progress_is_indeterminate = false;
        String button1_label = null;
        String button2_label = null;

        switch (newState) {
        case IDownloaderClient.STATE_IDLE:
        case IDownloaderClient.STATE_FETCHING_URL:
        case IDownloaderClient.STATE_CONNECTING:
            // These early states get an indeterminate bar, then fall through to share the
            // downloading text and the Pause button.
            progress_is_indeterminate = true;
            // falls through
        case IDownloaderClient.STATE_DOWNLOADING:
        case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
        case IDownloaderClient.STATE_PAUSED_ROAMING:
            status = "Downloading game data from the Play Store.";
            more_info = "This will only need to be done once.";
            button1_label = ACTION_PAUSE;
            break; // ---------------------------------------------------------------------------------

        case IDownloaderClient.STATE_COMPLETED:
            status = "Download complete!";
            // Fills the bar even when completion is applied from onStart before any progress has
            // arrived.
            progress.setMax(100);
            progress.setProgress(100);
            button1_label = ACTION_BOOT;
            break; // ---------------------------------------------------------------------------------

        case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
            button1_label = ACTION_RESUME;
            break; // ---------------------------------------------------------------------------------

        // Wi-Fi is off and cellular is not yet allowed, so both choices are offered and the second
        // button appears.
        case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
            button1_label = ACTION_USE_MOBILE;
            button2_label = ACTION_WIFI;
            break; // ---------------------------------------------------------------------------------

        case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            button1_label = ACTION_USE_MOBILE;
            break; // ---------------------------------------------------------------------------------

        case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED:
        case IDownloaderClient.STATE_PAUSED_NEED_WIFI:
            button1_label = ACTION_WIFI;
            break; // ---------------------------------------------------------------------------------

        case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
        case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
            button1_label = ACTION_STORAGE;
            break; // ---------------------------------------------------------------------------------

        case IDownloaderClient.STATE_FAILED_UNLICENSED:
        case IDownloaderClient.STATE_FAILED_CANCELED:
            // Unlicensed and canceled hide the bar and show no button, leaving only the library's
            // status text.
            progress_is_on = false;
            break; // ---------------------------------------------------------------------------------

        case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            progress_is_on = false;
            status = "Sorry, the Google Play Store is not responding.";
            button1_label = ACTION_RETRY;
            break; // ---------------------------------------------------------------------------------

        case IDownloaderClient.STATE_FAILED:
            progress_is_on = false;
            status = "Sorry, an unknown problem occurred!";
            button1_label = ACTION_RETRY;
            break; // ---------------------------------------------------------------------------------

        // Unlisted states keep the library text, show an indeterminate bar and show no button.
        default:
            progress_is_indeterminate = true;
        }

        progress.setIndeterminate(progress_is_indeterminate);
        // INVISIBLE rather than GONE keeps the bar's space, so the label and buttons hold their
        // positions.
        progress.setVisibility(progress_is_on ? View.VISIBLE : View.INVISIBLE);

        if (status == null) label.setVisibility(View.INVISIBLE);
        else {
            label.setVisibility(View.VISIBLE);
            // The second line is empty except in the downloading group, which is the only case
            // that sets more_info.
            label.setText(status + System.getProperty("line.separator") + more_info);
        }

        // The first button goes INVISIBLE to keep its space, while the second uses GONE so the
        // button row shrinks to one button.
        if (button1_label == null) button1.setVisibility(View.INVISIBLE);
        else {
            button1.setVisibility(View.VISIBLE);
            button1.setText(button1_label);
            // Re-enables a button that onButtonPressed disabled.
            button1.setEnabled(true);
        }

        if (button2_label == null) button2.setVisibility(View.GONE);
        else {
            button2.setVisibility(View.VISIBLE);
            button2.setText(button2_label);
            button2.setEnabled(true);
        }
    }
    
    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        // Byte counts are shifted right by 8 (divided by 256) before the int cast, so totals up to
        // about 512 GiB fit; a total of 1,000,000 bytes becomes a maximum of 3906.
        this.progress.setMax((int)(progress.mOverallTotal >> 8));
        this.progress.setProgress((int)(progress.mOverallProgress >> 8));
    }
}
