/*
 * Shows the images found in the pictures directory as a three-column grid grouped under day
 * headers. A scan starts when the view is created. It also starts when the event bus reports a
 * permission grant or a screenshot that was captured, edited or deleted, but only if the
 * HomeActivity host holds the required permissions. Each scan runs on the io scheduler and fills a
 * fresh sorted list. It hands that list to the main thread, where day headers are inserted and a
 * new adapter is installed. Both the scan and the event subscription are disposed in onDestroy.
 */
package app.photos;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.media.PhotoListAdapter;

import utils.CalendarUtils;

import io.reactivex.rxjava3.schedulers.Schedulers;

import com.valsalix.screenrecorder.R;
import com.valsalix.screenrecorder.ui.HomeActivity;

import app.media.PhotoItem;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import events.AppEventType;
import events.EventBus;
import events.EventListener;
import events.EventSubscriber;

import io.reactivex.rxjava3.core.ObservableEmitter;

import app.recorder.MediaStorage;

import io.reactivex.rxjava3.disposables.Disposable;

import io.reactivex.rxjava3.observers.DisposableObserver;

import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class PhotosFragment extends Fragment implements EventListener {

    /**
     * Each completed scan replaces this list rather than changing it. After headers are inserted,
     * it is the same list the adapter was given.
     */
    private ArrayList<PhotoItem> photos = new ArrayList<PhotoItem>();

    private RelativeLayout progressLayout;
    private TextView messageView;
    private RecyclerView recyclerView;

    private PhotoListAdapter adapter;
    /**
     * The running scan. It is disposed before a new scan starts and in onDestroy.
     */
    private Disposable loadSubscription;
    /**
     * The event bus subscription, renewed on each onCreateView.
     */
    private Disposable eventSubscription;


    /**
     * Counts the days between the two times' midnights, in either order: 23:00 and 07:00 the next
     * morning give 1 and return true.
     */
    private boolean isDifferentDay(Date previousDate, Date currentDate) {
        long days = CalendarUtils.daysBetween(previousDate.getTime(), currentDate.getTime());
        // A count at or below zero, as for two photos taken the same day, means the same day.
        if ((int) days > 0) {
            return true;
        } else {
            return false;
        }
    }

    // Inserts a section header item before each new day in the sorted list
    private ArrayList<PhotoItem> insertDateHeaders(ArrayList<PhotoItem> inputList) {
        // An empty input gives an empty list with no headers. Items dated A, A, B give header A,
        // item, item, header B, item.
        ArrayList<PhotoItem> resultList = new ArrayList<PhotoItem>();
        // A placeholder only: the first iteration sets it before any comparison uses it.
        Date previousDate = new Date();
        for (int i = 0; i < inputList.size(); i++) {
            PhotoItem mediaItem = inputList.get(i);
            if (i == 0) {
                resultList.add(new PhotoItem(true, mediaItem.getDate()));
                resultList.add(mediaItem);
                previousDate = mediaItem.getDate();
            } else {
                // Each item is compared with the date of the last header, not the previous item.
                // So each header carries the date of the first item shown under it.
                boolean isDifferent = isDifferentDay(previousDate, mediaItem.getDate());
                if (isDifferent) {
                    resultList.add(new PhotoItem(true, mediaItem.getDate()));
                    previousDate = mediaItem.getDate();
                }
                resultList.add(mediaItem);
            }
        }
        return resultList;
    }

    private void checkPermissionAndLoad() {
        // Outside a HomeActivity, or without the permissions, nothing is loaded and the views keep
        // their current state.
        if (!(getActivity() instanceof HomeActivity))
            return;
        if (((HomeActivity) getActivity()).hasPermissions(requireActivity(), ((HomeActivity) getActivity()).getRequiredPermissions())) {
            loadPhotos();
        }
    }

    private void loadPhotos() {
        progressLayout.setVisibility(View.VISIBLE);
        // A reload replaces the running scan, and each scan fills a list of its own on the io
        // thread, so the list that the adapter shows is never changed under it.
        if (loadSubscription != null) loadSubscription.dispose();
        final ArrayList<PhotoItem> scanned = new ArrayList<PhotoItem>();
        // Emits a single true and then completes. The value is ignored; only completion matters.
        loadSubscription = Observable.<Boolean>create(emitter -> {
                    scanImages(emitter, scanned);
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<Boolean>() {
                    @Override
                    public void onNext(@NonNull Boolean aBoolean) {
                    }

                    @Override
                    public void onComplete() {
                        // The scanned list is swapped in here on the main thread, so the io thread
                        // never touches the list being shown.
                        photos = scanned;
                        if (photos.isEmpty()) {
                            recyclerView.setVisibility(View.GONE);
                            messageView.setVisibility(View.VISIBLE);
                        } else {
                            // A new layout manager and adapter are built on every reload instead
                            // of updating the old ones.
                            recyclerView.setHasFixedSize(true);
                            final GridLayoutManager layoutManager =
                                    new GridLayoutManager(getActivity(), 3);
                            recyclerView.setLayoutManager(layoutManager);
                            photos = insertDateHeaders(photos);
                            adapter = new PhotoListAdapter(getContext(), photos);
                            recyclerView.setAdapter(adapter);
                            // Section headers span the full row
                            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                @Override
                                public int getSpanSize(int position) {
                                    // A header returns the full span count, so it fills its row
                                    // and never shares it with photos. Each photo takes one of the
                                    // three cells.
                                    return adapter.isSectionAt(position) ? layoutManager.getSpanCount() : 1;
                                }
                            });

                            recyclerView.setVisibility(View.VISIBLE);
                            messageView.setVisibility(View.GONE);
                        }
                        progressLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        // On failure only the spinner is hidden. The previous list and its
                        // visibility stay as they were.
                        progressLayout.setVisibility(View.GONE);
                    }
                });

    }

    private boolean isImageFile(String path) {
        // The type is guessed from the file name alone. A name ending in .png gives image/png and
        // passes; an unknown extension gives null, and the file is skipped.
        String mimeType = URLConnection.guessContentTypeFromName(path);
        return mimeType != null && mimeType.startsWith("image");
    }

    private void scanImages(ObservableEmitter emitter, ArrayList<PhotoItem> photos) {
        // Disposal is checked before the scan and before each emission, so a scan replaced by a
        // newer one stops signalling its observer.
        if (!emitter.isDisposed()) {
            File recordingFolder = new File(MediaStorage.getPicturesDirPath());
            // A missing folder leaves the list empty, and the observer then shows the empty
            // message.
            if (recordingFolder.isDirectory() && recordingFolder.exists()) {
                File[] imageFiles = recordingFolder.listFiles();
                if (imageFiles != null && imageFiles.length > 0) {
                    for (File imageFile : imageFiles) {
                        // A failure on one file is logged and that file skipped, and the scan goes
                        // on with the rest.
                        try {
                            if (!imageFile.isDirectory() && isImageFile(imageFile.getPath())) {
                                photos.add(new PhotoItem(imageFile.getName(), imageFile, new Date(imageFile.lastModified())));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Sorted in reverse of PhotoItem's natural order; header grouping walks the list
                    // in this order.
                    Collections.sort(photos, Collections.reverseOrder());
                }

            }
        }

        if (!emitter.isDisposed()) {
            emitter.onNext(true);
        }

        if (!emitter.isDisposed()) {
            emitter.onComplete();
        }
    }

    public static PhotosFragment newInstance() {
        PhotosFragment fragment = new PhotosFragment();
        return fragment;
    }

    @Override
    public void onEvent(AppEventType type, Object eventData) {
        switch (type) {
            // Each of these four events rescans the whole folder. Every other event is ignored.
            case PERMISSION_GRANTED:
            case IMAGE_EDITED_COMPLETED:
            case SCREENSHOT_CAPTURED:
            case SCREENSHOT_FILE_DELETED:
                checkPermissionAndLoad();
                break;
            default:
                break;

        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_photos,
                container, false);

        // A recreated view replaces the subscription of the view before it.
        if (eventSubscription != null) eventSubscription.dispose();
        // The fragment itself is the listener, so onEvent receives the bus events.
        eventSubscription = EventBus.getInstance().subscribe(new EventSubscriber(this));

        progressLayout = rootView.findViewById(R.id.rlProgress);
        messageView = rootView.findViewById(R.id.message_tv);
        recyclerView = rootView.findViewById(R.id.recycler_view);

        // This runs after the views are looked up because loading shows progressLayout straight
        // away.
        checkPermissionAndLoad();

        return rootView;
    }

    @Override
    public void onDestroy() {
        if(eventSubscription!=null) {
            eventSubscription.dispose();
        }
        // Disposing the scan keeps its result from reaching the observer after the fragment is
        // destroyed.
        if(loadSubscription!=null) loadSubscription.dispose();
        super.onDestroy();
    }
}
