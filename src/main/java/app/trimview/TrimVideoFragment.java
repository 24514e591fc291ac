/*
 * Lets the user pick the part of the video to keep with a two-thumb range slider measured in
 * milliseconds. The two labels follow the thumbs as mm:ss. While the user drags a thumb inside
 * EditVideoActivity, the editor's player seeks to that thumb's time. Trim passes both thumb
 * values, truncated to whole milliseconds, to the OnTrimListener.
 */
package app.trimview;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.slider.RangeSlider;
import com.valsalix.screenrecorder.R;
import com.valsalix.screenrecorder.ui.EditVideoActivity;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.trimcallback.OnTrimListener;

/**
 * Chooses the part of the video to keep with a two-thumb slider; moving a thumb shows that frame
 * in the editor's player, and Trim hands the range back in milliseconds.
 */
public class TrimVideoFragment extends Fragment {
    private static final String ARG_URI = "video_uri";
    private static final String ARG_DURATION = "duration";
    private OnTrimListener listener;

    public static TrimVideoFragment newInstance(Uri videoUri, int durationMillis, OnTrimListener listener) {
        TrimVideoFragment fragment = new TrimVideoFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_URI, videoUri);
        args.putInt(ARG_DURATION, durationMillis);
        fragment.setArguments(args);
        // The listener is not stored in the arguments, so a recreated fragment has none and Trim
        // does nothing.
        fragment.listener = listener;
        return fragment;
    }

    static String formatTime(long millis) {
        long seconds = millis / 1000;
        // Minutes do not wrap at an hour: 125000 ms gives "02:05", and 3725000 ms gives "62:05".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_trim_video, container, false);
        // At least 1, so the slider's upper bound is always above its lower bound of 0, even for a
        // zero duration.
        int duration = Math.max(1, requireArguments().getInt(ARG_DURATION));
        RangeSlider slider = root.findViewById(R.id.trim_range);
        TextView startText = root.findViewById(R.id.tv_trim_start);
        TextView endText = root.findViewById(R.id.tv_trim_end);
        slider.setValueFrom(0);
        slider.setValueTo(duration);
        // Both thumbs start at the ends, so an untouched slider keeps the whole video.
        slider.setValues(Arrays.asList(0f, (float) duration));
        startText.setText(formatTime(0));
        endText.setText(formatTime(duration));
        slider.addOnChangeListener((s, value, fromUser) -> {
            List<Float> values = s.getValues();
            startText.setText(formatTime(values.get(0).longValue()));
            endText.setText(formatTime(values.get(1).longValue()));
            // value is the thumb that just moved, so the preview follows whichever end is being
            // dragged; changes made in code do not seek.
            if (fromUser && getActivity() instanceof EditVideoActivity) {
                ((EditVideoActivity) getActivity()).seekTo((long) value);
            }
        });
        root.findViewById(R.id.btn_trim).setOnClickListener(v -> {
            List<Float> values = slider.getValues();
            if (listener != null) {
                listener.onTrimRangeSelected(values.get(0).longValue(), values.get(1).longValue());
            }
        });
        return root;
    }
}
