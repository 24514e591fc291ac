/*
 * Offers the compressed video's quality and size and reports the choice to an OnCropListener. The
 * video's width and height are read from its metadata when the view is built; sizesFor turns them
 * into a list of sizes, which the spinner shows as "W x H" labels. When Compress is pressed, the
 * checked radio button and the spinner position pick the quality level and the size that are
 * passed on.
 */
package app.cropview;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.valsalix.screenrecorder.R;

import java.util.ArrayList;
import java.util.List;

import app.cropcallback.OnCropListener;

/**
 * Chooses the quality and the size of the compressed video; the sizes are the video's own and its
 * scaled-down steps, keeping its aspect ratio.
 */
public class CropVideoFragment extends Fragment {
    private static final String ARG_URI = "video_uri";
    /**
     * Candidate short sides, largest first; only those below the video's own short side are
     * offered.
     */
    private static final int[] SHORT_SIDES = {1080, 720, 480, 360};
    private OnCropListener listener;

    public static CropVideoFragment newInstance(Uri videoUri, OnCropListener listener) {
        CropVideoFragment fragment = new CropVideoFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_URI, videoUri);
        fragment.setArguments(args);
        // The listener is not part of the arguments, so a fragment that the system recreates has
        // none, and Compress then does nothing.
        fragment.listener = listener;
        return fragment;
    }

    /** The video's size first, then each smaller standard short side, even-sized for the encoder. */
    static List<int[]> sizesFor(int width, int height) {
        List<int[]> sizes = new ArrayList<>();
        sizes.add(new int[]{width, height});
        int shortSide = Math.min(width, height);
        for (int side : SHORT_SIDES) {
            if (side < shortSide) {
                // Scales the long side by side / shortSide and clears the low bit: for 1920 x
                // 1080, side 480 gives 853 and then 852, which makes 852 x 480. The first entry,
                // the video's own size, is left as it is.
                int longSide = Math.round((float) Math.max(width, height) * side / shortSide) & ~1;
                // Keeps the orientation: a portrait 1080 x 2340 with side 720 gives 720 x 1560.
                sizes.add(width >= height ? new int[]{longSide, side} : new int[]{side, longSide});
            }
        }
        return sizes;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_crop_video, container, false);
        int width = 0, height = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(requireContext(), requireArguments().getParcelable(ARG_URI));
            width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        // If the metadata could not be read, width and height stay 0, the list is empty, and the
        // Compress click returns early.
        List<int[]> sizes = width > 0 && height > 0 ? sizesFor(width, height) : new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (int[] size : sizes) {
            labels.add(size[0] + " x " + size[1]);
        }
        Spinner sizeSpinner = root.findViewById(R.id.sp_size);
        sizeSpinner.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_dropdown_item, labels));
        RadioGroup qualityGroup = root.findViewById(R.id.rg_quality);
        root.findViewById(R.id.btn_compress).setOnClickListener(v -> {
            if (sizes.isEmpty() || listener == null) return;
            int checked = qualityGroup.getCheckedRadioButtonId();
            // Low maps to 2 and medium to 1; anything else, including no button checked, maps to 0
            // (high).
            int quality = checked == R.id.rb_low ? 2 : checked == R.id.rb_medium ? 1 : 0;
            // Math.max turns the spinner's -1 for "nothing selected" into the first size.
            int[] size = sizes.get(Math.max(0, sizeSpinner.getSelectedItemPosition()));
            listener.onCropSelected(quality, size[0], size[1]);
        });
        return root;
    }
}
