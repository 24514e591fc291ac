/*
 * Inflates a text field, prefilled with the given text, and a radio group of colours into an
 * AlertDialog, shows it at once and returns the editor. The listener is set after the dialog is
 * already showing, but it is read only when a button is pressed. Done trims the text and reports
 * blank text through onCancel. Otherwise Done builds a TextInfo with the chosen colour and passes
 * it to onDone.
 */
package texteditor;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.valsalix.screenrecorder.R;

/**
 * A dialog to type a sticker's text and choose its colour; Done hands back the TextInfo, Cancel
 * (or dismissing) calls onCancel.
 */
public class TextEditor {
    /**
     * These colours are matched by position to the radio buttons in the group, so the buttons'
     * order in the layout must follow this array.
     */
    private static final int[] COLORS = {Color.WHITE, Color.BLACK, Color.RED, Color.YELLOW, Color.BLUE};
    private OnTextEditListener listener;

    public interface OnTextEditListener {
        void onCancel();

        void onDone(TextInfo textInfo);
    }

    public static TextEditor create(Activity activity) {
        return createWithText(activity, "");
    }

    public static TextEditor createWithText(Activity activity, String text) {
        TextEditor editor = new TextEditor();
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_text_editor, null);
        EditText input = view.findViewById(R.id.et_sticker_text);
        RadioGroup colors = view.findViewById(R.id.rg_text_color);
        input.setText(text);
        new AlertDialog.Builder(activity)
                .setView(view)
                .setPositiveButton(R.string.done, (d, which) -> {
                    String typed = input.getText().toString().trim();
                    if (editor.listener == null) return;
                    if (typed.isEmpty()) {
                        editor.listener.onCancel();
                        return;
                    }
                    TextInfo info = new TextInfo(typed);
                    // If no button is checked, the id is -1 and no view is found. indexOfChild
                    // then returns -1, and Math.max turns that into index 0, which is white.
                    int index = colors.indexOfChild(colors.findViewById(colors.getCheckedRadioButtonId()));
                    info.textColor = COLORS[Math.max(0, index)];
                    editor.listener.onDone(info);
                })
                .setNegativeButton(R.string.cancel, (d, which) -> {
                    if (editor.listener != null) editor.listener.onCancel();
                })
                .show();
        return editor;
    }

    public void setOnTextEditListener(OnTextEditListener listener) {
        this.listener = listener;
    }
}
