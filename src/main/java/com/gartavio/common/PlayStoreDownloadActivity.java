/*
 * Shows a full-screen progress screen while the Play Store expansion-file downloader service
 * fetches game data, and lets the user pause, resume, allow mobile data, open system settings or
 * continue into the game. onCreate builds the views and a client stub, onStart connects the stub
 * and starts the service if it is needed, and onStop disconnects it. The service reports back
 * through onServiceConnected, onDownloadProgress and onDownloadStateChanged, and the state handler
 * chooses the label text and button captions. onButtonPressed dispatches on a button's caption
 * text, so the ACTION strings are both labels and commands.
 */
package com.gartavio.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Messenger;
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
    private TextView label;
    private ProgressBar progress;
    private Button button1, button2;

    /**
     * These strings are both the visible button captions and the keys onButtonPressed compares
     * against, so editing one changes both; a caption not listed here makes onButtonPressed throw.
     */
    static final String ACTION_BOOT = "Let's go!";
    static final String ACTION_PAUSE = "Pause";
    static final String ACTION_RESUME = "Resume";
    static final String ACTION_USE_MOBILE = "Use mobile data";
    static final String ACTION_WIFI = "Wi-Fi settings";
    static final String ACTION_NETWORK = "Network settings";
    static final String ACTION_STORAGE = "Storage settings";
    static final String ACTION_RETRY = "Retry";

    /**
     * The stub is created once in onCreate and connected and disconnected in onStart and onStop;
     * mRemoteService stays null until onServiceConnected runs.
     */
    private IStub mDownloaderClientStub;
    private IDownloaderService mRemoteService;

    /**
     * Sizes come from the visible display frame read once at creation, so padding and logo limits
     * are not recomputed later.
     */
    private void initializeDownloadUI() {
        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        boolean is_landscape = rect.width() > rect.height();
        // Horizontal padding grows with width above 320 px: a width of 720 gives (720-320)/4 = 100
        // px on each side, and 320 or less gives none.
        int main_pad = (rect.width() <= 320) ? 0 : (rect.width()-320)/4;
        int minor_pad = dp2px(20);

        logo = new ImageView(this);
        logo.setImageResource(GartavioApplication.get(this).logo());
        logo.setAdjustViewBounds(true);
        // Logo limits grow by a third of the excess over 320: width 720 gives 200+133 = 333; a
        // width of 260 gives 200-20 = 180, because the term turns negative.
        logo.setMaxWidth(200 + (rect.width()-320)/3);
        logo.setMaxHeight(200 + (rect.height()-320)/3);

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        label = new TextView(this);
        label.setSingleLine(false);
        // Holding the label at exactly three lines keeps its height fixed, so the buttons below do
        // not move when the title and subtitle change between states.
        label.setMinLines(3);
        label.setMaxLines(3);
        label.setLines(3);
        label.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        label.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        LinearLayout hbox = new LinearLayout(this);
        // Buttons sit side by side in landscape and stacked in portrait.
        hbox.setOrientation(is_landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        hbox.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        button1 = newButton();
        button2 = newButton();
        hbox.addView(button1);
        hbox.addView(button2);

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        container.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(logo);
        container.addView(progress);
        container.addView(label);
        container.addView(hbox);

        logo.setPadding(main_pad, 0, main_pad, minor_pad);
        progress.setPadding(main_pad, 0, main_pad, minor_pad);
        label.setPadding(0, 0, 0, minor_pad/2);
        hbox.setPadding(main_pad, 0, main_pad, 0);

        // Until the first state callback, progress and button1 are INVISIBLE and keep their space,
        // while button2 is GONE and takes none.
        progress.setVisibility(View.INVISIBLE);
        button1.setVisibility(View.INVISIBLE);
        button2.setVisibility(View.GONE);

        setContentView(container);
    }

    /**
     * Converts density-independent pixels to pixels with the default display metrics; 20 dp at
     * density 2.0 gives 40 px, and the cast truncates any fraction.
     */
    int dp2px(int dp) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    /**
     * The listener passes its own button, so onButtonPressed can read that button's caption to
     * pick the action.
     */
    Button newButton() {
        final Button result = new Button(this);
        result.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonPressed(result);
            }
          });
        return result;
    }

    void onButtonPressed(Button button) {
        // The button is disabled at once so repeated taps do not send the command twice; it is
        // enabled again only when onDownloadStateChanged assigns it a caption.
        button.setEnabled(false);
        String action = button.getText().toString();
        if (action.equals(ACTION_BOOT)) {
            reboot();

        } else if (action.equals(ACTION_RETRY)) {
            reboot();

        } else if (action.equals(ACTION_PAUSE)) {
            // Pause, resume and mobile-data actions call mRemoteService, which is set only in
            // onServiceConnected.
            mRemoteService.requestPauseDownload();

        } else if (action.equals(ACTION_RESUME)) {
            mRemoteService.requestContinueDownload();

        } else if (action.equals(ACTION_WIFI)) {
            Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        } else if (action.equals(ACTION_NETWORK)) {
            Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        } else if (action.equals(ACTION_STORAGE)) {
            Intent intent = new Intent(android.provider.Settings.ACTION_MEMORY_CARD_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        } else if (action.equals(ACTION_USE_MOBILE)) {
            // Allows downloading over cellular, then resumes, because setting the flag alone does
            // not restart the paused download.
            mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
            mRemoteService.requestContinueDownload();

        } else {
            throw new RuntimeException("Unknown button action: " + action);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views are built first because the progress and state callbacks write to them.
        initializeDownloadUI();
        // Register a stub with the downloader service
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, PlayStoreDownloadService.class);
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progressInfo) {
        // Byte counts are longs; shifting right by 8 divides by 256 so they fit ProgressBar's int
        // range while keeping the ratio, e.g. 2147483648 bytes becomes 8388608.
        progress.setMax((int) (progressInfo.mOverallTotal >> 8));
        progress.setProgress((int) (progressInfo.mOverallProgress >> 8));
    }

    @Override
    public void onDownloadStateChanged(int state) {
        // The default title is the library's text for the state plus a period; states that do not
        // override it, such as paused by request, show it with an empty subtitle.
        String title = getResources().getText(Helpers.getDownloaderStringResourceIDFromState(state)) + ".";
        String subtitle = "";
        Log.i(TAG, "Download state: " + title + " (" + state + ")");

        boolean indeterminate = false;
        boolean progressVisible = true;
        String action1 = null, action2 = null;
        // Maps each state to an indeterminate flag, progress visibility and up to two button
        // captions.
        switch (state) {
            case IDownloaderClient.STATE_IDLE:
            case IDownloaderClient.STATE_FETCHING_URL:
            case IDownloaderClient.STATE_CONNECTING:
                // The connecting-type states fall through to share the downloading text and Pause
                // button, but with an indeterminate bar.
                indeterminate = true;
                // fall through
            case IDownloaderClient.STATE_DOWNLOADING:
            case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
            case IDownloaderClient.STATE_PAUSED_ROAMING:
                title = "Downloading game data from the Play Store.";
                subtitle = "This will only need to be done once.";
                action1 = ACTION_PAUSE;
                break;

            case IDownloaderClient.STATE_COMPLETED:
                title = "Download complete!";
                indeterminate = false;
                // The bar is forced full because the NO_DOWNLOAD_REQUIRED path in onStart reaches
                // here without any progress report.
                progress.setMax(100);
                progress.setProgress(100);
                action1 = ACTION_BOOT;
                break;

            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                action1 = ACTION_RESUME;
                break;

            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                action1 = ACTION_USE_MOBILE;
                action2 = ACTION_WIFI;
                break;

            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                action1 = ACTION_USE_MOBILE;
                break;

            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED:
            case IDownloaderClient.STATE_PAUSED_NEED_WIFI:
                action1 = ACTION_WIFI;
                break;

            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
            case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
                action1 = ACTION_STORAGE;
                break;

            case IDownloaderClient.STATE_FAILED_UNLICENSED:
            case IDownloaderClient.STATE_FAILED_CANCELED:
                // Unlicensed and canceled states hide the bar and offer no button, leaving only
                // the library's state text.
                progressVisible = false;
                break;

            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
                title = "Sorry, the Google Play Store is not responding.";
                progressVisible = false;
                action1 = ACTION_RETRY;
                break;

            case IDownloaderClient.STATE_FAILED:
                title = "Sorry, an unknown problem occurred!";
                progressVisible = false;
                action1 = ACTION_RETRY;
                break;

            default:
                // States not listed keep the library title, show an indeterminate bar and offer no
                // button.
                indeterminate = true;
                break;
        }

        progress.setIndeterminate(indeterminate);
        progress.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
        if (title == null) {
            label.setVisibility(View.INVISIBLE);
        } else {
            label.setVisibility(View.VISIBLE);
            label.setText(title + System.getProperty("line.separator") + subtitle);
        }
        if (action1 == null) {
            // button1 becomes INVISIBLE so it keeps its slot, whereas button2 becomes GONE and the
            // row shrinks to one button.
            button1.setVisibility(View.INVISIBLE);
        } else {
            button1.setVisibility(View.VISIBLE);
            button1.setText(action1);
            button1.setEnabled(true);
        }
        if (action2 == null) {
            button2.setVisibility(View.GONE);
        } else {
            button2.setVisibility(View.VISIBLE);
            button2.setText(action2);
            button2.setEnabled(true);
        }
   }

    @Override
    public void onServiceConnected(Messenger m) {
        // The messenger is wrapped in a proxy, then the stub's own messenger is sent so the
        // service knows where to deliver progress and state callbacks.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    @Override
    protected void onStart() {
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.connect(this);
        }
        try {
            Intent launchIntent = getIntent();
            // The service's notification uses this pending intent to reopen the activity; it
            // copies the launch intent's action and categories, and CLEAR_TOP brings back an
            // existing instance instead of stacking another.
            Intent intentToLaunchThisActivityFromNotification = new Intent(this, getClass());
            intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
            if (launchIntent.getCategories() != null) {
                for (String category : launchIntent.getCategories()) {
                    intentToLaunchThisActivityFromNotification.addCategory(category);
                }
            }
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);
            int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, PlayStoreDownloadService.class);
            Log.i(TAG, "startDownloadServiceIfRequired result: " + startResult);
            // When the files are already present no state callback arrives, so the completed state
            // is shown directly and the Let's go button appears.
            if (startResult == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The checked exception is rethrown unchecked, which ends the activity with a crash.
            throw new RuntimeException(e);
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.disconnect(this);
        }
        super.onStop();
    }

    /**
     * Starts the boot activity named by the application object and finishes this one so Back does
     * not return here; both Let's go and Retry come through this method.
     */
    void reboot() {
        startActivity(new Intent(this, GartavioApplication.get(this).bootActivity()));
        finish();
    }
}
