/*
 * Keeps stickers in a list whose order is the drawing order, tracks the handled sticker, and turns
 * touches into drags, icon actions and listener calls. onInterceptTouchEvent claims a touch only
 * when it lands on an icon or a selectable sticker. In onTouchEvent, ACTION_DOWN picks an icon or
 * a sticker, ACTION_MOVE drags the sticker or forwards to the icon, and ACTION_UP releases it.
 */
package sticker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws stickers over its children. While handling is on, a touch selects the top sticker under
 * the finger, a drag moves it, and the corner icons of the selected sticker delete, flip, rotate
 * and scale, or edit it.
 */
public class StickerView extends RelativeLayout {
    /**
     * Index order is the drawing order: the last entry is drawn on top and is tested first for
     * touches.
     */
    private final List<Sticker> stickers = new ArrayList<>();
    private List<StickerIcon> icons = new ArrayList<>();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestureDetector;
    private Sticker handlingSticker;
    /**
     * The most recent non-null handled sticker; it survives deselection and is the one
     * cancelStickerEdit makes selectable again.
     */
    private Sticker lastHandlingSticker;
    private StickerIcon currentIcon;
    private OnStickerOperationListener listener;
    /**
     * While true, no border or icons are drawn and no icon can be hit; false shows them around the
     * handled sticker.
     */
    private boolean stickerEditable = true;
    private boolean enableHandling = true;
    private float lastX, lastY;

    public interface OnStickerOperationListener {
        void onStickerSelected(Sticker sticker);

        void onStickerDeselected(Sticker sticker);

        void onStickerMoved(Sticker sticker);

        void onStickerScaled(Sticker sticker);

        void onStickerRotated(Sticker sticker);

        void onStickerFlipped(Sticker sticker);

        void onStickerReleased(Sticker sticker);

        void onStickerDoubleTapped(Sticker sticker);
    }

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(3);
        borderPaint.setColor(Color.WHITE);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap reports the sticker handled at that moment; the detector sees every
                // event before the switch in onTouchEvent.
                if (handlingSticker != null && listener != null) listener.onStickerDoubleTapped(handlingSticker);
                return true;
            }
        });
    }

    public void setOnStickerOperationListener(OnStickerOperationListener listener) {
        this.listener = listener;
    }

    public void setIcons(List<StickerIcon> icons) {
        // Copied, so later changes to the caller's list do not affect the icons shown.
        this.icons = new ArrayList<>(icons);
        invalidate();
    }

    public void setStickerEditable(boolean editable) {
        stickerEditable = editable;
        invalidate();
    }

    public void setEnableHandling(boolean enableHandling) {
        this.enableHandling = enableHandling;
    }

    public List<Sticker> getStickers() {
        return stickers;
    }

    public Sticker getCurrentSticker() {
        return handlingSticker;
    }

    public Sticker getLastHandlingSticker() {
        return lastHandlingSticker;
    }

    public void setHandlingSticker(Sticker sticker) {
        if (sticker != null) lastHandlingSticker = sticker;
        handlingSticker = sticker;
        invalidate();
    }

    /** Adds the sticker in the middle of the view, at most half its width, and selects it. */
    public void addSticker(Sticker sticker) {
        // With no size yet, twice the sticker's size is used, which keeps the scale at 1 and
        // places the sticker's top-left corner at half its own width and height.
        float width = getWidth() > 0 ? getWidth() : sticker.getWidth() * 2f;
        float height = getHeight() > 0 ? getHeight() : sticker.getHeight() * 2f;
        // Only the width limits the scale. Example: a 1000x800 view and an 800x400 sticker give
        // min(1, 500/800) = 0.625, so the sticker becomes 500x250 and is translated to (250, 275).
        float scale = Math.min(1f, width / 2f / sticker.getWidth());
        sticker.getMatrix().setScale(scale, scale);
        sticker.getMatrix().postTranslate((width - sticker.getWidth() * scale) / 2f, (height - sticker.getHeight() * scale) / 2f);
        stickers.add(sticker);
        setHandlingSticker(sticker);
        if (listener != null) listener.onStickerSelected(sticker);
    }

    /** Puts a sticker in the place of the one being handled, keeping its position. */
    public void replaceSticker(Sticker sticker) {
        if (handlingSticker == null) return;
        int index = stickers.indexOf(handlingSticker);
        if (index < 0) return;
        if (sticker != handlingSticker) {
            // The new sticker takes the old one's matrix and list slot, so position, scale,
            // rotation and stacking order carry over.
            sticker.getMatrix().set(handlingSticker.getMatrix());
            stickers.set(index, sticker);
        }
        setHandlingSticker(sticker);
    }

    public void removeSticker(Sticker sticker) {
        stickers.remove(sticker);
        // Removing the handled sticker also deselects it, without calling the listener.
        if (handlingSticker == sticker) setHandlingSticker(null);
        invalidate();
    }

    public void flipSticker(Sticker sticker) {
        sticker.setFlipped(!sticker.isFlipped());
        if (listener != null) listener.onStickerFlipped(sticker);
        invalidate();
    }

    /** Ends text editing: the sticker that was being edited becomes selectable again. */
    public void cancelStickerEdit() {
        if (lastHandlingSticker != null) lastHandlingSticker.setEditable(true);
        invalidate();
    }

    /** Turns and scales the handled sticker about its centre so that its corner follows the finger. */
    public void rotateAndScale(MotionEvent event) {
        if (handlingSticker == null) return;
        float[] center = handlingSticker.getMappedCenter();
        // Angles and distances run from the sticker's centre to the previous and the current
        // touch. Example: with the centre at (500, 500), last at (600, 500) and now at (500, 700),
        // the sticker doubles in size and turns 90 degrees.
        float oldAngle = (float) Math.toDegrees(Math.atan2(lastY - center[1], lastX - center[0]));
        float newAngle = (float) Math.toDegrees(Math.atan2(event.getY() - center[1], event.getX() - center[0]));
        float oldDistance = (float) Math.hypot(lastX - center[0], lastY - center[1]);
        float newDistance = (float) Math.hypot(event.getX() - center[0], event.getY() - center[1]);
        // A previous touch on the centre itself would divide by zero, so scaling is skipped then.
        if (oldDistance > 0) {
            float scale = newDistance / oldDistance;
            handlingSticker.getMatrix().postScale(scale, scale, center[0], center[1]);
            if (listener != null) listener.onStickerScaled(handlingSticker);
        }
        handlingSticker.getMatrix().postRotate(newAngle - oldAngle, center[0], center[1]);
        if (listener != null) listener.onStickerRotated(handlingSticker);
        invalidate();
    }

    public void editSticker(Sticker sticker) {
        if (listener != null) listener.onStickerDoubleTapped(sticker);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the stickers cover them.
        super.dispatchDraw(canvas);
        for (Sticker sticker : stickers) {
            sticker.draw(canvas);
        }
        if (handlingSticker != null && !stickerEditable) {
            float[] c = handlingSticker.getMappedCorners();
            canvas.drawLine(c[0], c[1], c[2], c[3], borderPaint);
            canvas.drawLine(c[2], c[3], c[6], c[7], borderPaint);
            canvas.drawLine(c[6], c[7], c[4], c[5], borderPaint);
            canvas.drawLine(c[4], c[5], c[0], c[1], borderPaint);
            // Gravity g reads x from c[2g] and y from c[2g+1], so gravity 3 puts the icon on the
            // right-bottom corner.
            for (StickerIcon icon : icons) {
                int g = icon.getGravity();
                icon.moveTo(c[g * 2], c[g * 2 + 1]);
                icon.draw(canvas);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Touches on neither an icon nor a selectable sticker are left to the children.
        return enableHandling && (findIcon(event.getX(), event.getY()) != null || findSticker(event.getX(), event.getY()) != null);
    }

    private StickerIcon findIcon(float x, float y) {
        // Icons are drawn only in this state, so only then can they be hit.
        if (handlingSticker == null || stickerEditable) return null;
        for (StickerIcon icon : icons) {
            if (icon.isHit(x, y)) return icon;
        }
        return null;
    }

    private Sticker findSticker(float x, float y) {
        // Searches from the top of the drawing order down and skips stickers whose editable flag
        // is off.
        for (int i = stickers.size() - 1; i >= 0; i--) {
            if (stickers.get(i).isEditable() && stickers.get(i).contains(x, y)) return stickers.get(i);
        }
        return null;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enableHandling) return super.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                currentIcon = findIcon(event.getX(), event.getY());
                // An icon with no event counts as a miss, and the touch goes on to sticker
                // selection. This keeps currentIcon non-null only when its event is set, which the
                // move and up branches rely on.
                if (currentIcon != null && currentIcon.getIconEvent() != null) {
                    currentIcon.getIconEvent().onActionDown(this, event);
                } else {
                    currentIcon = null;
                    Sticker touched = findSticker(event.getX(), event.getY());
                    if (touched == null && handlingSticker != null && listener != null) {
                        // Touching empty space deselects; the listener hears of it before
                        // handlingSticker is cleared.
                        listener.onStickerDeselected(handlingSticker);
                    }
                    setHandlingSticker(touched);
                    if (touched != null) {
                        // Moving the touched sticker to the end raises it to the top of the
                        // drawing order.
                        stickers.remove(touched);
                        stickers.add(touched);
                        if (listener != null) listener.onStickerSelected(touched);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (currentIcon != null) {
                    currentIcon.getIconEvent().onActionMove(this, event);
                } else if (handlingSticker != null) {
                    // The sticker moves by the change since the previous event, which lastX and
                    // lastY hold.
                    handlingSticker.getMatrix().postTranslate(event.getX() - lastX, event.getY() - lastY);
                    if (listener != null) listener.onStickerMoved(handlingSticker);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (currentIcon != null) {
                    currentIcon.getIconEvent().onActionUp(this, event);
                } else if (handlingSticker != null && listener != null) {
                    listener.onStickerReleased(handlingSticker);
                }
                currentIcon = null;
                break;
            default:
                break;
        }
        // These are updated after the switch, so during an event they still hold the previous
        // point, as the drag and rotateAndScale deltas need.
        lastX = event.getX();
        lastY = event.getY();
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }
}
