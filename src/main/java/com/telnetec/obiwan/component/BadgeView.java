package com.telnetec.obiwan.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Layout that is composed of two {@link ImageView}s, one is the main image view with a corner
 * radius and the other is the badge layered over the main image view. Users can set the
 * position of the badge within the view.
 */

public class BadgeView extends RelativeLayout
{

    /* Public class variables
    ------------------------------------------------------------------------------------------- */

    /**
     * The position of the badge within the frame container.
     */

    public enum Position
    {
        /** The badge is positioned in the top left corner. **/
        TOP_LEFT(0),

        /** The badge is positioned in the top right corner. **/
        TOP_RIGHT(1),

        /** The badge is positioned in the bottom right corner. **/
        BOTTOM_RIGHT(2),

        /** The badge is positioned in the bottom left corner. **/
        BOTTOM_LEFT(3);


        /* Private inner enum variables
        ------------------------------------------------------------------------------------*/

        int id;


        /* Constructors
        -----------------------------------------------------------------------------------*/

        /**
         * Private constructor, used to differentiate items in the Enum.
         *
         * @param id               The enum id.
         */

        Position(int id)
        {
            this.id = id;
        }


        /**
         * Get an enum id.
         *
         * @param id               The id of the enum.
         * @return an Enum corresponding to the integer identifier.
         */

        static Position fromId(int id)
        {
            // Linear scan over the four constants; the ids are unique, so at most one can match.
            for (Position enumState : Position.values())
                if (enumState.id == id)
                    return enumState;
            // Any id with no matching constant, including an unset or out-of-range XML value,
            // gives TOP_LEFT rather than null.
            return TOP_LEFT;
        }
    }

    /**
     * A {@link ImageView} implementation that draws a filled, rounded rectangle.
     */

    public static class RoundRectImageView extends AppCompatImageView
    {

        /* Private class variables ------------------------------------------------------------------ */

        /**
         * A path representing the view's bounds.
         */

        private Path path;

        /**
         * The corner radius to be applied.
         */

        private float radius;

        /* Constructors
        -----------------------------------------------------------------------------------------*/

        /**
         * @param context          the context that will contain the default style, if it is derived.
         * @param radius           the corner radius to be applied.
         */

        RoundRectImageView(Context context, float radius)
        {
            super(context);
            this.radius = radius;
            // Center crop fills the whole rounded rectangle, so the clip in onDraw never exposes
            // empty corners.
            setScaleType(ScaleType.CENTER_CROP);
        }


        /**
         * {@inheritDoc}
         */

        @Override
        protected void onDraw(Canvas canvas)
        {
            // The clip is applied before the superclass draws, so the image pixels themselves are
            // cut to the rounded outline.
            canvas.clipPath(path);
            super.onDraw(canvas);
        }


        /**
         * {@inheritDoc}
         */

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh)
        {
            super.onSizeChanged(w, h, oldw, oldh);
            // The path is rebuilt on every size change so the outline tracks the current bounds
            // and the radius last set.
            RectF rect = new RectF(0.0f, 0.0f, w, h);
            path = new Path();
            path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        }
    }


    /* Private Class Properties
    ----------------------------------------------------------------------------------------*/

    /** The width and height of the view in pixels. **/
    private int measuredWidth, measuredHeight;

    /** The size of the badge image and the margin of the main image. **/
    private int badgeSize, imageMargin;

    /** The resource id for the badge image view. **/
    private int badgeResId;

    /** The position within the container, top left unless set. **/
    private Position position = Position.TOP_LEFT;

    /** The resource id for the icon image view. **/
    private int imageResId;

    /** The corner radius of the image. **/
    private float cornerRadius;

    /** The view's badge image. **/
    private ImageView badgeImageView;

    /** The view's main image. **/
    private RoundRectImageView mainIconImageView;


    /* Constructors
    -----------------------------------------------------------------------------------------*/

    /**
     * Constructor.
     *
     * @param context          The context of the caller.
     */

    public BadgeView(Context context)
    {
        super(context);
        initViews();
    }


    /**
     * Constructor inflated from XML.
     *
     * @param context          The context of the caller.
     * @param attrs            The attribute set.
     */

    public BadgeView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Attributes must be read before initViews, because initViews hands cornerRadius to the
        // main image when it is created.
        setAttributes(attrs);
        initViews();
    }


    /**
     * Constructor inflated from XML.
     *
     * @param context          The context of the caller.
     * @param attrs            The attribute set.
     * @param defStyleAttr     The default style for the attribute.
     */

    public BadgeView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setAttributes(attrs);
        initViews();
    }


    /* Protected Instance Methods
    -----------------------------------------------------------------------------------------*/

    /**
     * {@inheritDoc}
     */

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        measuredWidth = w;
        measuredHeight = h;
        // Both sizes come from the width only and are truncated: a 150 px wide view gives a 75 px
        // badge and a 15 px margin.
        badgeSize = (int) (measuredWidth * 0.5f);
        imageMargin = (int) (measuredWidth * 0.1f);
    }


    /* Public Instance Methods
    -----------------------------------------------------------------------------------------*/

    /**
     * Set the image resource.
     *
     * @param imageResId       The image resource id.
     */

    public void setImageSrc (int imageResId)
    {
        // Before initViews has made the main image, initLayoutParams applies the stored id when it
        // runs once from the runnable posted in initViews.
        this.imageResId = imageResId;
        if (mainIconImageView != null)
            mainIconImageView.setImageResource(imageResId);
    }


    /**
     * Set the image bitmap.
     *
     * @param image       The image bitmap.
     */

    public void setImageBitmap (Bitmap image)
    {
        // Applied straight to the main image.
        mainIconImageView.setImageBitmap(image);
    }


    /**
     * Set the badge resource.
     *
     * @param badgeResId       The badge resource id.
     */

    public void setBadgeSrc (int badgeResId)
    {
        this.badgeResId = badgeResId;
        if (badgeImageView != null)
            badgeImageView.setImageResource(badgeResId);
    }


    /**
     * Set the icon corner radius in pixels.
     *
     * @param cornerRadius     The corner radius in pixels.
     */

    public void setCornerRadius (float cornerRadius)
    {
        // Before initViews the main image receives it at construction; after, it takes effect at
        // the main image's next size change.
        this.cornerRadius = cornerRadius;
        if (mainIconImageView != null)
            mainIconImageView.radius = cornerRadius;
    }


    /**
     * Set the position of the badge within the main icon.
     *
     * @param position         The icon position.
     */

    public void setPosition (BadgeView.Position position)
    {
        this.position = position;
    }


    /**
     * Set the visibility of the badge.
     *
     * @param badgeVisibility   The visibility value.
     */

    public void setBadgeVisibility(int badgeVisibility)
    {
        badgeImageView.setVisibility(badgeVisibility);
    }


    /**
     * Get the main icon image view.
     *
     * @return the RoundedRectImageView main icon image view.
     */

    public RoundRectImageView getMainIconImageView()
    {
        return mainIconImageView;
    }


    /* Private Methods
    -----------------------------------------------------------------------------------------*/

    /**
     * Set the attributes of the view from the XML.
     *
     * @param attrs                     The attribute set.
     */

    private void setAttributes (AttributeSet attrs)
    {
        TypedArray typedArray = getContext().getTheme()
                .obtainStyledAttributes(attrs, R.styleable.BadgeView, 0, 0);
        try
        {
            int imageResId = typedArray.getResourceId(R.styleable.BadgeView_badgeViewImageSrc, 0);
            int badgeResId = typedArray.getResourceId(R.styleable.BadgeView_badgeViewBadgeSrc, 0);
            Position position = Position.fromId(typedArray.getInteger(
                    R.styleable.BadgeView_badgeViewPosition, 0));
            // Rounded to whole pixels, then stored in a float field.
            int cornerRadius = typedArray.getDimensionPixelSize(
                    R.styleable.BadgeView_badgeViewCornerRadius, 0);
            setImageSrc(imageResId);
            setBadgeSrc(badgeResId);
            setPosition(position);
            setCornerRadius(cornerRadius);
        }
        finally
        {
            // Recycled in finally so the TypedArray is released even when a read throws.
            typedArray.recycle();
        }
    }


    /**
     * Initialize the views.
     */

    private void initViews()
    {
        mainIconImageView = new RoundRectImageView(getContext(), cornerRadius);
        badgeImageView = new ImageView(getContext());
        // Children are added later via post, not here; their layout params use the sizes that only
        // onSizeChanged records.
        post(this::initLayoutParams);
    }


    /**
     * Initialize the {@link android.view.ViewGroup.LayoutParams} for the views.
     */

    private void initLayoutParams()
    {
        mainIconImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mainIconImageView.setImageResource(imageResId);
        mainIconImageView.setLayoutParams(getImageLayoutParams());
        // The main image is added first so the badge, added after it, draws on top.
        addView(mainIconImageView);

        badgeImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        badgeImageView.setImageResource(badgeResId);
        badgeImageView.setLayoutParams(getBadgeLayoutParams());
        addView(badgeImageView);
    }


    /**
     * Get the {@link android.widget.RelativeLayout.LayoutParams} for the image view.
     *
     * @return {@link android.widget.RelativeLayout.LayoutParams} for the image view.
     */

    private LayoutParams getImageLayoutParams()
    {
        // The margin sits on the two edges that meet the badge's corner, which moves the main
        // image away from the badge so the badge overlaps it. For TOP_LEFT with a 15 px margin,
        // the image is offset 15 px right and 15 px down.
        LayoutParams params = new LayoutParams(measuredWidth, measuredHeight);
        switch (position)
        {
            case TOP_LEFT:
                params.setMargins(imageMargin, imageMargin, 0, 0);
                break;
            case TOP_RIGHT:
                params.setMargins(0, imageMargin, imageMargin, 0);
                break;
            case BOTTOM_RIGHT:
                params.setMargins(0, 0, imageMargin, imageMargin);
                break;
            case BOTTOM_LEFT:
                params.setMargins(imageMargin, 0, 0, imageMargin);
                break;
            // Reached only by a constant not listed above; it reuses the TOP_RIGHT margins.
            default:
                params.setMargins(0, imageMargin, imageMargin, 0);
        }
        return params;
    }


    /**
     * Get the {@link android.widget.RelativeLayout.LayoutParams} for the badge view.
     *
     * @return {@link android.widget.RelativeLayout.LayoutParams} for the badge view.
     */

    private LayoutParams getBadgeLayoutParams()
    {
        // A square badge pinned by parent-alignment rules to the corner chosen by position.
        LayoutParams params = new LayoutParams(badgeSize, badgeSize);
        switch (position)
        {
            case TOP_LEFT:
                params.addRule(ALIGN_PARENT_TOP);
                params.addRule(ALIGN_PARENT_LEFT);
                break;
            case TOP_RIGHT:
                params.addRule(ALIGN_PARENT_TOP);
                params.addRule(ALIGN_PARENT_RIGHT);
                break;
            case BOTTOM_RIGHT:
                params.addRule(ALIGN_PARENT_BOTTOM);
                params.addRule(ALIGN_PARENT_RIGHT);
                break;
            case BOTTOM_LEFT:
                params.addRule(ALIGN_PARENT_BOTTOM);
                params.addRule(ALIGN_PARENT_LEFT);
                break;
            // Reached only by a constant not listed above; it reuses the TOP_RIGHT corner.
            default:
                params.addRule(ALIGN_PARENT_TOP);
                params.addRule(ALIGN_PARENT_RIGHT);
        }
        return params;
    }
}
