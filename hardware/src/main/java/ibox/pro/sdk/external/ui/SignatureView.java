/*
 * Captures a finger-drawn signature into an off-screen bitmap, which onDraw then copies to the
 * screen. Touch samples collect in a list. Each time four samples are available from the current
 * index, they become one cubic Bezier segment, drawn as a row of dots. The dot width comes from
 * drawing speed and is clamped per screen class, so fast strokes draw thinner. onMeasure must run
 * before any touch, because addPoint reads the crop corners it creates. onSizeChanged creates the
 * canvas that touch handling draws into.
 */
package ibox.pro.sdk.external.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Class for fast drawing graphic via touch screen
 *
 */
public class SignatureView extends View {

    /**
     * Used for strokes, for the tap dot and, in onDraw, for copying the bitmap to the screen.
     */
    private Paint mPaintPen;
    private final Paint mPaintBorder;
    /**
     * Opaque black in ARGB.
     */
    private int color = 0xFF000000;

    private float currentX;
    private float currentY;
    /**
     * Width at the end of the previous segment. The next segment starts from it so widths join
     * without a jump.
     */
    private float mLastWidth = 2.5f;
    private final float mDash;
    private final float mDynamicalWidth;
    /**
     * Crop corners are set up by onMeasure, with top-left at the view size and bottom-right at
     * 0,0, so the first point pulls both inward.
     */
    private Point mBottomRightCrop;
    private Point mTopLeftCrop;

    /**
     * Index of the first sample of the next segment, in mPoints.
     */
    private int mIndex = 0;

    private Canvas mCanvas;
    /**
     * Samples of the current stroke; cleared on finger up or cancel.
     */
    private ArrayList<Point> mPoints = new ArrayList<Point>();

    private Bitmap mBitmap;

    /**
     * Set false once a segment is drawn; set back to true by erase and by clear.
     */
    private boolean mEmpty = true;

    /**
     * Screen size and density, used to choose dot widths for small and high-density screens.
     */
    private DisplayMetrics dm;

    /**
     * Must not be called before the constructor has created mPaintPen; later strokes use the new
     * color.
     */
    public void setColor(int paramColor) {
        color = paramColor;
        mPaintPen.setColor(color);
    }

    public int getColor(){
        return color;
    }

    public SignatureView(Context context) {
        this(context, null);
    }

    public SignatureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SignatureView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);

        setFocusable(true);

        mPaintPen = new Paint();
        mPaintPen.setAntiAlias(true);
        mPaintPen.setColor(color);
        mPaintPen.setStrokeWidth(5f);
        mPaintPen.setStrokeJoin(Paint.Join.ROUND);
        mPaintPen.setStrokeCap(Paint.Cap.ROUND);


        // NaN marks that no finger is down.
        currentX = currentY = Float.NaN;


        // Stroke width of the border paint and the dash length used for the perimeter figures in
        // onSizeChanged.
        mDynamicalWidth = 5.0f;
        mDash = 10f;
        mPaintBorder = new Paint();
        mPaintBorder.setColor(0xFF000000);
        mPaintBorder.setStyle(Paint.Style.STROKE);
        mPaintBorder.setStrokeWidth(mDynamicalWidth);
        mPaintBorder.setAntiAlias(true);
        dm = getResources().getDisplayMetrics();
    }

    /**
     * One touch sample. The time is the event time in milliseconds and stays 0 when the
     * two-argument constructor is used.
     */
    private class Point {
        float x, y;
        private long time;

        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public Point(float x, float y, long eventTime) {
            this.x = x;
            this.y = y;
            time = eventTime;
        }

        protected float distanceTo(Point point) {
            float dx = x - point.getX();
            float dy = y - point.getY();
            return (float) Math.sqrt(dx * dx + dy * dy);
        }

        public long getTime() {
            return time;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public void setX(float x) {
            this.x = x;
        }

        public void setY(float y) {
            this.y = y;
        }

        /**
         * Speed in pixels per millisecond, the distance divided by the time difference. For
         * example, 20 px in 10 ms gives 2.
         */
        public float velocityFrom(Point point) {
            return distanceTo(point) / (time - point.time);
        }
    }

    /**
     * One cubic Bezier segment, from the start point, shaped by the two control points and ending
     * at the end point.
     */
    private class Casteljau {

        private int accuracyDraw;
        private int mColor;

        private Point startPoint;
        private Point controlPointOne;
        private Point controlPointTwo;
        private Point endPoint;


        public Casteljau(Point pointStart, Point controlPointOne, Point controlPointTwo,
                         Point pointEnd) {
            startPoint = pointStart;
            this.controlPointOne = controlPointOne;
            this.controlPointTwo = controlPointTwo;
            endPoint = pointEnd;
            // Dot count is the length of the control polygon truncated to an int. For example,
            // legs of 10, 12.5 and 15.3 px give 37 dots, about one per pixel.
            accuracyDraw = (int) (pointStart.distanceTo(controlPointOne) +
                    controlPointOne.distanceTo(controlPointTwo) + controlPointTwo.distanceTo(pointEnd));
        }

        /**
         * Plots the curve as separate dots. The width moves from startWidth toward endWidth, and
         * the paint's original width is restored afterwards.
         */
        public void draw(Canvas canvas, Paint paint, float startWidth,float endWidth) {
            float originalWidth = paint.getStrokeWidth();
            float widthDelta = endWidth - startWidth;
            float t, x, y;

            for (int i = 0; i < accuracyDraw; i++) {
                // t runs from 0 up to but not including 1, so the end point itself is never
                // plotted. The next segment starts on that point.
                t = (float) i / accuracyDraw;
                float tt = (float) Math.pow(t, 2), ttt = (float) Math.pow(t, 3);
                float u = 1.0f - t;
                float uu = (float) Math.pow(u, 2);
                float uuu = (float) Math.pow(u, 3);
                x = uuu * startPoint.x;
                y = uuu * startPoint.y;
                x += 3.0f * uu * t * getControlPointOne().x;
                y += 3.0f * uu * t * getControlPointOne().y;
                x += 3.0f * u * tt * getControlPointTwo().x;
                y += 3.0f * u * tt * getControlPointTwo().y;
                x += ttt * endPoint.x;
                y += ttt * endPoint.y;
                // The width follows t cubed, so it stays near startWidth for most of the segment
                // and changes mostly near its end.
                paint.setStrokeWidth(startWidth + ttt * widthDelta);
                canvas.drawPoint(x, y, paint);
            }
            paint.setStrokeWidth(originalWidth);
        }

        public int getColor() {
            return mColor;
        }

        public Point getControlPointOne() {
            return controlPointOne;
        }

        public Point getControlPointTwo() {
            return controlPointTwo;
        }

        public int getDrawSteps() {
            return accuracyDraw;
        }

        public Point getEndPoint() {
            return endPoint;
        }

        public Point getStartPoint() {
            return startPoint;
        }

        public void setColor(int color) {
            mColor = color;
        }

        public void setControlPointOne(Point point) {
            controlPointOne = point;
        }

        public void setControlPointTwo(Point point) {
            controlPointTwo = point;
        }

        public void setAccuracy(int accuracy) {
            accuracyDraw = accuracy;
        }

        public void setEndPoint(Point point) {
            endPoint = point;
        }

        public void setStartPoint(Point point) {
            startPoint = point;
        }
    }

    /**
     * Creates the backing bitmap at the view's current size if none exists yet, then draws the
     * segment into it.
     */
    private void addCasteljau(Casteljau casteljau, float width,float step) {

        if (mBitmap == null) {
            mBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
        }
        casteljau.draw(mCanvas, mPaintPen, width,step);
    }

    /**
     * Widens the crop box to include the point, ignoring coordinates below 0 or beyond the canvas
     * edges. This needs onMeasure and onSizeChanged to have run first.
     */
    private void addPoint(Point point) {
        if (point.getX() < mTopLeftCrop.getX() && point.getX() >= 0)
            mTopLeftCrop.setX(point.getX());
        if (point.getY() < mTopLeftCrop.getY() && point.getY() >= 0)
            mTopLeftCrop.setY(point.getY());
        if (point.getX() > mBottomRightCrop.getX() && point.getX() <= mCanvas.getWidth())
            mBottomRightCrop.setX(point.getX());
        if (point.getY() > mBottomRightCrop.getY() && point.getY() <= mCanvas.getHeight())
            mBottomRightCrop.setY(point.getY());
        mPoints.add(point);
        drawPoints();
    }

    /**
     * Acts only when the view is still marked empty. It wipes the canvas to transparent and
     * redraws.
     */
    private void clear() {

        if(mCanvas == null)
            return;

        if (isEmpty()) {
            mCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
            mEmpty = true;
            invalidate();
        }
    }

    /**
     * Needs a bitmap, which exists once onSizeChanged has run. Afterwards the view counts as empty
     * again.
     */
    public void erase() {
        mBitmap.eraseColor(Color.TRANSPARENT);
        mEmpty = true;
        invalidate();
    }


    /**
     * Draws at most one segment per call. The index advances by 3, so segment k uses samples 3k to
     * 3k+3, and each segment starts on the previous segment's last sample, keeping the line
     * continuous.
     */
    private void drawPoints() {
        if (mPoints.size() < 4) {
            return;
        }

        if ((4 + mIndex) <= mPoints.size()) {
            Point pointOne, pointTwo, pointThree, pointFour;
            pointOne = mPoints.get(0 + mIndex);
            pointTwo = mPoints.get(1 + mIndex);
            pointThree = mPoints.get(2 + mIndex);
            pointFour = mPoints.get(3 + mIndex);
            Casteljau casteljau = new Casteljau(pointOne, pointTwo, pointThree,
                    pointFour);
            casteljau.setColor(0xFF00FF00);
            // The width falls as speed rises. For example, 2 px/ms gives 8 / 2 = 4, which the
            // normal-screen clamp keeps at 4.
            float step = 8.0f / pointFour.velocityFrom(pointOne);
            step = normalizeWidth(step);
            addCasteljau(casteljau, mLastWidth,step);
            invalidate();
            mLastWidth = step;
            // Moves past the three samples just used; the shared end sample becomes the next
            // start.
            mIndex += 3;
            mEmpty = false;
        }
    }

    private Point getCropBottomRight() {
        return mBottomRightCrop;
    }

    private Point getCropTopLeft() {
        return mTopLeftCrop;
    }

    private boolean isEmpty() {
        return mEmpty;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Encodes the current bitmap as PNG, which is lossless, so the quality of 100 has no effect.
     * Throws if no bitmap exists yet.
     */
    public byte[] getBitmapByteArray() {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            mBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            return baos.toByteArray();
        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is shown until a bitmap exists.
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, 0, 0, mPaintPen);
        }
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the offered sizes as they are, whatever the mode, and resets the crop box to cover
        // nothing.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        mTopLeftCrop = new Point(width, height);
        mBottomRightCrop = new Point(0, 0);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldWidth, int oldHeight) {

        // Once a canvas exists, a size change in portrait keeps the current bitmap and canvas
        // unchanged.
        if (mCanvas != null) {
            {
                if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                    return;
            }
        }
        // A new bitmap and canvas are made for the new size. The old bitmap is not replaced until
        // its contents have been copied in.
        Bitmap myBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(myBmp);
        float perim = 2 * ((mCanvas.getWidth() + mCanvas.getHeight()) - 2 * mDynamicalWidth);
        float betweensteps = Math.round(perim / (4 * mDash)) * (4 * mDash);
        float usedMinGap = mDash * perim / betweensteps;
        float[] array = new float[2];
        array[0] = usedMinGap;
        array[1] = array[0];

        clear();
        // The null source and full-canvas destination stretch the old drawing to fill the new
        // size.
        if (mBitmap != null) {
            Rect srcRect = new Rect(0, 0, mCanvas.getWidth(), mCanvas.getHeight());
            mCanvas.drawBitmap(mBitmap, null, srcRect, null);
        }

        mBitmap = myBmp;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();

        // A press draws a single dot right away, so a tap leaves a mark even if no segment
        // follows.
        if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            currentX = event.getX();
            currentY = event.getY();
            // Small screens are below 330 by 490 pixels in either orientation. For example, 320 by
            // 480 is small and gets a 3 px dot.
            if((dm.heightPixels < 330 && dm.widthPixels < 490) || (dm.heightPixels < 490 && dm.widthPixels < 330)) {
                mPaintPen.setStrokeWidth(3f);
                mCanvas.drawPoint(currentX, currentY, mPaintPen);
                mPaintPen.setStrokeWidth(5f);
            }
            else {
                // Screens above 300 dpi get an 8 px dot; others use the pen's current width. The
                // width is set back to 5 after each dot.
                if (dm.densityDpi > 300) {
                    mPaintPen.setStrokeWidth(8f);
                    mCanvas.drawPoint(currentX, currentY, mPaintPen);
                    mPaintPen.setStrokeWidth(5f);
                }
                else
                    mCanvas.drawPoint(currentX, currentY, mPaintPen);
            }
            addPoint(new Point(currentX, currentY, event.getEventTime()));
            // Stops parent views, such as scrolling containers, from taking the gesture while the
            // signature is drawn.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP
                || (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_CANCEL) {
            currentX = Float.NaN;
            currentY = Float.NaN;
            getParent().requestDisallowInterceptTouchEvent(false);
        }


        // Draws any segment already complete before this event's samples are added.
        drawPoints();
        if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE
                || (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            // Moves can carry batched samples; adding them in order before the current position
            // keeps the curve faithful to a fast stroke.
            for (int i = 0; i < event.getHistorySize(); i++) {
                addPoint(new Point(event.getHistoricalX(i), event.getHistoricalY(i),
                        event.getHistoricalEventTime(i)));
            }

            addPoint(new Point(event.getX(), event.getY(), event.getEventTime()));
        }


        // Dropping the points once the last samples are drawn ends the stroke, so the next stroke
        // does not join the previous one.
        if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP
                || (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_CANCEL) {
            mPoints.clear();
            mIndex = 0;
        }

        // Always returns true, so every event of the gesture reaches this view.
        invalidate();
        return true;
    }

    /**
     * Clamps the width by screen class, and an out-of-range value is replaced by a fixed value
     * rather than the range edge. For example, on a screen above 300 dpi, 3 becomes 5 and 12
     * becomes 10, while 11 is kept.
     */
    private float normalizeWidth(float size){

        // On small screens, any width above 5 becomes 4, and widths of 0.1 or less become 0.1.
        if((dm.heightPixels < 330 && dm.widthPixels < 490) || (dm.heightPixels < 490 && dm.widthPixels < 330)) {
            if(size > 5)
                size = 4;
            if(size <= 0.1f)
                size = 0.1f;
        }
        else {
            if(dm.densityDpi > 300){
                if(size > 11)
                    size = 10;
                if(size < 4)
                    size = 5;
            }
            else {
                // On other screens, widths above 5.5 become 4.5 and widths below 2 become 3.
                if(size > 5.5f)
                    size = 4.5f;
                if(size < 2)
                    size = 3;
            }
        }

        return size;
    }
}
