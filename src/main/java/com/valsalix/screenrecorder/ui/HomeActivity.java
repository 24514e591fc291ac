/*
 * Hosts the main screen: a drawer, a toolbar and a three-tab pager of video, photo and settings
 * fragments, plus a floating record button whose icon swaps with an elapsed-time view. onCreate
 * subscribes to two event buses, builds the views, checks runtime permissions and opens a billing
 * connection. Once every required permission is granted, it starts the floating control service
 * and creates the media folders. Recording state arrives as bus events in onAppEvent, and the
 * float button posts toggle events back. Billing reconciles stored subscription state on a
 * background thread, and back needs two presses within two seconds before the activity closes.
 */
package com.valsalix.screenrecorder.ui;

import app.media.PhotoListAdapter;
import app.media.VideoListAdapter;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.valsalix.screenrecorder.App;
import com.valsalix.screenrecorder.R;
import com.valsalix.screenrecorder.services.FloatingControlService;
import com.valsalix.screenrecorder.services.RecorderService;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import app.photos.PhotosFragment;
import app.photos.SettingsFragment;
import app.photos.VideosFragment;

import bus.AppEventBus;
import bus.AppEventListener;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import events.AppEventType;
import events.AppEvent;
import events.EventBus;
import events.EventListener;
import events.EventSubscriber;

import app.recorder.AppUtils;
import app.recorder.KeyFlagTable;
import app.recorder.MediaStorage;
import app.recorder.RecorderManager;
import app.recorder.ShareHelper;

import app.prefs.PurchasePrefs;

import app.ads.AdManager;

import utils.CalendarUtils;

import record.RecordStoppedEvent;
import record.RecordTimeEvent;
import record.RecordToggleEvent;

public class HomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, AppEventListener, EventListener {

    /**
     * Pager pages, filled once in initViews in tab order: videos, photos, settings.
     * HomePagerAdapter reads this list directly, so a list index is also a tab position.
     */
    private final ArrayList<Fragment> fragments = new ArrayList<>();
    /**
     * Lets anonymous inner classes, such as the billing listener, reach the activity as a Context.
     */
    private Context getActivityContext() {
        return this;
    }

    /**
     * EventBus subscription made in onCreate and disposed in onDestroy.
     */
    private Disposable subscription;
    private Button allowButton;
    private RelativeLayout permissionLayout;
    private View floatButton;
    private View recordLayout;
    private TextView timeRecordText;
    private ImageView recordImage;
    /**
     * Starts false and is set true by the billing query when any purchase carries one of three
     * subscription product ids; checkExpiredSubscription reads it afterward, so finding no
     * purchases leads to clearing stored premium.
     */
    private boolean purchased = false;
    private AlertDialog.Builder dialogBuilder = null;
    /**
     * Time in ms of the last back press that showed the exit toast; it starts at 0, so the first
     * press always shows the toast.
     */
    private long lastBackPressTime;
    private RelativeLayout adLayout;
    /**
     * Created on the main looper in initViews, used for the delayed drawer actions and nulled in
     * onDestroy.
     */
    private Handler handler;

    /**
     * Chooses which permission counts as the storage grant in onRequestPermissionsResult:
     * READ_MEDIA_IMAGES on API 33 and up, WRITE_EXTERNAL_STORAGE below.
     */
    private String getPrimaryStoragePermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.WRITE_EXTERNAL_STORAGE;
    }

    /**
     * A time event shows the recording view with its elapsed text, a toggle event resets the text
     * to 00:00 and applies its enabled flag, and a stopped event shows the float button again with
     * the idle icon.
     */
    @Override
    public void onAppEvent(Object event) {
        if (event instanceof RecordTimeEvent) {
            setRecordingState(true);
            String time = ((RecordTimeEvent) event).text;
            timeRecordText.setText(time);
        } else if (event instanceof RecordToggleEvent) {
            timeRecordText.setText("00:00");
            setRecordingState(((RecordToggleEvent) event).enabled);
        } else if (event instanceof RecordStoppedEvent) {
            floatButton.setVisibility(View.VISIBLE);
            setRecordingState(false);
        }
    }
    /**
     * Serves the fragments list by position; the behavior flag lets only the visible fragment
     * reach the resumed state.
     */
    private class HomePagerAdapter extends FragmentPagerAdapter {

        public HomePagerAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }
    /**
     * Permission set used below API 33.
     */
    final String[] storagePermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };
    /**
     * Permission set used on API 33 and up, where media-specific read permissions apply in place
     * of external storage.
     */
    final String[] mediaPermissions = {
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
    };

    /**
     * Returns one of the two arrays above by SDK level; checkPermissionsAndStart and
     * onAllowPermissionsClicked both rely on it.
     */
    public String[] getRequiredPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return mediaPermissions;
        else
            return storagePermissions;
    }

    /**
     * Request code for the batch permission request; onRequestPermissionsResult ignores results
     * that carry any other code.
     */
    int permissionRequestCode = 10001;
    /**
     * Reports whether the billing client answers the subscriptions feature query with response
     * code 0 (OK); billingClient must already be built, so this is only called from the connection
     * callback.
     */
    public boolean isSubscribed() {
        return billingClient.isFeatureSupported("subscriptions").getResponseCode() == 0;
    }
    /**
     * Asks for the camera alone, and only when it is not already granted.
     */
    public void requestCameraPermission() {
        int cameraResult = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (cameraResult != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, 1116);
        }
    }
    private BillingClient billingClient;
    private PurchasesUpdatedListener purchaseListener = (billingResult, purchases) -> {
    };

    /**
     * Opens the system overlay-permission screen for this package when drawing over other apps is
     * not allowed; the outcome returns to onActivityResult under the given request code.
     */
    @TargetApi(23)
    public void requestOverlayPermission(int requestCode) {
        if (!Settings.canDrawOverlays(this)) {
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), requestCode);
        }
    }
    public void setFloatButtonVisible(boolean isVisible) {
        if (isVisible) {
            floatButton.setVisibility(View.VISIBLE);
        } else {
            floatButton.setVisibility(View.GONE);
        }
    }
    /**
     * INVISIBLE rather than GONE keeps the hidden view's space reserved while the idle icon and
     * recording layout swap.
     */
    public void setRecordingState(boolean enabled) {
        if(!enabled) {
            recordLayout.setVisibility(View.INVISIBLE);
            recordImage.setVisibility(View.VISIBLE);
        } else {
            recordLayout.setVisibility(View.VISIBLE);
            recordImage.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Called from startRecordingFlow once the permissions are in.
     */
    public void startFloatingControlService() {
        Intent service = new Intent(this, FloatingControlService.class);
        startService(service);
    }
    private void setupFloatButtonListener() {
        floatButton.setOnClickListener(this::onFloatButtonClick);
    }
    /**
     * Everything runs in one try whose catch does nothing, so an exception part-way leaves the
     * fields after that point unset.
     */
    private void initViews() {
        try {
            Toolbar toolbar = this.findViewById(R.id.toolbar);
            try {
                // A menu inflation failure is only logged, and setup continues.
                toolbar.inflateMenu(R.menu.menu_home_screen);
            }catch (Exception e) {
                e.printStackTrace();
            }
            toolbar.setOnMenuItemClickListener(this::onToolbarItemClick);
            // Called from onCreate, so myLooper here is the main looper.
            handler = new Handler(Looper.myLooper());
            adLayout = findViewById(R.id.includeAdLayout);
            DrawerLayout drawer = this.findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            toggle.syncState();
            NavigationView navigationView = this.findViewById(R.id.nav_view);
            navigationView.setItemIconTintList(null);
            navigationView.setNavigationItemSelectedListener(this);
            this.permissionLayout = findViewById(R.id.rlPermission);
            this.floatButton = this.findViewById(R.id.btn_floatbutton);
            this.recordLayout = this.findViewById(R.id.lo_record);
            this.timeRecordText = findViewById(R.id.tv_time_record);
            this.recordImage = findViewById(R.id.im_record);
            // This order fixes the tab positions (0 videos, 1 photos, 2 settings) that the icons
            // below and onTabSelected depend on.
            fragments.add(VideosFragment.newInstance());
            fragments.add(PhotosFragment.newInstance());
            fragments.add(SettingsFragment.newInstance());
            ViewPager viewPager = findViewById(R.id.viewPager);
            viewPager.setAdapter(new HomePagerAdapter(getSupportFragmentManager()));
            // With three pages and a limit of 3, every page stays loaded when the user swipes
            // between tabs.
            viewPager.setOffscreenPageLimit(3);
            TabLayout tablayout = findViewById(R.id.tab_layout);
            tablayout.addOnTabSelectedListener(tabSelectedListener);
            tablayout.setupWithViewPager(viewPager);
            // setupWithViewPager makes one tab per fragment, so tabs 0 to 2 exist; if one were
            // null, requireNonNull would throw into the outer catch.
            TabLayout.Tab tab = tablayout.getTabAt(0);
            Objects.requireNonNull(tab);
            tab.setIcon(R.drawable.ic_video);
            tab = tablayout.getTabAt(1);
            Objects.requireNonNull(tab);
            tab.setIcon(R.drawable.ic_image);
            tab = tablayout.getTabAt(2);
            Objects.requireNonNull(tab);
            tab.setIcon(R.drawable.ic_settings);
        } catch (Exception e) {

        }
    }

    /**
     * Shows the float button on the two media tabs and hides it on settings, and calls
     * finishSelection on a list adapter at each switch.
     */
    private final TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            if (tab.getPosition() == 0) {
                floatButton.setVisibility(View.VISIBLE);
                PhotoListAdapter.finishSelection();
            } else if (tab.getPosition() == 1) {
                floatButton.setVisibility(View.VISIBLE);
                VideoListAdapter.finishSelection();
            } else if (tab.getPosition() == 2) {
                floatButton.setVisibility(View.GONE);
                PhotoListAdapter.finishSelection();
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }
    };
    /**
     * Does nothing while the floating service reports busy. Otherwise it sets the icon from
     * RecorderService.isRecording and posts a toggle asking for the opposite of
     * FloatingControlService.isRecordingActive.
     */
    private void onFloatButtonClick(View view) {
        if (FloatingControlService.isBusy) return;
        this.setRecordingState(RecorderService.isRecording);
        AppEventBus.getInstance().post(new RecordToggleEvent(!FloatingControlService.isRecordingActive));
    }
    /**
     * The purchase item opens RemoveAdsActivity only when online and shows a toast otherwise. The
     * method returns false for every item, so no click is reported as handled.
     */
    private boolean onToolbarItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_purchase) {
            if (AppUtils.isOnline(this)) {
                this.startActivity(new Intent(this, RemoveAdsActivity.class));
            } else {
                Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
            }
        }
        return false;
    }

    /**
     * The action is delayed 250 ms so the drawer can start closing before another screen or app
     * opens. Returns true even on failure, so the item still shows as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        try {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    switch (item.getItemId()) {
                        case R.id.nav_share:
                            ShareHelper.shareApp(HomeActivity.this);
                            break;
                        case R.id.nav_feedback:
                            ShareHelper.sendFeedback(HomeActivity.this);
                            break;
                        case R.id.nav_policy:
                            CalendarUtils.openUrl(HomeActivity.this, getString(R.string.link_policy));
                            break;
                        case R.id.nav_more:
                            CalendarUtils.openUrl(HomeActivity.this, getString(R.string.link_more_app));
                            break;
                        case R.id.nav_about:
                            startActivity(new Intent(HomeActivity.this, AboutActivity.class));
                            break;
                        default:
                            break;
                    }
                }
            }, 250);
            // The drawer is looked up again here because initViews keeps no reference to it.
            DrawerLayout drawer = this.findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
            return true;
        } catch (Exception e) {
            return true;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        subscription = EventBus.getInstance().subscribe(new EventSubscriber(this));
        AppEventBus.getInstance().register(this);
        // The setup steps share one catch: initViews sets the views that the float listener and
        // permission check use, so an exception in any step silently skips the ones after it.
        try {
            // The banner is loaded only for non-premium users who are online.
            if (!App.isPremium && AppUtils.isOnline(this))
                AdManager.getInstance().loadBannerAd(this, getString(R.string.admob_homeactivity_banner));
            initViews();
            setupFloatButtonListener();
            checkPermissionsAndStart();
            initBilling();
        } catch (Exception e) {

        }

        // Looked up again outside the try, so the Allow button still gets its listener when the
        // setup above threw.
        permissionLayout = findViewById(R.id.rlPermission);
        allowButton = findViewById(R.id.btAllow);
        allowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAllowPermissionsClicked();
            }
        });
    }
    /**
     * When any required permission is missing, asks for the missing ones from the set that matches
     * the SDK level. Otherwise it reruns the start check, which hides the permission panel.
     */
    public void onAllowPermissionsClicked() {
        if (! hasPermissions(this, getRequiredPermissions())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                requestMissingPermissions(mediaPermissions);
            else
                requestMissingPermissions(storagePermissions);
        } else
            checkPermissionsAndStart();
    }
    /**
     * Batches only the ungranted permissions into a single request under permissionRequestCode.
     * Nothing is requested below API 23, where permissions are granted at install, or when none
     * are missing.
     */
    private void requestMissingPermissions(String[] permissions) {
        final List<String> missing = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), permissionRequestCode);
        }
    }
    /**
     * Returns false on the first permission that is not granted. A null context, a null array or
     * an empty array all yield true.
     */
    public boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * Proceeds only when every required permission is granted; otherwise the permission panel
     * stays visible.
     */
    private void checkPermissionsAndStart() {
        if (hasPermissions(this, getRequiredPermissions())) {
            permissionLayout.setVisibility(View.GONE);
            startRecordingFlow();
        }
    }
    /**
     * Undoes onCreate's registrations: ends billing when the client is ready, disposes the
     * EventBus subscription and unregisters from AppEventBus.
     */
    @Override
    protected void onDestroy() {
        if(dialogBuilder != null) dialogBuilder = null;
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
        if (subscription != null)
            subscription.dispose();
        AppEventBus.getInstance().unregister(this);
        handler = null;
        super.onDestroy();
    }
    /**
     * Billing is set up only when online. After a successful connection, and if subscriptions are
     * supported, it queries "subs" purchases, marks purchased on a matching product id, then
     * enqueues checkExpiredSubscription on the io scheduler.
     */
    private void initBilling() {
        if (AppUtils.isOnline(this)) {
            billingClient = BillingClient.newBuilder(getApplicationContext())
                    .setListener(purchaseListener)
                    .enablePendingPurchases().build();
            if (!billingClient.isReady()) {
                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(final BillingResult billingResult) {
                        // Response code 0 is BillingResponseCode.OK in the billing library.
                        if (billingResult.getResponseCode() == 0) {

                            if (billingClient.isReady()) {
                                if (isSubscribed()) {
                                    billingClient.queryPurchasesAsync("subs", (billingResult1, list) -> {
                                        if (billingResult1.getResponseCode() == 0) {

                                            if (list != null && !list.isEmpty()) {

                                                for (Purchase purchase : list) {

                                                    // One matching purchase is enough; nothing here
                                                    // resets purchased to false.
                                                    if (purchase.getSkus().contains("one_month") || purchase.getSkus().contains("three_months") || purchase.getSkus().contains("one_year")) purchased = true;

                                                }
                                            }
                                            // Runs even for a null or empty list, so a missing
                                            // subscription still reaches the reconciliation step,
                                            // off the main thread.
                                            RecorderManager.enqueue(Observable.create(emitter -> checkExpiredSubscription(emitter))
                                                    .subscribeOn(Schedulers.io())
                                                    .subscribe());
                                        }
                                    });
                                }
                            }
                        }
                    }

                    // Drops the stored premium state when no active subscription was found
                    private void checkExpiredSubscription(ObservableEmitter emitter) {
                        // When purchased is false, a record that was active is set inactive and
                        // marked expired; a record that was not active is only set inactive. Both
                        // cases clear the stored time and recompute App.isPremium, and nothing
                        // changes when purchased is true.
                        if (!emitter.isDisposed()) {
                            if (PurchasePrefs.getInstance(getActivityContext()).isActive() && !purchased) {
                                PurchasePrefs.getInstance(getActivityContext()).setActive(false);
                                PurchasePrefs.getInstance(getActivityContext()).setExpired(true);
                                PurchasePrefs.getInstance(getActivityContext()).setTime("");
                                App.isPremium = App.refreshPremium();
                            } else if (!purchased) {
                                PurchasePrefs.getInstance(getActivityContext()).setActive(false);
                                PurchasePrefs.getInstance(getActivityContext()).setTime("");
                                App.isPremium = App.refreshPremium();
                            }
                        }
                        // Completes the emitter, so the Observable finishes after this single
                        // pass.
                        if (!emitter.isDisposed()) emitter.onComplete();
                    }

                    @Override
                    public void onBillingServiceDisconnected() {

                    }
                });
            }
        }
    }
    /**
     * Counts grants for the storage permission and the camera only, and needs both (gained == 2)
     * to post PERMISSION_GRANTED and start. For example, on API 33 granting READ_MEDIA_IMAGES but
     * denying CAMERA gives gained 1, which shows the rejection dialog.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String [] permissions, int [] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionRequestCode == requestCode) {
            final KeyFlagTable map = new KeyFlagTable(permissions, grantResults);
            int gained = 0;
            if (map.isAllowed(getPrimaryStoragePermission()))
                gained++;
            if (map.isAllowed(Manifest.permission.CAMERA))
                gained++;

            if (gained != 2) {
                showPermissionRejectedDialog();
                return;
            } else if (gained == 2) {
                EventBus.getInstance().post(new AppEvent(AppEventType.PERMISSION_GRANTED, null));
                checkPermissionsAndStart();
            }
        }
    }
    /**
     * Hides the ad area once a purchase completes; other event types are ignored.
     */
    @Override
    public void onEvent(AppEventType type, Object arg) {
        switch (type) {
            case APP_PURCHASED_COMPLETED:
                adLayout.setVisibility(View.GONE);
                break;
        }
    }
    /**
     * The OK button opens this app's settings page, and Cancel closes the activity.
     */
    private void showPermissionRejectedDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setMessage(this.getString(R.string.permission_rejection_message));
        builder.setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                openAppSettings(dialog, which);
            }
        });
        builder.setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                onPermissionDialogCancel(dialog, which);
            }
        });
        Dialog dialog = builder.create();
        // A newly created dialog is not yet showing, so this check always passes.
        if (!dialog.isShowing()) {
            dialog.show();
        }

    }
    /**
     * Falls back to the general application list when the details screen cannot be opened.
     */
    private void openAppSettings(DialogInterface dialog, int which) {
        try {
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.parse("package:" + this.getActivityContext().getPackageName()));
            this.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            this.startActivity(new Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS"));
        }

    }
    /**
     * Declining here closes the home screen.
     */
    private void onPermissionDialogCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.finish();
    }
    /**
     * Reached only after every required permission is granted; starts the floating controls and
     * makes sure the movies and pictures folders exist.
     */
    private void startRecordingFlow() {
        this.startFloatingControlService();
        MediaStorage.ensureMoviesDir();
        MediaStorage.ensurePicturesDir();
    }

    /**
     * A back press more than 2000 ms after the last toast shows the toast again; one within 2000
     * ms goes to handleBackPress. Example: a press at 10000 shows the toast, a press at 11500
     * (difference 1500) exits, but a press at 12500 (difference 2500) would show the toast again.
     * Back always returns true, so default back handling never runs, and other keys go to the
     * superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long currentTime = new Date().getTime();
            long minBackPressDelay = 2000L;
            if (currentTime - lastBackPressTime > minBackPressDelay) {
                Toast.makeText(getActivityContext(), getString(R.string.press_again_to_exit), Toast.LENGTH_SHORT).show();
                lastBackPressTime = currentTime;
            } else {
                handleBackPress();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
    /**
     * Online with the Show_rate flag unset, this shows the rate dialog instead of finishing;
     * offline or after rating, it finishes at once.
     */
    private void handleBackPress() {
        if (AppUtils.isOnline(getActivityContext())) {
            boolean isRateShown = PreferenceManager.getDefaultSharedPreferences(getActivityContext()).getBoolean("Show_rate", false);
            if (!isRateShown) {
                showRateDialog();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }
    /**
     * The dialog is not cancelable, so the user must pick a button, and both buttons finish the
     * activity.
     */
    private void showRateDialog() {
        new AlertDialog.Builder(getActivityContext())
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_discription)
                .setPositiveButton(R.string.rate_now, (dialog, which) -> onRateNowClicked(dialog, which))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> onRateLaterClicked(dialog, which))
                .setCancelable(false)
                .create()
                .show();
    }
    private void onRateNowClicked(DialogInterface dialog, int which) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivityContext()).edit();
        // commit writes synchronously before the activity finishes, so later exits skip the
        // prompt.
        editor.putBoolean("Show_rate", true);
        editor.commit();
        AppUtils.openRatePage(getActivityContext());
        dialog.dismiss();
        finish();
    }

    private void onRateLaterClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }


}
