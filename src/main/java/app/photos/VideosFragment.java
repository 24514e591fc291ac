/*
 * Lists the video files found in the movies directory, grouped under date header rows, and shows
 * storage usage above them. Creating the view subscribes to the event bus, binds the views, fills
 * the storage bar, and then either starts a scan or, if HomeActivity reports missing permissions,
 * opens the guide screen. The scan runs on an RxJava io thread, reads each file's metadata into a
 * VideoItem and sorts the list. Completion on the main thread inserts header rows and installs a
 * new adapter. Permission, trim, compress, delete and save events trigger a rescan, and onDestroy
 * disposes both the scan and the bus subscription.
 */
package app.photos;

import app.media.VideoListAdapter;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.valsalix.screenrecorder.R;
import com.valsalix.screenrecorder.services.FloatingControlService;
import com.valsalix.screenrecorder.ui.GuideActivity;
import com.valsalix.screenrecorder.ui.HomeActivity;
import com.valsalix.screenrecorder.utility.WrapContentLinearLayoutManager;
import com.moos.library.HorizontalProgressView;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import app.model.VideoItem;

import events.AppEventType;
import events.EventBus;
import events.EventListener;
import events.EventSubscriber;

import app.recorder.MediaStorage;
import app.recorder.StorageStats;
import app.recorder.StorageUtils;
import utils.CalendarUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class VideosFragment extends Fragment implements EventListener {

    private TextView storagePercentageView;
    private HorizontalProgressView storageProgressView;
    private RelativeLayout progressLayout;
    private TextView messageView;
    private RecyclerView recyclerView;

    private VideoListAdapter adapter;
    /**
     * Swapped for a new list on each completed load rather than edited in place.
     */
    private ArrayList<VideoItem> videos = new ArrayList<>();
    
    /**
     * Running scan, disposed before a new scan starts and in onDestroy.
     */
    private Disposable loadDisposable;
    /**
     * Event bus subscription, renewed on each view creation.
     */
    private Disposable eventRegistration;

    public static VideosFragment newInstance() {
        return new VideosFragment();
    }

    /**
     * Only a positive day count from d1 to d2 counts as a new day; zero or a negative count is
     * treated as the same day.
     */
    private boolean isDifferentDay(Date d1, Date d2) {
        int diff = (int) CalendarUtils.daysBetween(d1.getTime(), d2.getTime());
        Log.d("SCREENRECORDER_LOG", "Date diff is: " + diff);
        return diff > 0;
    }

    /**
     * Inserts a header row before the first item and wherever isDifferentDay reports a change. For
     * example, Mon, Mon, Tue gives header(Mon), v1, v2, header(Tue), v3, so five rows. An empty
     * input gives an empty list.
     */
    private ArrayList<VideoItem> addDateSections(ArrayList<VideoItem> inputList) {
        try {
            ArrayList<VideoItem> finalList = new ArrayList<>();
            Date currentDate = new Date();
            Date newDate = new Date();

            Log.d("SCREENRECORDER_LOG", "Original Length: " + inputList.size());

            for (int i = 0; i < inputList.size(); i++) {
                VideoItem inputDateItem = inputList.get(i);

                if (i == 0) {
                    // if this is the first item, add a header and then add the item.
                    finalList.add(new VideoItem(true, inputDateItem.getDate()));
                    finalList.add(inputDateItem);
                    // Holds the date of the latest header, so each later item is compared with
                    // that header rather than with the item just before it.
                    currentDate = inputDateItem.getDate();
                } else {
                    // not the first item, check if it is of the same date
                    newDate = inputDateItem.getDate();
                    if (isDifferentDay(currentDate, newDate)) {
                        // if dates are different, add a header
                        finalList.add(new VideoItem(true, inputDateItem.getDate()));
                        currentDate = inputDateItem.getDate();
                    }
                    finalList.add(inputDateItem);
                }
            }

            Log.d("SCREENRECORDER_LOG", "Length with sections: " + finalList.size());
            return finalList;
        } catch (Exception e) {
            // Any failure yields an empty list, not the rows built so far.
            return new ArrayList<>();
        }
    }

    /**
     * Does nothing unless hosted by HomeActivity, so other hosts get neither a scan nor the guide.
     */
    private void checkPermissionsAndLoad() {
        if (getActivity() instanceof HomeActivity) {
            if (((HomeActivity) getActivity()).hasPermissions(requireActivity(), (((HomeActivity) getActivity()).getRequiredPermissions()))) {
                loadVideos();
            } else {
                // No scan starts here, so the list and the progress layout keep their current
                // state.
                Intent intent = new Intent(getActivity(), GuideActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Hours wrap modulo 24. 3,725,000 ms gives 1 h 2 min 5 s, so "01:02:05"; 65,000 ms gives
     * "01:05".
     */
    private String formatDuration(long millis) {
        long second = (millis / 1000) % 60;
        long minute = (millis / (1000 * 60)) % 60;
        long hour = (millis / (1000 * 60 * 60)) % 24;
        if (hour > 0)
            return String.format(Locale.US, "%02d:%02d:%02d", hour, minute, second);
        return String.format(Locale.US, "%02d:%02d", minute, second);
    }

    private void loadVideos() {
        // Hidden again in both onComplete and onError.
        progressLayout.setVisibility(View.VISIBLE);
        // A reload replaces the running scan, and each scan appends to a list of its own on the io
        // thread, so the list that the adapter shows is never changed under it.
        if (loadDisposable != null) loadDisposable.dispose();
        final ArrayList<VideoItem> scanned = new ArrayList<>();

        // The emitted value is ignored; only completion or error drives the UI.
        loadDisposable = Observable.<Boolean>create(e -> scanVideos(e, scanned))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean res) {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The list and message keep whatever the previous load showed.
                        progressLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onComplete() {
                        // A disposed scan never reaches here, so its partial list is dropped.
                        videos = scanned;
                        if (videos.isEmpty()) {
                            recyclerView.setVisibility(View.GONE);
                            messageView.setVisibility(View.VISIBLE);
                        } else {
                            recyclerView.setHasFixedSize(true);
                            recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getActivity()));
                            // After this, the field holds header rows mixed with videos. The next
                            // load scans into a new list.
                            videos = addDateSections(videos);
                            adapter = new VideoListAdapter(getContext(), videos);
                            recyclerView.setAdapter(adapter);

                            recyclerView.setVisibility(View.VISIBLE);
                            messageView.setVisibility(View.GONE);
                        }
                        progressLayout.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Uses only the file name's extension; an unknown extension gives a null type and so false.
     */
    private boolean isVideoFile(final String path) {
        String mimeType = URLConnection.guessContentTypeFromName(path);
        return mimeType != null && mimeType.startsWith("video");
    }

    /**
     * Fills the caller's list and checks for disposal only before scanning and before each
     * emission. A file that fails is skipped, not fatal.
     */
    private void scanVideos(ObservableEmitter<Boolean> e, ArrayList<VideoItem> videos) {
        if (!e.isDisposed()) {
            String path = MediaStorage.getMoviesDirPath();
            File directory = new File(path);
            if (directory.isDirectory() && directory.exists()) {
                File[] files = directory.listFiles();
                if (files != null) {
                    if (files.length > 0) {
                        for (File file : files) {
                            try {
                                // Skips directories, names whose type is not video, and names
                                // ending in "_.mp4".
                                if (!file.isDirectory() && isVideoFile(file.getPath()) && !file.getName().endsWith("_.mp4")) {
                                    String duration;
                                    int orientation = 0;
                                    String resolution = "";

                                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                    retriever.setDataSource(file.getPath());
                                    // A missing or non-numeric metadata value makes the parse
                                    // throw, and the catch below skips that file.
                                    duration = formatDuration(Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
                                    int width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                                    int height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                                    // The shorter side becomes the resolution: 1920x1080 gives
                                    // "1080" with orientation 1, and 1080x1920 gives "1080" with
                                    // orientation 0. A square frame leaves it empty, so the label
                                    // is just "P".
                                    if (width > height) {
                                        resolution = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                                        orientation = 1;
                                    } else if (width < height)
                                        resolution = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);

                                    retriever.release();

                                    videos.add(new VideoItem(
                                            file.getName(),
                                            file,
                                            new Date(file.lastModified()),
                                            duration,
                                            resolution + "P",
                                            file.length(),
                                            orientation
                                    ));
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        // Sorts by VideoItem's own ordering, reversed, and only when the directory
                        // listed at least one entry.
                        Collections.sort(videos, Collections.reverseOrder());
                    }
                }
            }
        }
        // Always emit completion after scanning is done
        if (!e.isDisposed()) {
            // A missing or empty directory still completes, with an empty list, so the message
            // view is shown.
            e.onNext(true);
        }
        if (!e.isDisposed()) {
            e.onComplete();
        }
    }

    private void updateStorageInfo() {
        // Internal stats are always used; external ones are added only when non-null.
        StorageStats external = StorageUtils.getExternalStorageStats();
        StorageStats internal = StorageUtils.getInternalStorageStats(getContext());

        long available, total;
        if (external != null) {
            available = external.availableBytes + internal.availableBytes;
            total = external.totalBytes + internal.totalBytes;
        } else {
            available = internal.availableBytes;
            total = internal.totalBytes;
        }
        // Truncates toward zero: 20 GB available of 64 GB gives 44/64 = 68.75, shown as 68.
        int percentageUsed = (int) (((double)(total - available) / (double) total) * 100);
        if (percentageUsed < 0)
            percentageUsed = 0;
        String storageText = StorageUtils.formatBytes(available) + " available / " + StorageUtils.formatBytes(total);
        storagePercentageView.setText(storageText);
        storageProgressView.setProgress(percentageUsed);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.fragment_videos, container, false);

        // Subscribe to event bus; a recreated view replaces the subscription of the view before it.
        if (eventRegistration != null) eventRegistration.dispose();
        // EventSubscriber routes bus events to onEvent below.
        eventRegistration = EventBus.getInstance().subscribe(new EventSubscriber(this));


        progressLayout = rootView.findViewById(R.id.rlProgress);
        messageView = rootView.findViewById(R.id.message_tv);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        storagePercentageView = rootView.findViewById(R.id.tvStoragePercentage);
        storageProgressView = rootView.findViewById(R.id.roundProgressBar);

        // These calls come after the lookups because both use the bound views.
        updateStorageInfo();

        checkPermissionsAndLoad();

        return rootView;
    }

    @Override
    public void onDestroy() {
        if (eventRegistration != null) {
            eventRegistration.dispose(); // Dispose EventBus subscription
        }
        if (loadDisposable != null) {
            loadDisposable.dispose(); // Dispose video loading task
        }
        super.onDestroy();
    }

    @Override
    public void onEvent(AppEventType type, Object data) {
        // Other event types are ignored.
        switch (type) {
            case PERMISSION_GRANTED:
            case VIDEO_TRIM_COMPLETED:
            case VIDEO_COMPRESS_COMPLETED:
            case VIDEO_FILE_DELETED:
            case VIDEO_RECORDING_SAVED:
                // Each listed event triggers a full rescan and rebuilds the adapter.
                checkPermissionsAndLoad();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof HomeActivity) {
            if (((HomeActivity) getActivity()).hasPermissions(requireActivity(), (((HomeActivity) getActivity()).getRequiredPermissions()))) {
                // Starts the floating service and shows the float button only when permissions are
                // held and no service instance exists.
                if (FloatingControlService.getInstance() == null) {
                    ((HomeActivity) requireActivity()).startFloatingControlService();
                    ((HomeActivity) requireActivity()).setFloatButtonVisible(true);
                }
            }
        }
    }
}
