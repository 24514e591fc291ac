/*
 * Runs the image editor screen. It loads the picture named in the launching intent on a worker
 * thread, downscales it, applies its EXIF orientation and hands it to photoEditorView, which
 * PhotoEditor drives for brushes, erasing, filters and adjustments. Picking a tool goes through
 * onToolSelected, which records currentMode and slides that tool's panel up. Each panel's save
 * button in onClick bakes the edit into a new image source, while close and back go through
 * onBackPressed, whose branch is chosen by currentMode. Heavy work runs on single-thread executors
 * and posts results to the main looper, with setLoading blocking touches while it runs.
 */
package com.valsalix.screenrecorder.tools.imageedit.activity;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.ads.AdManager;
import app.attrs.BaseActivity;
import app.recorder.AppUtils;
import app.recorder.MediaStorage;

import editor.BitmapCallback;
import editor.BitmapResultListener;
import editor.Brush;
import editor.PhotoEditor;
import editor.ViewType;

import sticker.DrawableSticker;
import sticker.Sticker;
import sticker.StickerIcon;
import sticker.StickerView;
import sticker.TextSticker;

import com.airbnb.lottie.LottieAnimationView;
import com.valsalix.screenrecorder.App;
import com.valsalix.screenrecorder.R;
import com.valsalix.screenrecorder.tools.imageedit.features.mosaic.MosaicHelper;
import com.valsalix.screenrecorder.tools.imageedit.features.sticker.adapter.RecyclerTabLayout;
import com.valsalix.screenrecorder.tools.imageedit.features.sticker.adapter.StickerTabAdapter;
import com.valsalix.screenrecorder.tools.imageedit.photoeditor.PhotoEditorView;

import stickericons.DeleteIconEvent;
import stickericons.EditIconEvent;
import stickericons.FlipIconEvent;
import stickericons.RotateIconEvent;

import toast.ToastUtils;

import helpers.ExifHelper;
import helpers.StickerRepository;

import imageedit.tools.EditTool;
import imageedit.tools.EditingToolsAdapter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import events.Analytics;

import org.wysaid.nativePort.CGENativeLibrary;

import colorpicker.ColorPickerHelper;

import texteditor.TextEditor;
import texteditor.TextInfo;

import adjust.AdjustAdapter;
import adjust.OnAdjustSelectedListener;

import crop.CropTool;

import brush.BrushColorAdapter;
import brush.ColorSelectListener;
import brush.FilterSelectListener;
import brush.MagicBrushAdapter;

import preview.PreviewHelper;

import layers.ImageLayerHelper;

import stickergrid.StickerGridAdapter;

import effects.EffectHelper;
import effects.EffectResultListener;
import effects.FilterThumbnailAdapter;

/**
 * The activity is itself the callback for each helper, adapter and dialog it opens, so results
 * from crop, preview, mosaic, sticker, effect and brush pickers all come back as calls on this
 * instance.
 */
public class EditImageActivity extends BaseActivity implements
		View.OnClickListener,
		ImageLayerHelper.LayerListener,
		OnAdjustSelectedListener
		, CropTool.OnCropListener,
		ColorSelectListener,
		FilterSelectListener,
		PreviewHelper.OnPreviewListener,
		MosaicHelper.OnMosaicSelectedListener,
		StickerGridAdapter.OnStickerSelectedListener,
		EffectResultListener,
		BitmapResultListener,
		EditingToolsAdapter.OnToolSelectedListener {
    
    /**
     * Set in onCreate and cleared in onDestroy only while it still refers to the activity being
     * destroyed.
     */
    private static EditImageActivity instance;
    /**
     * Set to this in onCreate and used as the dialog context in confirmExit.
     */
    private Context activityContext;

    /**
     * Horizontal list of editing tools: slid down when a tool panel opens and slid up again when
     * that panel is saved or closed.
     */
    public RecyclerView toolsRecycler;
    public RecyclerView filterRecycler;
    public RecyclerView overlayRecycler;
    private RecyclerView adjustRecycler;
    private RecyclerView brushColorRecycler;

	private RecyclerView magicBrushRecycler;
	public PhotoEditorView photoEditorView;
    public TextEditor textEditDialog;
    public TextEditor.OnTextEditListener stickerEditListener;

    private ConstraintLayout rootLayout;
    public ConstraintLayout filterLayout;
    public ConstraintLayout overlayLayout;
    private ConstraintLayout adjustLayout;
    private ConstraintLayout stickerLayout;
    private ConstraintLayout brushLayout;
    private ConstraintLayout saveControl;
    private ConstraintLayout textControlLayout;

    private LottieAnimationView animationView;
    private RelativeLayout loadingView;
    public RelativeLayout photoViewWrapper;

	private TextView blurTab;
	private TextView saveButton;
    private TextView magicBrushTab;
	private TextView drawTab;

	public ImageView addStickerButton;
	public SeekBar stickerAlphaSeekBar;
	private SeekBar brushSizeSeekBar;

	private ImageView addTextButton;
	private ImageView undoButton;
	private ImageView redoButton;

	/**
	 * filterThumbnails is refilled on the main thread in showFilterList. overlayThumbnails is
	 * cleared and refilled on the worker thread in showOverlayList before its adapter is built.
	 */
	public List<Bitmap> filterThumbnails = new ArrayList<>();
	public List<Bitmap> overlayThumbnails = new ArrayList<>();

	public LinearLayout stickerListWrapper;
	private ImageView compareAdjustView;
	public ImageView compareOverlayView;
	public ImageView compareFilterView;
    public PhotoEditor photoEditor;
	private ImageView eraseButton;
    private SeekBar eraseSizeSeekBar;
    private SeekBar adjustLevelSeekBar;
	public SeekBar filterIntensitySeekBar;
	public SeekBar overlayIntensitySeekBar;
    public AdjustAdapter adjustAdapter;
    private EditingToolsAdapter toolAdapter;

    /**
     * Tool whose panel or flow is active, or NONE when only the tool list shows. confirmExit sets
     * it to null, and onBackPressed then returns at once.
     */
    public EditTool currentMode = EditTool.NONE;

    /**
     * Registered with the native filter library in onCreate. The library asks it for images by
     * asset path. It returns null when the asset cannot be opened.
     */
    public CGENativeLibrary.LoadImageCallback loadImageCallback;
    {
        loadImageCallback = new CGENativeLibrary.LoadImageCallback() {
            @Override
            public Bitmap loadImage(String path, Object arg) {
                // try-with-resources closes the asset stream once decoding finishes, on success or
                // failure.
                try (InputStream asset = getAssets().open(path)) {
                    return BitmapFactory.decodeStream(asset);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public void loadImageOK(Bitmap bmp, Object arg) {
                // Recycles the bitmap the library returns here, freeing its pixel memory.
                bmp.recycle();
            }
        };
    }

	/**
	 * Binds every view field and wires its listener, so it must run after setContentView and
	 * before anything reads those fields. photoEditorView starts invisible and loadingView
	 * visible. Both stay that way until adjustPhotoViewSize lays out the first image and clears
	 * loading.
	 */
	private void initViews() {
		stickerListWrapper = findViewById(R.id.wrapStickerList);
		photoEditorView = findViewById(R.id.photoEditorView);
		photoEditorView.setVisibility(View.INVISIBLE);
		toolsRecycler =  findViewById(R.id.rvConstraintTools);

		filterRecycler = findViewById(R.id.rvFilterView); 
		overlayRecycler = findViewById(R.id.rvOverlayView);
		adjustRecycler = findViewById(R.id.rvAdjustView);
		rootLayout = findViewById(R.id.rootView);
		filterLayout = findViewById(R.id.filterLayout);
		overlayLayout = findViewById(R.id.overlayLayout);
		adjustLayout = findViewById(R.id.adjustLayout);
		stickerLayout = findViewById(R.id.stickerLayout);
		textControlLayout = findViewById(R.id.textControl);
		ViewPager viewPager = findViewById(R.id.sticker_viewpaper);
		filterIntensitySeekBar = findViewById(R.id.filterIntensity);
		overlayIntensitySeekBar = findViewById(R.id.overlayIntensity);
		stickerAlphaSeekBar = findViewById(R.id.stickerAlpha);
		stickerAlphaSeekBar.setVisibility(View.GONE);
		brushLayout = findViewById(R.id.brushLayout);
		brushColorRecycler = findViewById(R.id.rvColorBush);
		magicBrushRecycler = findViewById(R.id.rvMagicBush);
		photoViewWrapper = findViewById(R.id.wrap_photo_view);
		drawTab = findViewById(R.id.draw);
		magicBrushTab = findViewById(R.id.brush_magic);
		eraseButton = findViewById(R.id.erase);
		undoButton = findViewById(R.id.undo);
		// Undo and redo start hidden. setToolsVisible(true) shows them when the brush tool opens.
		undoButton.setVisibility(View.GONE);
		redoButton = findViewById(R.id.redo);
		redoButton.setVisibility(View.GONE);
		blurTab = findViewById(R.id.brush_blur);
		brushSizeSeekBar = findViewById(R.id.brushSize);
		eraseSizeSeekBar = findViewById(R.id.eraseSize);
		animationView = findViewById(R.id.animation_view);
		loadingView = findViewById(R.id.loadingView);
		loadingView.setVisibility(View.VISIBLE);
		saveButton = findViewById(R.id.save);
		saveControl = findViewById(R.id.saveControl);
		saveButton.setOnClickListener(this::onSaveClicked);
		compareAdjustView = findViewById(R.id.compareAdjust);
		compareAdjustView.setOnTouchListener(compareTouchListener);
		compareAdjustView.setVisibility(View.GONE);

		compareFilterView = findViewById(R.id.compareFilter);
		compareFilterView.setOnTouchListener(compareTouchListener);
		compareFilterView.setVisibility(View.GONE);

		compareOverlayView = findViewById(R.id.compareOverlay);
		compareOverlayView.setOnTouchListener(compareTouchListener);
		compareOverlayView.setVisibility(View.GONE);

		findViewById(R.id.exitEditMode).setOnClickListener(this::onExitEditClicked);
		eraseButton.setOnClickListener(this::onEraseClicked);
		drawTab.setOnClickListener(this::onDrawClicked);
		magicBrushTab.setOnClickListener(this::onBrushMagicClicked);
		blurTab.setOnClickListener(this::onBrushBlurClicked);

		// The eraser size follows the bar on every change. Releasing the thumb switches
		// photoEditor back into eraser mode.
		eraseSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        photoEditor.setEraserSize(progress);
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        photoEditor.setEraserMode();
                    }
                });

		brushSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Brush size is progress plus 10, so progress 0 gives 10. The tool
                        // selectors set progress 20, which gives 30.
                        photoEditor.setBrushSize(progress + 10);
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
		adjustLevelSeekBar = findViewById(R.id.adjustLevel);
        adjustLevelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Scales progress to 0..1 for whichever adjustment the current adapter has
                        // selected. For example, progress 50 on a bar with max 100 applies 0.5.
                        // adjustAdapter is replaced when ADJUST opens, so the handler always comes
                        // from the newest adapter.
                        adjustAdapter.getAdjustHandler().apply(photoEditor,progress / (float) seekBar.getMax(), true);
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });

        stickerAlphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Alpha applies only to the selected sticker. With no sticker selected the
                        // bar change is ignored. invalidate redraws the view so the new alpha
                        // shows at once.
                        Sticker currentSticker = photoEditorView.getCurrentSticker();
                        if (currentSticker != null) {
                            currentSticker.setAlpha(progress);
                            photoEditorView.invalidate();
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

		addStickerButton = findViewById(R.id.addNewSticker);
		addStickerButton.setVisibility(View.GONE);
		addStickerButton.setOnClickListener(this::onAddStickerClicked);

		addTextButton = findViewById(R.id.addNewText);
		addTextButton.setVisibility(View.GONE);
		addTextButton.setOnClickListener(this::onAddTextClicked);


		photoEditorView.setBackgroundColor(Color.BLACK);
		photoEditorView.setStickerEditable(false);
		photoEditorView.setEnableHandling(true);
		// Keeps the alpha bar in step with the selection. It is hidden on deselect and shown with
		// the sticker's own alpha on select or release, so the bar never shows a stale value from
		// another sticker.
		photoEditorView.setOnStickerOperationListener(new StickerView.OnStickerOperationListener() {
			@Override
			public void onStickerDeselected(Sticker sticker) {
				stickerAlphaSeekBar.setVisibility(View.GONE);
			}
			@Override
			public void onStickerMoved(Sticker sticker) {
			}

			@Override
			public void onStickerSelected(Sticker sticker) {
				stickerAlphaSeekBar.setVisibility(View.VISIBLE);
				stickerAlphaSeekBar.setProgress(sticker.getAlpha());
			}
			@Override
			public void onStickerScaled(Sticker sticker) {
			}

			@Override
			public void onStickerReleased(Sticker sticker) {
				// A released text sticker is passed back to replaceSticker and the view is
				// redrawn.
				if (sticker instanceof TextSticker) {
					photoEditorView.replaceSticker(sticker);
					photoEditorView.invalidate();
				}
				stickerAlphaSeekBar.setVisibility(View.VISIBLE);
				stickerAlphaSeekBar.setProgress(sticker.getAlpha());
			}
			@Override
			public void onStickerRotated(Sticker sticker) {
			}
			@Override
			public void onStickerFlipped(Sticker sticker) {

			}
			@Override
			public void onStickerDoubleTapped(Sticker sticker) {
				// Double-tapping a text sticker opens a text editor seeded with its text. Done
				// removes the last handled sticker from the list and adds a new TextSticker built
				// from the edited info. Cancel calls cancelStickerEdit.
				if (sticker instanceof TextSticker) {
					// The sticker is made non-editable and the handled sticker is cleared while
					// the editor is open.
					sticker.setEditable(false);
					photoEditorView.setHandlingSticker(null);
					textEditDialog = TextEditor.createWithText(EditImageActivity.this, ((TextSticker) sticker).getText());
					stickerEditListener = new TextEditor.OnTextEditListener() {
						@Override
						public void onCancel() {
							photoEditorView.cancelStickerEdit();
						}
						@Override
						public void onDone(TextInfo textInfo) {
							photoEditorView.getStickers().remove(photoEditorView.getLastHandlingSticker());
							photoEditorView.addSticker(new TextSticker(EditImageActivity.this, textInfo));
						}
					};
					textEditDialog.setOnTextEditListener(stickerEditListener);

				}

			}
		});

		filterIntensitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Progress is divided by 100, so the bar's 0..100 range maps to intensity
                        // 0.0..1.0. For example, 70 gives 0.7.
                        photoEditorView.setFilterIntensity(progress / 100F);
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
		overlayIntensitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Calls the same setFilterIntensity as the filter bar, so the overlay bar
                        // and the filter bar drive one shared intensity value.
                        photoEditorView.setFilterIntensity(progress / 100F);
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

		// Sticker pager with 13 pages. getCount must match the switch cases 0 to 12; a page beyond
		// them would get a grid with no adapter.
		viewPager.setAdapter(new PagerAdapter() {

                    @Override
                    public void destroyItem(View container, int position, Object object) {
                        ((ViewPager) container).removeView((View) object);
                    }
                    @Override
                    public int getCount() {
                        return 13;
                    }

                    @Override
                    public Object instantiateItem(ViewGroup container, int position) {
                        // The page is inflated without a parent and is attached by the addView
                        // below, which is the only place it joins the container.
                        View page = LayoutInflater.from(getBaseContext()).inflate(R.layout.sticker_list_items, null, false);
                        RecyclerView rv = page.findViewById(R.id.rv);
                        rv.setHasFixedSize(false);
                        rv.setLayoutManager(new GridLayoutManager(getApplicationContext(), 4));
						// Each position gets its own sticker set from StickerRepository. The
						// position is passed to the adapter, and the activity receives the picked
						// sticker through onStickerAdded.
						switch (position) {
							case 0:
								rv.setAdapter(new StickerGridAdapter(getApplicationContext(), StickerRepository.getStickerSet0(), position, EditImageActivity.this));
								break;
							case 1:
								rv.setAdapter(new StickerGridAdapter(getApplicationContext(), StickerRepository.getStickerSet1(), position, EditImageActivity.this));
								break;
							case 2:
								rv.setAdapter(new StickerGridAdapter(getApplicationContext(), StickerRepository.getStickerSet2(), position, EditImageActivity.this));
								break;
							case 3:
								rv.setAdapter(new StickerGridAdapter(getApplicationContext(), StickerRepository.getStickerSet3(), position, EditImageActivity.this));
								break;
							case 4:
								rv.setAdapter(new StickerGridAdapter(getApplicationContext(), StickerRepository.getStickerSet4(), position, EditImageActivity.this));
								break;
							case 5:
								rv.setAdapter(new StickerGridAdapter(getApplicationContext(), StickerRepository.getStickerSet5(), position, EditImageActivity.this));
								break;
							case 6:
								rv.setAdapter(new StickerGridAdapter(getApplicationContext(), StickerRepository.getStickerSet6(), position, EditImageActivity.this));
								break;
							case 7:
								rv.setAdapter(new StickerGridAdapter(getApplicationContext(), StickerRepository.getStickerSet7(), position, EditImageActivity.this));
								break;
							case 8:
								rv.setAdapter(new StickerGridAdapter(getApplicationContext(), StickerRepository.getStickerSet8(), position, EditImageActivity.this));
								break;
							case 9:
								rv.setAdapter(new StickerGridAdapter(getApplicationContext(), StickerRepository.getStickerSet9(), position, EditImageActivity.this));
								break;
							case 10:
								rv.setAdapter(new StickerGridAdapter(getApplicationContext(), StickerRepository.getStickerSet10(), position, EditImageActivity.this));
								break;
							case 11:
								rv.setAdapter(new StickerGridAdapter(getApplicationContext(), StickerRepository.getStickerSet11(), position, EditImageActivity.this));
								break;
							case 12:
								rv.setAdapter(new StickerGridAdapter(getApplicationContext(), StickerRepository.getStickerSet12(), position, EditImageActivity.this));
								break;
						}
                        container.addView(page);
                        return page;
                    }

                    @Override
                    public boolean isViewFromObject(View view, Object object) {
                        // The inflated page is itself the key returned by instantiateItem, so
                        // identity comparison matches a view to its page.
                        return view.equals(object);
                    }
                });

		// Ties the tab strip to the pager. Its adapter is built from the same ViewPager, so tabs
		// and pages stay in step.
		RecyclerTabLayout stickerTabLayout = findViewById(R.id.recycler_tab_layout);
		stickerTabLayout.setUpWithAdapter(new StickerTabAdapter(viewPager,getApplicationContext()));
		stickerTabLayout.setPositionThreshold(0.5F);
		stickerTabLayout.setBackgroundColor(getResources().getColor(R.color.colorDarkPrimary2));
	}

    private void onSaveClicked(View v) {
        saveImage();
    }

    private void onExitEditClicked(View v) {
        onBackPressed();
    }

    private void onEraseClicked(View v) {
        selectEraseTool();
    }

    private void onDrawClicked(View v) {
        selectBrushTool();
    }

    private void onBrushMagicClicked(View v) {
        selectMagicBrushTool();
    }

    private void onBrushBlurClicked(View v) {
        selectBlurTool();
    }

    /**
     * Hides the add button and slides the sticker picker back into view for another pick.
     */
    private void onAddStickerClicked(View v) {
        addStickerButton.setVisibility(View.GONE);
        slideUp(stickerListWrapper);
    }

    private void onAddTextClicked(View v) {
        // Clears the handled sticker, then reinstalls the handles and creates a fresh text editor
        // through setupStickerControls.
        photoEditorView.setHandlingSticker(null);
        setupStickerControls();
    }

    // Hides the GL preview while the compare button is held down.
    View.OnTouchListener compareTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			// ACTION_DOWN returns true so the view keeps receiving the gesture and the matching UP
			// arrives to restore alpha 1. Any other action returns true and leaves the alpha as it
			// is.
			int action = motionEvent.getAction();
			switch (action) {
				case MotionEvent.ACTION_DOWN:
					photoEditorView.getGLSurfaceView().setAlpha(0F);
					return true;
				case MotionEvent.ACTION_UP:
					photoEditorView.getGLSurfaceView().setAlpha(1F);
					return false;
				default:
					return true;
			}
		}
	};

    /**
     * Runs on the save executor. MediaStorage writes the current bitmap and returns a path string,
     * which is wrapped in a File. After a one-second delay the main handler opens the result
     * screen.
     */
    private void saveImageDelayed(Handler handler) {
		File path = new File(MediaStorage.saveBitmap(this, photoEditorView.getCurrentBitmap()));
		handler.postDelayed(() -> openResultScreen(path), 1000);
	}

	/**
	 * Logs the save, clears the loading overlay set by saveImage, and starts the result activity
	 * with the saved path under the "path" extra. This activity is not finished, so it stays on
	 * the back stack.
	 */
	private void openResultScreen(File path) {
		Analytics.logSaveEvent();
		setLoading(false);
		animationView.pauseAnimation();
		Intent resultIntent = new Intent(EditImageActivity.this, ImageProcessResultActivity.class);
		resultIntent.putExtra("path", path.getPath());
		startActivity(resultIntent);
	}

	/**
	 * Fits the view to the render viewport's aspect ratio inside the wrapper. It tries full screen
	 * width first and falls back to full wrapper height when the image would be too tall. Any
	 * failure is logged, and loading is cleared in every case.
	 */
	private void adjustPhotoViewSize() {
		try {
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int width = size.x;
			int height = photoViewWrapper.getHeight();
			int bitMapWidth = photoEditorView.getGLSurfaceView().getRenderViewport().width;
			int bitMapHeight = photoEditorView.getGLSurfaceView().getRenderViewport().height;
			// Example: screen width 1080 and viewport 1280x960 give 1080*960/1280 = 810. If the
			// wrapper is 1500 tall this fits, so the view takes full width with wrap_content
			// height, centred.
			int newImgHeight = (int) (width * bitMapHeight / (float) bitMapWidth);
			RelativeLayout.LayoutParams lp;
			if(newImgHeight <= height) {
				lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.CENTER_IN_PARENT);
				photoEditorView.setLayoutParams(lp);
				photoEditorView.setVisibility(View.VISIBLE);
			} else {
				// Example: viewport 960x1280 needs 1080*1280/960 = 1440, which exceeds a wrapper
				// height of 1200. The width becomes 1200*960/1280 = 900 and the height matches the
				// parent, centred.
				int newImgWidth = (int) (height * bitMapWidth / (float)bitMapHeight);
				lp = new RelativeLayout.LayoutParams(newImgWidth, ViewGroup.LayoutParams.MATCH_PARENT);
				lp.addRule(RelativeLayout.CENTER_IN_PARENT);
				photoEditorView.setLayoutParams(lp);
				photoEditorView.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached even when sizing throws, so the loading overlay set before a load or effect
		// always clears here.
		setLoading(false);
	}
	/**
	 * Builds filter previews on a worker thread. On the main thread it then swaps them into the
	 * list, builds a new adapter paired with EffectHelper.FILTER_NAMES, opens the filter panel and
	 * clears loading.
	 */
	private void showFilterList() {
		Executor executor = Executors.newSingleThreadExecutor();
		Handler handler = new Handler(Looper.getMainLooper());
		executor.execute(new Runnable() {
            @Override
            public void run() {
                // Thumbnails are made from a 100x100 extract so that generating every filter
                // preview stays cheap. The shown list is refilled on the main thread only.
                List<Bitmap> thumbnails = EffectHelper.createFilterThumbnails(ThumbnailUtils.extractThumbnail(
                        photoEditorView.getCurrentBitmap(), 100, 100));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        filterThumbnails.clear();
                        filterThumbnails.addAll(thumbnails);
                        // A new adapter is built on each open, pairing thumbnails with names by
                        // index. The thumbnail list and FILTER_NAMES must therefore stay in the
                        // same order.
                        filterRecycler.setAdapter(new FilterThumbnailAdapter(filterThumbnails, EditImageActivity.this, getApplicationContext(),
                                Arrays.asList(EffectHelper.FILTER_NAMES)));
                        slideDown(toolsRecycler);
                        slideUp(filterLayout);
                        compareFilterView.setVisibility(View.VISIBLE);
                        // Each opening starts the intensity bar at full, which its listener turns
                        // into intensity 1.0.
                        filterIntensitySeekBar.setProgress(100);
                        setLoading(false);
                    }
                });
            }
        });
	}

	/**
	 * Decodes the file on a worker thread, downscales it, applies its EXIF orientation, then sets
	 * it as the image source on the main thread. Any failure leaves bitmap null.
	 */
	private void loadImageFromPath(final String path) {
        Executor executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Uri uri;
                Bitmap bitmap = null;
                try {
                    uri = Uri.fromFile(new File(path));
                    Bitmap source = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                    float imgW = source.getWidth();
                    float imgH = source.getHeight();
                    // Downscale so that neither side exceeds 1280 px.
                    final float scale = Math.max(imgW / 1280F, imgH / 1280F);
                    if (scale > 1) {
                        source = Bitmap.createScaledBitmap(source, (int)(imgW / scale), (int)(imgH / scale), false);
                    }
                    ExifInterface ei = new ExifInterface(path);
                    int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);
                    bitmap = ExifHelper.applyExifOrientation(source, orientation);
                    // applyExifOrientation may return the same object for normal orientation. The
                    // source is recycled only when a new rotated bitmap replaced it.
                    if (bitmap != source) {
                        source.recycle();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Bitmap finalBitmap = bitmap;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // When loading failed the source is left as it was. refreshViewDelayed
                        // still runs, and its adjustPhotoViewSize clears the loading overlay left
                        // visible by initViews.
                        if(finalBitmap !=null) {
                            photoEditorView.setImageSource(finalBitmap);
                        }
                        refreshViewDelayed();
                    }
                });
            }
        });
	}

    /**
     * Loading is switched on before the save starts and is cleared later by openResultScreen.
     */
    private void saveImage() {
        setLoading(true);
        Executor executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> saveImageDelayed(handler));
    }

    /**
     * Bakes the live filter, overlay or adjustment into a new image source. A worker thread
     * requests the rendered bitmap, polls every 100 ms until the callback stores it, then on the
     * main thread sets it as the source. setFilterEffect("") then removes the live effect, which
     * the baked bitmap already contains.
     */
    private void applyFilterEffect() {
        Executor executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A one-element array lets the anonymous callback write a result the enclosing
                // thread can read.
                final Bitmap[] sourceBitmap = {null};
                photoEditorView.requestBitmap(new BitmapCallback() {
                    @Override
                    public void onBitmapReady(final Bitmap bitmap) {
                        sourceBitmap[0] = bitmap;
                    }
                });
                // Wait for the asynchronous bitmap callback.
                while (sourceBitmap[0] == null) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        photoEditorView.setImageSource(sourceBitmap[0]);
                        photoEditorView.setFilterEffect("");
                        setLoading(false);
                    }
                });
            }
        });
    }

	private void applyStickers() {
        Executor executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The outer loop repeats the request only when getBitmapAsync or the wait throws.
                // The inner loop polls every 100 ms until the callback delivers the flattened
                // bitmap with its stickers.
                final Bitmap[] bitmap = {null};
                // Request the rendered bitmap again until one is delivered.
                while(bitmap[0] == null) {
                    try {
                        photoEditor.getBitmapAsync(new BitmapCallback() {
                            @Override
                            public void onBitmapReady(Bitmap rendered) {
                                bitmap[0] = rendered;
                            }
                        });
                        while (bitmap[0] == null) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // On the main thread the flattened bitmap becomes the source and the sticker list
                // is cleared, so stickers are not drawn twice. GL alpha goes back to 1 after the
                // save handlers hid it, loading clears, and the view is resized.
                handler.post(new Runnable() {
                    public void run() {
                        photoEditorView.setImageSource(bitmap[0]);
                        photoEditorView.getStickers().clear();
                        photoEditorView.getGLSurfaceView().setAlpha(1F);
                        setLoading(false);
                        refreshViewDelayed();
                    }
                });
            }
        });

    }

	/**
	 * Non-cancelable yes/no dialog. Yes sets currentMode to null, so later back presses are
	 * ignored, and then finishes the activity. No only closes the dialog.
	 */
	private void confirmExit() {
		new AlertDialog.Builder(activityContext)
				.setMessage(R.string.do_you_want_to_stop_editing)
				.setCancelable(false)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						currentMode = null;
						EditImageActivity.this.finish();
						dialog.cancel();
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.show();
	}

	/**
	 * Shows or hides the brush panel's tabs together with the erase, undo and redo buttons. GONE
	 * removes them from layout entirely.
	 */
	private void setToolsVisible(boolean visible) {
        int visibility = (visible) ? View.VISIBLE : View.GONE;
		drawTab.setVisibility(visibility);
		magicBrushTab.setVisibility(visibility);
		blurTab.setVisibility(visibility);
		eraseButton.setVisibility(visibility);
		undoButton.setVisibility(visibility);
		redoButton.setVisibility(visibility);
	}

	/**
	 * Makes a blurred copy with createBlur(…, 5) on a worker thread. PreviewHelper then shows the
	 * original and the blurred copy together on the main thread, with loading cleared first.
	 */
	private void applyInstaEffect() {
        Executor executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = EffectHelper.createBlur(photoEditorView.getCurrentBitmap(), 5);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setLoading(false);
                        PreviewHelper.show(EditImageActivity.this, EditImageActivity.this,
                                photoEditorView.getCurrentBitmap(), bitmap);
                    }
                });
            }
        });

	}

    /**
     * Builds a mosaic version and a createBlur(…, 8) version of the current bitmap off the main
     * thread. Both are passed to MosaicHelper in that order: mosaic at index 0, blur at index 1.
     */
    private void applyMosaic() {
        Executor executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<Bitmap> effects = new ArrayList<Bitmap>();
                effects.add(EffectHelper.createMosaic(photoEditorView.getCurrentBitmap()));
                effects.add(EffectHelper.createBlur(photoEditorView.getCurrentBitmap(), 8));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setLoading(false);
                        // Both effects are added before this runs, so the list holds exactly two
                        // bitmaps here.
                        if(effects.size() > 0) {
                            MosaicHelper.show(EditImageActivity.this,
                                    effects.get(0), effects.get(1), EditImageActivity.this);
                        }
                    }
                });
            }
        });
    }

	/**
	 * Hands blur or splash to ImageEffectTask, which posts its result to this main-looper handler.
	 */
	private void applyBlurOrSplash(boolean isSplash) {
		Executor executor = Executors.newSingleThreadExecutor();
		Handler handler = new Handler(Looper.getMainLooper());
		executor.execute(new ImageEffectTask(this, isSplash, handler));
	}

	@Override
	public void onStopViewChange(ViewType viewType) {
		Log.d("EditImageActivity", "onStopViewChangeListener() called with: viewType = [" + viewType + "]");
	}

	@Override
	public void onImageChanged(Bitmap bitmap) {
		photoEditorView.setImageSource(bitmap);
		currentMode = EditTool.NONE;
	}

	@Override
	public void onToolSelected(EditTool tool) {
		currentMode = tool;
		switch (tool) {
			// Crop opens in its own UI with the current bitmap. The tool list and save bar are
			// left as they are.
			case CROP:
				CropTool.open(this, this, photoEditorView.getCurrentBitmap());
				break;
			case STICKER:
				hideSaveBarForEdit();
				photoEditorView.setStickerEditable(false);
				slideDown(toolsRecycler);
				slideUp(stickerLayout);
				break;
			case TEXT:
				hideSaveBarForEdit();
				photoEditorView.setStickerEditable(false);
				setupStickerControls();
				slideDown(toolsRecycler);
				slideUp(textControlLayout);
				addTextButton.setVisibility(View.VISIBLE);
				break;
			case BRUSH:
				selectBrushTool();
				photoEditor.setBrushDrawingMode(true);
				slideDown(toolsRecycler);
				slideUp(brushLayout);
				hideSaveBar();
				setToolsVisible(true);
				// Re-anchors the photo wrapper's bottom to the top of the brush panel so the image
				// sits above it. refreshViewDelayed then resizes the view to the smaller space.
				ConstraintSet constraints = new ConstraintSet();
				constraints.clone(rootLayout);
				constraints.connect(photoViewWrapper.getId(), ConstraintSet.TOP, rootLayout.getId(), ConstraintSet.TOP, 0);
				constraints.connect(photoViewWrapper.getId(), ConstraintSet.LEFT, rootLayout.getId(), ConstraintSet.LEFT, 0);
				constraints.connect(photoViewWrapper.getId(), ConstraintSet.BOTTOM, brushLayout.getId(), ConstraintSet.TOP, 0);
				constraints.connect(photoViewWrapper.getId(), ConstraintSet.RIGHT, rootLayout.getId(), ConstraintSet.RIGHT, 0);
				constraints.applyTo(rootLayout);
				// Brush type 1 is the value selectBrushTool also sets, so the draw tab and the
				// engine agree on open.
				photoEditor.setBrushType(1);
				refreshViewDelayed();
				break;
			case FILTER:
				hideSaveBarForEdit();
				showFilterList();
				break;
			case ADJUST:
				hideSaveBarForEdit();
				compareAdjustView.setVisibility(View.VISIBLE);
				// A new adapter replaces the one built in onCreate. Selecting position 0 and
				// handing its filter to photoEditor starts every adjustment session on the first
				// item.
				adjustAdapter = new AdjustAdapter(getApplicationContext(), this);
				adjustRecycler.setAdapter(adjustAdapter);
				adjustAdapter.selectPosition(0);
				photoEditor.setAdjustFilter(adjustAdapter.getAdjustFilter());
				slideUp(adjustLayout);
				slideDown(toolsRecycler);
				break;
			case COLOR:
				ColorPickerHelper.show(this, photoEditorView.getCurrentBitmap());
				break;
			case OVERLAY:
				hideSaveBarForEdit();
				showOverlayList();
				break;
			case MOSAIC:
				applyMosaic();
				break;
			case BLUR:
				applyBlurOrSplash(false);
				break;
			case INSTA:
				applyInstaEffect();
				break;
			case SPLASH:
				applyBlurOrSplash(true);
				break;
			default:
				break;
		}
		// Any tool choice clears the sticker currently being handled.
		photoEditorView.setHandlingSticker(null);
	}

	@Override
	public void onAdjustSelected(AdjustAdapter.AdjustItem item) {
		Log.d("EditImageActivity", "onAdjustSelected " + item.value + " " + adjustLevelSeekBar.getMax());
		adjustLevelSeekBar.setProgress((int)(item.value * adjustLevelSeekBar.getMax()));
	}

	/**
	 * Like showFilterList, but for overlays. The thumbnails are created against
	 * EffectHelper.OVERLAY_NAMES, and the overlay panel opens at full intensity.
	 */
	public void showOverlayList() {
		Executor executor = Executors.newSingleThreadExecutor();
		Handler handler = new Handler(Looper.getMainLooper());
		executor.execute(new Runnable() {
            @Override
            public void run() {
                overlayThumbnails.clear();
                overlayThumbnails.addAll(EffectHelper.createOverlayThumbnails(ThumbnailUtils.extractThumbnail(
                        photoEditorView.getCurrentBitmap(), 100, 100)));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        overlayRecycler.setAdapter(new FilterThumbnailAdapter(overlayThumbnails, EditImageActivity.this, getApplicationContext(),
                                Arrays.asList(EffectHelper.OVERLAY_NAMES)));
                        slideDown(toolsRecycler);
                        slideUp(overlayLayout);
                        compareOverlayView.setVisibility(View.VISIBLE);
                        overlayIntensitySeekBar.setProgress(100);
                        setLoading(false);
                    }
                });
            }
        });
	}

	/**
	 * Installs delete, flip, edit and rotate handles and creates a fresh text editor. Done adds a
	 * TextSticker built from the entered text. Cancel with no stickers on the canvas calls
	 * onBackPressed, which in TEXT mode closes the text panel.
	 */
	public void setupStickerControls() {
		StickerIcon deleteIcon = new StickerIcon(ContextCompat.getDrawable(this, R.drawable.ic_close_black_18), 0, "REMOVE");
		deleteIcon.setIconEvent(new DeleteIconEvent());
		StickerIcon flipIcon = new StickerIcon(ContextCompat.getDrawable(this, R.drawable.ic_ksw_flip), 1, "FLIP");
		flipIcon.setIconEvent(new FlipIconEvent());
		StickerIcon rotateIcon = new StickerIcon(ContextCompat.getDrawable(this, R.drawable.ic_rotate_white_18dp), 3, "ROTATE");
		rotateIcon.setIconEvent(new RotateIconEvent());
		StickerIcon editIcon = new StickerIcon(ContextCompat.getDrawable(this, R.drawable.ic_menu_edit), 2, "EDIT");
		editIcon.setIconEvent(new EditIconEvent());

		photoEditorView.setIcons(Arrays.asList(deleteIcon, flipIcon,editIcon, rotateIcon));

		// A new editor and listener are made on each call, replacing any left by a double-tap
		// edit.
		textEditDialog = TextEditor.create(this);

		stickerEditListener = new TextEditor.OnTextEditListener() {
			@Override
			public void onCancel() {
				if (photoEditorView.getStickers().isEmpty()) {
					onBackPressed();
				}
			}
			@Override
			public void onDone(TextInfo textInfo) {
				photoEditorView.addSticker(new TextSticker(getApplicationContext(), textInfo));
			}
		};
		textEditDialog.setOnTextEditListener(stickerEditListener);
	}

	/**
	 * Leaves brush mode and bakes the strokes. The wrapper is re-anchored above the tool list, the
	 * brush processor renders the current bitmap into a new source, and only then is commitBrush
	 * called. It ends by clearing loading and resizing the view.
	 */
	public void applyBrush() {
		photoEditor.setBrushDrawingMode(false);
		undoButton.setVisibility(View.GONE);
		redoButton.setVisibility(View.GONE);
		eraseButton.setVisibility(View.GONE);
		slideDown(brushLayout);
		slideUp(toolsRecycler);
		ConstraintSet constraints = new ConstraintSet();
		constraints.clone(rootLayout);
		constraints.connect(photoViewWrapper.getId(), ConstraintSet.TOP, rootLayout.getId(), ConstraintSet.TOP, 0);
		constraints.connect(photoViewWrapper.getId(), ConstraintSet.LEFT, rootLayout.getId(), ConstraintSet.LEFT, 0);
		constraints.connect(photoViewWrapper.getId(), ConstraintSet.BOTTOM, toolsRecycler.getId(), ConstraintSet.TOP, 0);
		constraints.connect(photoViewWrapper.getId(), ConstraintSet.RIGHT, rootLayout.getId(), ConstraintSet.RIGHT, 0);
		constraints.applyTo(rootLayout);
		photoEditorView.setImageSource(photoEditor.getBrushProcessor().process(photoEditorView.getCurrentBitmap()));
		photoEditor.commitBrush();
		setLoading(false);
		refreshViewDelayed();
	}

	/**
	 * Switches the brush panel to the blur tab. It resets colour selection to the first entry,
	 * highlights the blur tab, sets brush type 2 with drawing mode on, and sets the size bar to 20
	 * (brush size 30 through its listener).
	 */
	public void selectBlurTool() {
		brushSizeSeekBar.setVisibility(View.VISIBLE);
		brushColorRecycler.setVisibility(View.VISIBLE);
		// The cast needs the BrushColorAdapter attached in onCreate. Calling this before onCreate
		// sets it would throw.
		BrushColorAdapter colorAdapter = (BrushColorAdapter) brushColorRecycler.getAdapter();
		colorAdapter.setSelectedPosition(0);
		brushColorRecycler.scrollToPosition(0);
		colorAdapter.notifyDataSetChanged();
		eraseSizeSeekBar.setVisibility(View.GONE);
		magicBrushRecycler.setVisibility(View.GONE);
		eraseButton.setImageResource(R.drawable.erase);
		magicBrushTab.setBackgroundResource(0);
		magicBrushTab.setTextColor(getResources().getColor(R.color.unselected_color));
		drawTab.setBackgroundResource(0);
		drawTab.setTextColor(getResources().getColor(R.color.unselected_color));
		blurTab.setBackground(getResources().getDrawable(R.drawable.border_bottom));
		blurTab.setTextColor(getResources().getColor(R.color.white));
		photoEditor.setBrushType(2);
		photoEditor.setBrushDrawingMode(true);
		brushSizeSeekBar.setProgress(20);
	}

	/**
	 * Same as selectBlurTool but highlights the draw tab and sets brush type 1.
	 */
	public void selectBrushTool() {
		brushSizeSeekBar.setVisibility(View.VISIBLE);
		brushColorRecycler.setVisibility(View.VISIBLE);
		brushColorRecycler.scrollToPosition(0);
		BrushColorAdapter colorAdapter = (BrushColorAdapter) brushColorRecycler.getAdapter();
		colorAdapter.setSelectedPosition(0);
		colorAdapter.notifyDataSetChanged();
		eraseSizeSeekBar.setVisibility(View.GONE);
		magicBrushRecycler.setVisibility(View.GONE);
		eraseButton.setImageResource(R.drawable.erase);
		magicBrushTab.setBackgroundResource(0);
		magicBrushTab.setTextColor(getResources().getColor(R.color.unselected_color));
		drawTab.setBackground(getResources().getDrawable(R.drawable.border_bottom));
		drawTab.setTextColor(getResources().getColor(R.color.white));
		blurTab.setBackgroundResource(0);
		blurTab.setTextColor(getResources().getColor(R.color.unselected_color));
		photoEditor.setBrushType(1);
		photoEditor.setBrushDrawingMode(true);
		brushSizeSeekBar.setProgress(20);
	}

	/**
	 * Shows only the eraser size bar, removes all tab highlights, marks the erase icon selected,
	 * and sets progress 20, which reaches setEraserSize through the bar listener.
	 */
	public void selectEraseTool() {
		brushSizeSeekBar.setVisibility(View.GONE);
		brushColorRecycler.setVisibility(View.GONE);
		eraseSizeSeekBar.setVisibility(View.VISIBLE);
		magicBrushRecycler.setVisibility(View.GONE);
		drawTab.setBackgroundResource(0);
		drawTab.setTextColor(getResources().getColor(R.color.unselected_color));
		magicBrushTab.setBackgroundResource(0);
		magicBrushTab.setTextColor(getResources().getColor(R.color.unselected_color));
		blurTab.setBackgroundResource(0);
		blurTab.setTextColor(getResources().getColor(R.color.unselected_color));
		eraseButton.setImageResource(R.drawable.erase_selected);
		photoEditor.setEraserMode();
		eraseSizeSeekBar.setProgress(20);
	}

	/**
	 * FLAG_NOT_TOUCHABLE stops the window from taking any touch while the loader plays. Every
	 * setLoading(true) needs a later setLoading(false), or the screen stays unresponsive.
	 */
	public void setLoading(boolean isLoading) {
		if(isLoading) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
					WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			loadingView.setVisibility(View.VISIBLE);
			animationView.setAnimation(R.raw.loader);
			animationView.playAnimation();
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			loadingView.setVisibility(View.GONE);
			animationView.pauseAnimation();
		}
	}

	@Override
	public void onRemoveViewCount(int numberOfAddedViews) {
		Log.d("EditImageActivity", "onRemoveViewListener() called with: numberOfAddedViews = [" + numberOfAddedViews + "]");
	}

	/**
	 * Opens the magic-brush tab. It sets the first brush from MagicBrushAdapter with brush type 3
	 * and drawing mode on, and resets the adapter's selection to 0 so the highlight matches the
	 * active brush.
	 */
	public void selectMagicBrushTool() {
		brushSizeSeekBar.setVisibility(View.VISIBLE);
		brushColorRecycler.setVisibility(View.GONE);
		eraseSizeSeekBar.setVisibility(View.GONE);
		magicBrushRecycler.setVisibility(View.VISIBLE);
		eraseButton.setImageResource(R.drawable.erase);
		magicBrushTab.setBackground(getResources().getDrawable(R.drawable.border_bottom));
		magicBrushTab.setTextColor(getResources().getColor(R.color.white));

		drawTab.setBackgroundResource(0);
		drawTab.setTextColor(getResources().getColor(R.color.unselected_color));

		blurTab.setBackgroundResource(0);
		blurTab.setTextColor(getResources().getColor(R.color.unselected_color));
		photoEditor.setBrush(MagicBrushAdapter.getBrushes(getApplicationContext()).get(0));
		photoEditor.setBrushType(3);
		photoEditor.setBrushDrawingMode(true);
		MagicBrushAdapter magicAdapter = (MagicBrushAdapter) magicBrushRecycler.getAdapter();
		magicAdapter.setSelectedPosition(0);
		magicBrushRecycler.scrollToPosition(0);
		magicAdapter.notifyDataSetChanged();
	}

	public void showSaveBar() {
		saveControl.setVisibility(View.VISIBLE);
	}

	public void showSaveBarAfterClose() {
		saveControl.setVisibility(View.VISIBLE);
	}

	/**
	 * INVISIBLE rather than GONE, so the save bar keeps its space in the layout while hidden.
	 */
	public void hideSaveBar() {
		saveControl.setVisibility(View.INVISIBLE);
	}

	public void hideSaveBarForEdit() {
		saveControl.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onFilterSelected(String filterName) {
		photoEditor.setFilterEffect(filterName);
		filterIntensitySeekBar.setProgress(100);
		overlayIntensitySeekBar.setProgress(70);
		if(currentMode == EditTool.OVERLAY) {
			photoEditorView.getGLSurfaceView().setFilterIntensity(0.7F);
		}
	}

	/**
	 * Waits 300 ms so the wrapper and render viewport reflect the latest layout before
	 * adjustPhotoViewSize measures them.
	 */
	public void refreshViewDelayed() {
		photoEditorView.postDelayed(() -> adjustPhotoViewSize(), 300);
	}

	@Override
	public void onBitmapApplied(Bitmap bitmap) {
		photoEditorView.setImageSource(bitmap);
		currentMode = EditTool.NONE;
		refreshViewDelayed();
	}

	@Override
	public void onAddView(ViewType viewType, int numberOfAddedViews) {
		Log.d("EditImageActivity", "onAddViewListener() called with: viewType = [" + viewType + "], numberOfAddedViews = [" + numberOfAddedViews + "]");
	}

	@Override
	public void onStartViewChange(ViewType viewType) {
		Log.d("EditImageActivity", "onStartViewChangeListener() called with: viewType = [" + viewType + "]");
	}

	@Override
	public void onStickerSelected(Brush brush) {
		photoEditor.setBrush(brush);
	}

	@Override
	public void onColorSelected(String selectedColorHex) {
		photoEditor.setBrushColor(Color.parseColor(selectedColorHex));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 123) {
			if (resultCode == RESULT_OK) {
				try {
					InputStream inputStream = getContentResolver().openInputStream(data.getData());
					Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
					inputStream.close();
					float imgW = bitmap.getWidth();
					float imgH = bitmap.getHeight();
					// Capped at 1280 px on the longer side. For example, 2560x1440 gives scale 2
					// and becomes 1280x720.
					final float scale = Math.max(imgW / 1280F, imgH / 1280F);
					if (scale > 1) {
						bitmap = Bitmap.createScaledBitmap(bitmap, (int)(imgW / scale), (int)(imgH / scale), false);
					}
					// The decode has read the first stream to its end, so EXIF is read from a new one.
					inputStream = getContentResolver().openInputStream(data.getData());
					ExifInterface exif = new ExifInterface(inputStream);
					inputStream.close();
					int orientation = exif.getAttributeInt(
							ExifInterface.TAG_ORIENTATION,
							ExifInterface.ORIENTATION_NORMAL);
					Bitmap rotated = ExifHelper.applyExifOrientation(bitmap, orientation);
					// The pre-rotation bitmap is recycled only when orientation produced a
					// different object.
					if (rotated != bitmap) {
						bitmap.recycle();
						bitmap = rotated;
					}
					photoEditorView.setImageSource(bitmap);
					refreshViewDelayed();
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show(this,"Error: Can not open image");
				}
			} else {
				finish();
			}
		}
	}

    @Override
    public void onBackPressed() {
		if(currentMode == null) {
			return;
        }
		try {
			switch (currentMode) {
				case BRUSH:
					slideDown(brushLayout);
					slideUp(toolsRecycler);
					showSaveBar();
					undoButton.setVisibility(View.GONE);
					redoButton.setVisibility(View.GONE);
					eraseButton.setVisibility(View.GONE);
					photoEditor.setBrushDrawingMode(false);
					// Re-anchors the wrapper above the tool list, as applyBrush does.
					ConstraintSet constraints = new ConstraintSet();
					constraints.clone(rootLayout);
					constraints.connect(photoViewWrapper.getId(), ConstraintSet.TOP, rootLayout.getId(), ConstraintSet.TOP, 0);
					constraints.connect(photoViewWrapper.getId(), ConstraintSet.LEFT, rootLayout.getId(), ConstraintSet.LEFT, 0);
					constraints.connect(photoViewWrapper.getId(), ConstraintSet.BOTTOM, toolsRecycler.getId(), ConstraintSet.TOP, 0);
					constraints.connect(photoViewWrapper.getId(), ConstraintSet.RIGHT, rootLayout.getId(), ConstraintSet.RIGHT, 0);
					constraints.applyTo(rootLayout);
					// commitBrush runs here without the brush processor step, so no new image
					// source is made on this path.
					photoEditor.commitBrush();
					showSaveBarAfterClose();
					currentMode = EditTool.NONE;
					refreshViewDelayed();
					break;
				case ADJUST:
					// Clearing the live filter discards any unsaved adjustment.
					photoEditor.setFilterEffect("");
					compareAdjustView.setVisibility(View.GONE);
					slideDown(adjustLayout);
					slideUp(toolsRecycler);
					showSaveBarAfterClose();
					currentMode = EditTool.NONE;
					break;
				case FILTER:
					slideDown(filterLayout);
					slideUp(toolsRecycler);
					showSaveBarAfterClose();
					photoEditor.setFilterEffect("");
					compareFilterView.setVisibility(View.GONE);
					filterThumbnails.clear();
					if (filterRecycler.getAdapter() != null) {
						filterRecycler.getAdapter().notifyDataSetChanged();
					}
					currentMode = EditTool.NONE;
					break;
				case MOSAIC:
					confirmExit();
					break;
				case BLUR:
					confirmExit();
					break;
				case CROP:
					confirmExit();
					break;
				case NONE:
					confirmExit();
					break;
				case OVERLAY:
					photoEditor.setFilterEffect("");
					compareOverlayView.setVisibility(View.GONE);
					overlayThumbnails.clear();
					slideUp(toolsRecycler);
					slideDown(overlayLayout);
					showSaveBarAfterClose();
					overlayRecycler.getAdapter().notifyDataSetChanged();
					currentMode = EditTool.NONE;
					break;
				case SPLASH:
					confirmExit();
					break;
				case STICKER:
					// With stickers and the add button showing, back discards every sticker and
					// closes the panel. With stickers and the picker open, back only hides the
					// picker and shows the add button, staying in STICKER mode. With no stickers,
					// it closes the panel and re-enables sticker editing.
					if (photoEditorView.getStickers().size() > 0) {
						if (addStickerButton.getVisibility() == View.VISIBLE) {
							photoEditorView.getStickers().clear();
							addStickerButton.setVisibility(View.GONE);
							photoEditorView.setHandlingSticker(null);
							slideUp(stickerListWrapper);
							slideDown(stickerLayout);
							slideUp(toolsRecycler);
							currentMode = EditTool.NONE;
						} else {
							slideDown(stickerListWrapper);
							addStickerButton.setVisibility(View.VISIBLE);
						}
					} else {
						slideUp(stickerListWrapper);
						slideDown(stickerLayout);
						addStickerButton.setVisibility(View.GONE);
						photoEditorView.setHandlingSticker(null);
						slideUp(toolsRecycler);
						photoEditorView.setStickerEditable(true);
						currentMode = EditTool.NONE;
					}
					showSaveBarAfterClose();
					break;
				case TEXT:
					// Both branches close the text panel, re-enable sticker editing and return to
					// NONE. When stickers exist they are discarded first.
					if (photoEditorView.getStickers().size() > 0) {
						photoEditorView.getStickers().clear();
						photoEditorView.setHandlingSticker(null);
						slideDown(textControlLayout);
						addTextButton.setVisibility(View.GONE);
						photoEditorView.setHandlingSticker(null);
						slideUp(toolsRecycler);
						photoEditorView.setStickerEditable(true);
						showSaveBarAfterClose();
						currentMode = EditTool.NONE;
					} else {
						slideDown(textControlLayout);
						addTextButton.setVisibility(View.GONE);
						photoEditorView.setHandlingSticker(null);
						slideUp(toolsRecycler);
						photoEditorView.setStickerEditable(true);
						showSaveBarAfterClose();
						currentMode = EditTool.NONE;
					}
					break;
				default:
					super.onBackPressed();
					break;
			}
		} catch (Exception e) {}
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.undo:
				photoEditor.undo();
				break;
            case R.id.redo:
				photoEditor.redo();
				break;
            case R.id.imgSaveBrush:
                setLoading(true);
				// Clicks arrive on the main thread, so runOnUiThread runs applyBrush at once.
				// applyBrush's own setLoading(false) clears the overlay set just above.
				runOnUiThread(new Runnable() {
					public void run() {
						applyBrush();
					}
				});
				showSaveBarAfterClose();
                currentMode = EditTool.NONE;
                break;
            case R.id.imgCloseBrush:
				showSaveBarAfterClose();
				onBackPressed();
				break;
			case R.id.imgSaveText:
				photoEditorView.setHandlingSticker(null);
				photoEditorView.setStickerEditable(true);
				addTextButton.setVisibility(View.GONE);
				// Flattening happens only when stickers exist. The GL view is hidden until
				// applyStickers restores alpha 1, and loading stays on until the flattened bitmap
				// is set.
				if (!photoEditorView.getStickers().isEmpty()) {
					photoEditorView.getGLSurfaceView().setAlpha(0F);
					setLoading(true);
					applyStickers();
				}
				slideDown(textControlLayout);
				slideUp(toolsRecycler);
				showSaveBarAfterClose();
				currentMode = EditTool.NONE;
				break;
            case R.id.imgCloseText:
				showSaveBarAfterClose();
				onBackPressed();
				break;
            case R.id.imgSaveSticker:
				photoEditorView.setHandlingSticker(null);
				photoEditorView.setStickerEditable(true);
				stickerAlphaSeekBar.setVisibility(View.GONE);
				addStickerButton.setVisibility(View.GONE);
				if (!photoEditorView.getStickers().isEmpty()) {
					photoEditorView.getGLSurfaceView().setAlpha(0F);
					setLoading(true);
					applyStickers();
				}
				slideUp(stickerListWrapper);
				slideDown(stickerLayout);
				slideUp(toolsRecycler);
				showSaveBarAfterClose();
				currentMode = EditTool.NONE;
                break;
            case R.id.imgCloseSticker:
				showSaveBarAfterClose();
				onBackPressed();
				break;
            case R.id.imgSaveFilter:
				// applyFilterEffect bakes the live filter off the main thread while the panel
				// closes right away.
				applyFilterEffect();
				compareFilterView.setVisibility(View.GONE);
				slideDown(filterLayout);
				slideUp(toolsRecycler);
				showSaveBarAfterClose();
                currentMode = EditTool.NONE;
				break;
            case R.id.imgCloseFilter:
				showSaveBarAfterClose();
				onBackPressed();
				break;
			case R.id.imgSaveOverlay:
				// Overlays are baked through the same render-and-replace path as filters.
				applyFilterEffect();
				slideDown(overlayLayout);
				slideUp(toolsRecycler);
				compareOverlayView.setVisibility(View.GONE);
				showSaveBarAfterClose();
                currentMode = EditTool.NONE;
				break;
			case R.id.imgCloseOverlay:
				showSaveBarAfterClose();
				onBackPressed();
				break;
			case R.id.imgSaveAdjust:
				// Adjustments are baked through the same render-and-replace path as filters.
				applyFilterEffect();
				compareAdjustView.setVisibility(View.GONE);
				slideDown(adjustLayout);
				slideUp(toolsRecycler);
				showSaveBarAfterClose();
                currentMode = EditTool.NONE;
				break;
			case R.id.imgCloseAdjust:
				showSaveBarAfterClose();
				onBackPressed();
				break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_edit_image);
        activityContext = this;

		initViews();

		CGENativeLibrary.setLoadImageCallback(loadImageCallback, null);

		// Below API 26 the window is told not to resize or pan for the soft keyboard.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        // An interstitial ad is preloaded only for non-premium users with a connection.
        if(!App.isPremium && AppUtils.isOnline(this)) {
			AdManager.getInstance().loadInterstitialAd(this, getString(R.string.admob_imageprocessresultactivity_interstitial));
		}

		toolsRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        toolAdapter = new EditingToolsAdapter(this, this);
        toolsRecycler.setAdapter(toolAdapter);

        filterRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        filterRecycler.setHasFixedSize(false);
		overlayRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
		overlayRecycler.setHasFixedSize(false);

        adjustRecycler.setLayoutManager(new GridLayoutManager(this,4));
        adjustRecycler.setHasFixedSize(false);
        // Default adjust adapter so adjustRecycler has one before ADJUST is opened, which replaces
        // it.
        adjustAdapter = new AdjustAdapter(getApplicationContext(), this);
		adjustRecycler.setAdapter(adjustAdapter);

        brushColorRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
		brushColorRecycler.setHasFixedSize(false);
		brushColorRecycler.setAdapter(new BrushColorAdapter(getApplicationContext(), this));

        magicBrushRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        magicBrushRecycler.setHasFixedSize(false);
        magicBrushRecycler.setAdapter(new MagicBrushAdapter(getApplicationContext(), this));

        // PhotoEditor wraps photoEditorView. Every brush, eraser, filter and undo call in this
        // activity goes through this instance.
        photoEditor = new PhotoEditor
				.Builder(this, photoEditorView)
				.setChildrenEnabled(true)
				.build();
        
        photoEditor.setOnPhotoEditorListener(this);
		setToolsVisible(false);
		// Panels start transparent. They are slid down after the first layout pass, when getHeight
		// gives real heights instead of 0, and become opaque after one second, once they are
		// already off screen.
		brushLayout.setAlpha(0F);
		adjustLayout.setAlpha(0F);
		filterLayout.setAlpha(0F);
		stickerLayout.setAlpha(0F);
		textControlLayout.setAlpha(0F);
		overlayLayout.setAlpha(0F);
		findViewById(R.id.activitylayout).post(() -> {
			slideDown(brushLayout);
			slideDown(adjustLayout);
			slideDown(filterLayout);
			slideDown(stickerLayout);
			slideDown(textControlLayout);
			slideDown(overlayLayout);
		});

		new Handler().postDelayed(() -> {
			brushLayout.setAlpha(1F);
			adjustLayout.setAlpha(1F);
			filterLayout.setAlpha(1F);
			stickerLayout.setAlpha(1F);
			textControlLayout.setAlpha(1F);
			overlayLayout.setAlpha(1F);
		}, 1000);

		instance = this;

		// A missing extras bundle finishes the activity instead of editing nothing.
		if(getIntent().getExtras() != null) {
			loadImageFromPath(getIntent().getStringExtra("file_path_data"));
		} else {
			finish();
		}
    }


    @Override
    public void onDestroy() {
        // Clears the static field only if it still points to this instance, so destroying an older
        // instance cannot clear a newer one.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

	@Override
	public void onFilteredBitmap(Bitmap bitmap) {
		photoEditorView.setImageSource(bitmap);
		currentMode = EditTool.NONE;
	}

	public void slideDown(View view){
		// Animates translationY from 0 to the view's height, moving it down by its own height.
		// Before layout the height is 0 and nothing moves.
		ObjectAnimator animation = ObjectAnimator.ofFloat(view, "translationY", 0, view.getHeight());
		animation.start();
	}

	public void slideUp(View view){
		// Animates translationY from the view's height back to 0. The start value is fixed, so a
		// view already in place first jumps down and then slides up.
		ObjectAnimator animation = ObjectAnimator.ofFloat(view, "translationY", view.getHeight(), 0);
		animation.start();
	}

	@Override
	public void onStickerAdded(Bitmap bitmap) {
		StickerIcon deleteIcon = new StickerIcon(ContextCompat.getDrawable(this, R.drawable.ic_close_black_18), 0, "REMOVE");
		deleteIcon.setIconEvent(new DeleteIconEvent());
		StickerIcon flipIcon = new StickerIcon(ContextCompat.getDrawable(this, R.drawable.ic_ksw_flip), 1, "FLIP");
		flipIcon.setIconEvent(new FlipIconEvent());
		StickerIcon rotateIcon = new StickerIcon(ContextCompat.getDrawable(this, R.drawable.ic_rotate_white_18dp), 3, "ROTATE");
		rotateIcon.setIconEvent(new RotateIconEvent());

		photoEditorView.setIcons(Arrays.asList(deleteIcon, flipIcon, rotateIcon));
		photoEditorView.addSticker(new DrawableSticker(new BitmapDrawable(getResources(), bitmap)));
		slideDown(stickerListWrapper);
		addStickerButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void onOverlayBitmap(Bitmap bitmap) {
		photoEditorView.setImageSource(bitmap);
		currentMode = EditTool.NONE;
		refreshViewDelayed();
	}

	@Override
	public void onRemoveView(ViewType viewType, int numberOfAddedViews) {
		Log.d("EditImageActivity", "onRemoveViewListener() called with: viewType = [" + viewType + "], numberOfAddedViews = [" + numberOfAddedViews + "]");
	}
}
