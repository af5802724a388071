/*
 * Full-screen pager for a list of image paths passed in the launching intent. It starts at a
 * chosen index and shows an "n/total" counter in a title bar. onCreate reads the extras, wires the
 * views and installs the adapter, which creates one ScalableImageView per page and may start a
 * download for "mp4" entries. When OPEN_IMAGE_WITH_ANIM is set, a separate overlay image is loaded
 * in onCreate and sized to the origin rectangle in the first pre-draw after onResume. movingAnim
 * then moves and scales the overlay while the pager, title bar and background fade in, and hides
 * the overlay after TOTAL_ANIMATION_TIME ms.
 */
package com.lorvitec.core.activity;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvitec.core.Helper;
import com.lorvitec.core.R;
import com.lorvitec.core.tool.MultiFileDownloader;
import com.lorvitec.core.view.MyViewPager;
import com.lorvitec.core.view.ScalableImageView;
import com.nineoldandroids.view.ViewPropertyAnimator;

public class MultiPhotoViewerActivity extends BaseActivity {
    public static final String IMAGE_FILE_PATH_ARRAY = "IMAGE_FILE_PATH_ARRAY"; //[String array]
    public static final String INITIAL_IMAGE_POSITION = "INITIAL_IMAGE_POSITION"; //[int]

    public static final String OPEN_IMAGE_WITH_ANIM = "OPEN_IMAGE_WITH_ANIM"; //[boolean]
    public static final String ORIGIN_X = "ORIGIN_X"; //[int] pass with OPEN_IMAGE_WITH_ANIM
    public static final String ORIGIN_Y = "ORIGIN_Y"; //[int] pass with OPEN_IMAGE_WITH_ANIM
    public static final String ORIGIN_W = "ORIGIN_W"; //[int] pass with OPEN_IMAGE_WITH_ANIM
    public static final String ORIGIN_H = "ORIGIN_H"; //[int] pass with OPEN_IMAGE_WITH_ANIM

    /**
     * Milliseconds; movingAnim splits it so the move and scale take 180 ms (0.6) and the pager
     * fades in over the following 120 ms (0.4).
     */
    public static final int TOTAL_ANIMATION_TIME = 300;

    /**
     * Path shown by the opening overlay; it stays "" when INITIAL_IMAGE_POSITION is not below the
     * array length.
     */
    private String photoPath = "";
    private String[] photoPathArray;
    private int currentPosition = 0;

    //Views
    private MyViewPager viewPager;
    private Button backButton;
    private TextView titleTextView;
    private View titleBar;
    private ScalableImageView imageView;
    private View background;

    //animation
    boolean withAnim = false;
    /**
     * Origin rectangle in pixels, read from the ORIGIN_* extras; width and height default to 1 so
     * the ratios in movingAnim stay finite when those extras are missing.
     */
    float baseX = 0, baseY = 0, baseW = 1, baseH = 1;
    /**
     * Copied from the overlay view in the pre-draw callback; their ratio picks the scale branch in
     * movingAnim.
     */
    float imageH = 1, imageW = 1;
    Boolean imageLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multi_image_viewer);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        try {
            actionBar.hide();
        } catch (Exception e) { Helper.logE(e); }
        
        //a. fetch data
        Bundle extra = getIntent().getExtras();
        if (extra.containsKey(INITIAL_IMAGE_POSITION)) {
            currentPosition = extra.getInt(INITIAL_IMAGE_POSITION);
        }
        if (extra.containsKey(IMAGE_FILE_PATH_ARRAY)) {
            photoPathArray = extra.getStringArray(IMAGE_FILE_PATH_ARRAY);
        }
        // A missing path array ends the activity before any view is touched, since the adapter and
        // the title bar both index photoPathArray.
        if (photoPathArray == null) { finish(); return; }
        if (currentPosition < photoPathArray.length) {
            photoPath = photoPathArray[currentPosition];
        }
        if (extra.containsKey(OPEN_IMAGE_WITH_ANIM)) {
            withAnim = extra.getBoolean(OPEN_IMAGE_WITH_ANIM);
        }

        //b. connect views
        viewPager = (MyViewPager) this.findViewById(R.id.viewPager);
        titleTextView = (TextView) this.findViewById(R.id.titleTextView);
        backButton = (Button) this.findViewById(R.id.backButton);
        titleBar = findViewById(R.id.multiImageTitleLayout);
        imageView = (ScalableImageView) findViewById(R.id.pendingImageView);
        background = findViewById(R.id.multiBackground);
        
        //c. update view and start animation
        if (withAnim) {
            if (extra.containsKey(ORIGIN_W)) {
                baseW = extra.getInt(ORIGIN_W);
            }
            if (extra.containsKey(ORIGIN_H)) {
                baseH = extra.getInt(ORIGIN_H);
            }
            if (extra.containsKey(ORIGIN_X)) {
                baseX = extra.getInt(ORIGIN_X);
            }
            if (extra.containsKey(ORIGIN_Y)) {
                baseY = extra.getInt(ORIGIN_Y);
            }
            // The overlay starts visible with CENTER_CROP to match a thumbnail-sized origin, while
            // the pager, title bar and background stay fully transparent until movingAnim fades
            // them in.
            imageView.setVisibility(View.VISIBLE);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.loadImage(photoPath);

            viewPager.setAlpha(0.0f);
            titleBar.setAlpha(0.0f);
            background.setAlpha(0.0f);
        }

        //d. delay to display ui
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 50 ms later, after the adapter below has been set, so the jump to the
                // initial page has pages to select; false skips the smooth scroll.
                viewPager.setCurrentItem(currentPosition, false);
                reloadTitleBar();
            }
        }, 50);

        //e. bind events
        viewPager.setAdapter(pagerAdapter);
        // Keeps one page on each side alive; pages further away go through destroyItem, which
        // frees their image memory.
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps currentPosition in step with swipes so the counter shows the page on
                // screen.
                currentPosition = position;
                reloadTitleBar();
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (withAnim) {
            // Removing the window transition leaves the overlay animation as the only motion on
            // entry.
            this.overridePendingTransition(0, 0);
            // The listener removes itself on its first call, so the origin size is applied once
            // and movingAnim starts just before the first frame is drawn.
            final ViewTreeObserver vto = imageView.getViewTreeObserver();
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                public boolean onPreDraw() {
                    imageView.getLayoutParams().height = (int) baseH;
                    imageView.getLayoutParams().width = (int) baseW;
                    imageView.requestLayout();
                    imageView.getViewTreeObserver().removeOnPreDrawListener(this);

                    // Read after the image load started in onCreate; movingAnim divides by these
                    // values.
                    imageH = imageView.imageH;
                    imageW = imageView.imageW;

                    movingAnim();
                    return true;
                }
            });
        }
    }

    /**
     * The counter is 1-based: with five paths and currentPosition 2 it reads "3/5". With one path
     * it is INVISIBLE rather than GONE, so the title bar keeps its layout.
     */
    private void reloadTitleBar() {
        if (photoPathArray.length <= 1) {
            titleTextView.setVisibility(View.INVISIBLE);
        } else {
            titleTextView.setVisibility(View.VISIBLE);
            titleTextView.setText((currentPosition + 1) + "/"
                    + photoPathArray.length);
        }
    }

    private void movingAnim() {
        // The overlay starts offset by the origin minus the position a baseW by baseH box centred
        // on screen would have, then slides back to zero. Example: screen width 1080, baseW 200
        // and baseX 100 give (1080 - 200) / 2 = 440 and matchX = -340, so it starts 340 px to the
        // left and moves right.
        float matchX = (this.baseX - (Helper.SCREEN_WIDTH - baseW) / 2);
        float matchY = (this.baseY - (Helper.SCREEN_HEIGHT - baseH) / 2);
        TranslateAnimation translateAnimation = new TranslateAnimation(matchX, 0, matchY, 0);
        translateAnimation.setDuration(Math.round(TOTAL_ANIMATION_TIME * 0.6f));
        // Fill-after holds the overlay at the end position until the delayed runnable below clears
        // the animation.
        translateAnimation.setFillAfter(true);
        imageView.startAnimation(translateAnimation);

        // ratio1 is the image's width over its height and ratio2 is the inverse; viwRatio is the
        // same measure for the area below a 46 dp bar.
        float ratio1 = imageW / imageH;
        float ratio2 = imageH / imageW;

        int imageToViewWidth = Helper.SCREEN_WIDTH;
        int imageToViewHeight = Helper.SCREEN_HEIGHT - Helper.dpToPixel(46);
        float viwRatio = imageToViewWidth / (float) imageToViewHeight;
        float initScale;
        float baseRatio = baseW / baseH;

        // The branch picks which origin side to scale so the overlay reaches the size of the image
        // fitted inside the viewing area. Example: a 200 by 200 origin (baseRatio 1), a 400 by 300
        // image (ratio1 1.33) and a 1080 by 1800 area (viwRatio 0.6) take the else branch. Since
        // ratio1 is not below viwRatio, initScale = 1080 * 0.75 / 200 = 4.05, and the overlay
        // grows to 810 px, the height of the image fitted to a 1080 px width.
        if (baseRatio > ratio1) {
            if (ratio1 > viwRatio) {
                initScale = imageToViewWidth / baseW;
            } else {
                initScale = imageToViewHeight * ratio1 / baseW;
            }
        } else {
            if (ratio1 < viwRatio) {
                initScale = imageToViewHeight / baseH;
            } else {
                initScale = imageToViewWidth * ratio2 / baseH;
            }
        }

        ViewPropertyAnimator.animate(imageView)
                .setDuration(Math.round(TOTAL_ANIMATION_TIME * 0.6f))
                .scaleX(initScale)
                .scaleY(initScale)
                .start();

        // Sets the counter text before the title bar starts to fade in.
        reloadTitleBar();
        // Timeline from the start of the move: background fades in from 0 to 300 ms, pager from
        // 180 to 300 ms, title bar from 300 to 600 ms, and the overlay fades out from 300 to 400
        // ms.
        ViewPropertyAnimator.animate(viewPager)
                .setDuration(Math.round(TOTAL_ANIMATION_TIME * 0.4f))
                .setStartDelay(Math.round(TOTAL_ANIMATION_TIME * 0.6f))
                .alpha(1f)
                .start();
        ViewPropertyAnimator.animate(titleBar)
                .setDuration(TOTAL_ANIMATION_TIME)
                .setStartDelay(TOTAL_ANIMATION_TIME)
                .alpha(1f)
                .start();
        ViewPropertyAnimator.animate(imageView)
                .setDuration(TOTAL_ANIMATION_TIME / 3)
                .setStartDelay(TOTAL_ANIMATION_TIME)
                .alpha(0f)
                .start();
        ViewPropertyAnimator.animate(background)
                .setDuration(TOTAL_ANIMATION_TIME)
                .alpha(1f)
                .start();
        Helper.mainUIHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // At 300 ms the overlay's translate is cleared and the overlay is taken out of
                // layout, leaving the pager on screen.
                imageView.clearAnimation();
                imageView.setVisibility(View.GONE);
            }
        }, TOTAL_ANIMATION_TIME);
    }

    /**
     * Each page is a new ScalableImageView that holds the pager; the page object returned is the
     * view itself, which isViewFromObject relies on.
     */
    PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ScalableImageView scalableImageView = new ScalableImageView(getActivity());
            scalableImageView.viewPager = viewPager;
            viewPager.addView(scalableImageView);

            String fileName = photoPathArray[position];
            // A name containing "mp4" is fetched into the external media folder through
            // MultiFileDownloader when it is not already there; loadImage is then called with the
            // bare name in every case.
            if (fileName.contains("mp4")) {
                String videoFilePath = Helper.getExternalMediaFolderPath() + fileName;
                if (!Helper.fileExist(videoFilePath)) {
                    MultiFileDownloader.startDownload(fileName, null);
                }
            }

            scalableImageView.loadImage(fileName);

            imageLoaded = false;
            return scalableImageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object childView) {
            ScalableImageView scalableImageView = (ScalableImageView) childView;
            // clearMemory runs before removal because pages are recreated rather than reused, so
            // each removed page must drop its own image.
            scalableImageView.clearMemory();
            container.removeView((View) childView);
        }

        @Override
        public boolean isViewFromObject(View container, Object childView) {
            return container.equals(childView);
        }

        @Override
        public Parcelable saveState() {
            // Returning null means the pager saves no adapter state, so pages are rebuilt from
            // photoPathArray.
            return null;
        }

        @Override
        public int getCount() {
            return photoPathArray.length;
        }
    };
}
