package editor;

/** What kind of thing an editing step added, changed or removed. */
public enum ViewType {
    BRUSH_DRAWING
}
