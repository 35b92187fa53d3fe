// A small stand-in for an outside map library (JG map extensions) that cannot be had here: a working
// map view with a camera, tile overlays, items, strokes, a callout and touch panning/selection.
package com.jgdelval.library.extensions.map;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.*;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.*;

import geo.GeoPoint;
import geo.MapConstants;
import gpsmarker.GpsLayer;

import java.util.*;

import mapcore.*;
import mapitems.MapLayer;
import mapitems.StrokeLayer;
import overlays.MapOverlay;

public class JGMapView extends ViewGroup {

    public interface AnimationListener {
        void onAnimationFinished(JGMapView view, boolean finished);
    }

    public interface BitmapLoaderListener {
        Bitmap loadBitmap(String path);
    }

    private static final MapListener NO_LISTENER = new MapListener() {
    };
    // Mercator metres; the whole map (bounds) is mapWidth px wide at zoomMax.
    private GeoPoint center = new GeoPoint(0, 0);
    private double zoom;
    private double zoomMin;
    private double zoomMax;
    private double mapRotation;
    private RectF bounds = new RectF(-20037508f, -20037508f, 20037508f, 20037508f);
    private int mapWidth = 256;
    private int updateDepth;
    private boolean changed;
    private boolean centerChanged;
    private boolean paused;
    private boolean fixedCenter;
    private boolean longTapEnabled;
    private boolean doubleTouchEnabled = true;
    private final List<MapOverlay> overlays = new ArrayList<>();
    private final Map<MapLayer, String> items = new LinkedHashMap<>();
    private final Map<String, Drawable> icons = new HashMap<>();
    private MapListener listener = NO_LISTENER;
    private BitmapLoaderListener bitmapLoader;
    private ValueAnimator animator;
    private AnimationListener animationListener;
    private MapLayer selectedItem;
    private View callout;
    private final GestureDetector gestures = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onScroll(MotionEvent down, MotionEvent move, float dx, float dy) {
            if (!fixedCenter) {
                setCenter(fromScreen(getWidth() / 2f + dx, getHeight() / 2f + dy));
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            onTap(event, false);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            onTap(event, true);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            if (doubleTouchEnabled) {
                animateTo(fromScreen(event.getX(), event.getY()), zoom + 1, 0, null);
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            if (longTapEnabled) {
                setCenter(fromScreen(event.getX(), event.getY()));
            }
        }
    });
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density = getResources().getDisplayMetrics().density;

    public JGMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void beginUpdate() {
        updateDepth++;
    }

    public void endUpdate(boolean notify) {
        updateDepth = Math.max(0, updateDepth - 1);
        if (updateDepth == 0 && !notify) {
            changed = false;
            centerChanged = false;
        }
        update();
    }

    public void redraw() {
        invalidate();
    }

    /** Outside begin/endUpdate: redraws and reports any change. */
    private void update() {
        if (updateDepth > 0) {
            return;
        }
        invalidate();
        positionCallout();
        if (!changed) {
            return;
        }
        boolean centerMoved = centerChanged;
        changed = false;
        centerChanged = false;
        MapEvent event = new MapEvent(getDrawableArea(), zoom < zoomMax - 1e-9, zoom > zoomMin + 1e-9, getScale());
        for (MapLayer layer : new ArrayList<>(items.keySet())) {
            if (layer.getUpdateListener() != null) {
                layer.getUpdateListener().onMarkerUpdated(layer, event);
            }
        }
        if (centerMoved) {
            listener.onCenterChanged(center);
        }
        listener.onMapUpdated(this, event);
    }

    private void applyCamera(double x, double y, double newZoom) {
        x = Math.max(bounds.left, Math.min(bounds.right, x));
        y = Math.max(bounds.top, Math.min(bounds.bottom, y));
        newZoom = Math.max(zoomMin, Math.min(zoomMax, newZoom));
        // Sub-micrometre moves are no change, so listener loops end.
        boolean moved = Math.abs(x - center.x) > 1e-6 || Math.abs(y - center.y) > 1e-6;
        if (moved) {
            center = new GeoPoint(x, y);
            centerChanged = true;
        }
        changed |= moved || newZoom != zoom;
        zoom = newZoom;
        update();
    }

    private void reclamp() {
        changed = true;
        applyCamera(center.x, center.y, zoom);
    }

    public void setCenter(GeoPoint point) {
        endAnimation(false);
        if (point != null) {
            applyCamera(point.x, point.y, zoom);
        }
    }

    public GeoPoint getCenter() {
        return center;
    }

    public double getZoom() {
        return zoom;
    }

    public void setView(GeoPoint point, double toZoom, int mode) {
        animateTo(point, toZoom, mode, null);
    }

    public void resetView(int mode) {
        animateTo(new GeoPoint(bounds.centerX(), bounds.centerY()), zoomMin, mode, null);
    }

    public void moveTo(GeoPoint point, int mode) {
        animateTo(point, zoom, mode, null);
    }

    public void zoomTo(double toZoom, int mode) {
        animateTo(center, toZoom, mode, null);
    }

    /** Mode 0 animates, other modes jump. */
    public void animateTo(GeoPoint point, double toZoom, int mode, AnimationListener whenDone) {
        endAnimation(false);
        GeoPoint from = center;
        GeoPoint to = point != null ? point : from;
        double fromZoom = zoom;
        if (mode != 0) {
            applyCamera(to.x, to.y, toZoom);
            animationListener = whenDone;
            endAnimation(true);
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f).setDuration(300);
        animationListener = whenDone;
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                double fraction = (Float) animation.getAnimatedValue();
                applyCamera(from.x + (to.x - from.x) * fraction, from.y + (to.y - from.y) * fraction, fromZoom + (toZoom - fromZoom) * fraction);
                // The last frame, unless a camera call replaced it.
                if (fraction == 1 && animator == animation) {
                    endAnimation(true);
                }
            }
        });
        animator.start();
    }

    /** Ends the running animation, if any, telling its listener whether it finished. */
    private void endAnimation(boolean finished) {
        AnimationListener done = animationListener;
        if (animator != null) {
            animator.cancel();
        }
        animator = null;
        animationListener = null;
        if (done != null) {
            done.onAnimationFinished(this, finished);
        }
    }

    /** Radians; turns the map, not the view. */
    @Override
    public void setRotation(float rotation) {
        changed |= rotation != mapRotation;
        mapRotation = rotation;
        update();
    }

    public double getMapRotation() {
        return mapRotation;
    }

    public void setZoomMin(double zoomMin) {
        this.zoomMin = zoomMin;
        reclamp();
    }

    public void setZoomMax(double zoomMax) {
        this.zoomMax = zoomMax;
        reclamp();
    }

    public double getZoomMin() {
        return zoomMin;
    }

    public double getZoomMax() {
        return zoomMax;
    }

    public void setClipBounds(RectF clipBounds) {
        bounds = new RectF(clipBounds);
        reclamp();
    }

    public void setMapSize(int width, int height) {
        mapWidth = Math.max(1, width);
        changed = true;
        update();
    }

    public double getScale(double atZoom) {
        return bounds.width() / mapWidth * Math.pow(2, zoomMax - atZoom);
    }

    public double getScale() {
        return getScale(zoom);
    }

    public boolean isVisible(GeoPoint point) {
        return point != null && point.x >= bounds.left && point.x <= bounds.right
                && point.y >= bounds.top && point.y <= bounds.bottom;
    }

    public MapCamera getDrawableArea() {
        // The box of the four screen corners.
        RectF visible = new RectF((float) center.x, (float) center.y, (float) center.x, (float) center.y);
        for (int i = 0; i < 4; i++) {
            GeoPoint corner = fromScreen(i % 2 * getWidth(), i / 2 * getHeight());
            visible.union((float) corner.x, (float) corner.y);
        }
        return new MapCamera(center, zoom, visible, new RectF(bounds));
    }

    public PointF toScreen(GeoPoint point) {
        double scale = getScale();
        double[] offset = rotate((point.x - center.x) / scale, (center.y - point.y) / scale, -mapRotation);
        return new PointF((float) (getWidth() / 2.0 + offset[0]), (float) (getHeight() / 2.0 + offset[1]));
    }

    private GeoPoint fromScreen(float x, float y) {
        double scale = getScale();
        double[] offset = rotate(x - getWidth() / 2.0, y - getHeight() / 2.0, mapRotation);
        return new GeoPoint(center.x + offset[0] * scale, center.y - offset[1] * scale);
    }

    private static double[] rotate(double x, double y, double angle) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        return new double[]{x * cos - y * sin, x * sin + y * cos};
    }

    /** Callers only use 3 (draw everything). */
    public void setDrawMode(int drawMode) {
        invalidate();
    }

    public void addOverlay(MapOverlay overlay) {
        overlays.add(overlay);
        invalidate();
    }

    public void insertOverlay(MapOverlay overlay, int index) {
        overlays.add(index, overlay);
        invalidate();
    }

    public void registerIcons(String name, Context context, int[] resIds) {
        icons.put(name, context.getDrawable(resIds[0]));
    }

    public void addItem(MapLayer item, String iconSet) {
        items.put(item, iconSet);
        invalidate();
    }

    public void removeItem(MapLayer item) {
        items.remove(item);
        invalidate();
    }

    public void addStroke(StrokeLayer stroke) {
        addItem(stroke, null);
    }

    public void removeStroke(StrokeLayer stroke) {
        removeItem(stroke);
    }

    public void setBitmapLoaderListener(BitmapLoaderListener loader) {
        bitmapLoader = loader;
    }

    public Bitmap loadBitmap(String path) {
        return bitmapLoader != null ? bitmapLoader.loadBitmap(path) : null;
    }

    public void setListener(MapListener listener) {
        this.listener = listener != null ? listener : NO_LISTENER;
    }

    public void setFixedCenter(boolean fixedCenter) {
        this.fixedCenter = fixedCenter;
    }

    public void setLongTapEnabled(boolean enabled) {
        longTapEnabled = enabled;
    }

    public void setDoubleTouchEnabled(boolean enabled) {
        doubleTouchEnabled = enabled;
    }

    public void pauseRendering() {
        paused = true;
    }

    public void resumeRendering() {
        paused = false;
        invalidate();
    }

    public void selectItem(MapLayer item) {
        int result = item != null ? listener.onMarkerSelected(this, item) : 0;
        if (result == 0) {
            return;
        }
        clearSelection();
        selectedItem = item;
        callout = listener.createMarkerView(this, item);
        if (callout != null) {
            addView(callout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        if (result == 1) {
            moveTo(item.getPosition(), 0);
        }
        invalidate();
    }

    public void focusItem(MapLayer item) {
        if (item != null && item.getPosition() != null) {
            moveTo(item.getPosition(), 0);
        }
    }

    private void clearSelection() {
        if (callout != null) {
            removeView(callout);
            callout = null;
        }
        selectedItem = null;
    }

    /** Without double taps a tap counts on release, else once confirmed. */
    private void onTap(MotionEvent event, boolean confirmed) {
        if (confirmed != doubleTouchEnabled) {
            return;
        }
        for (int i = overlays.size() - 1; i >= 0; i--) {
            MapLayer item = overlays.get(i).findItem(this, event.getX(), event.getY());
            if (item != null) {
                selectItem(item);
                return;
            }
        }
        MapLayer previous = selectedItem;
        if (previous != null) {
            clearSelection();
            invalidate();
            listener.onMarkerClick(this, previous);
        }
    }

    private void positionCallout() {
        if (callout != null && selectedItem.getPosition() != null) {
            PointF point = toScreen(selectedItem.getPosition());
            callout.setTranslationX(point.x - callout.getWidth() / 2f);
            callout.setTranslationY(point.y - callout.getHeight() - 12 * density);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestures.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        measureChildren(MeasureSpec.makeMeasureSpec(getMeasuredWidth() * 4 / 5, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight() / 2, MeasureSpec.AT_MOST));
    }

    /** A new size changes the visible area: the listener hears of it as of any camera change. */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        post(this::reclamp);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (callout != null) {
            callout.layout(0, 0, callout.getMeasuredWidth(), callout.getMeasuredHeight());
            positionCallout();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (paused || getWidth() == 0) {
            return;
        }
        for (MapOverlay overlay : overlays) {
            overlay.draw(canvas, this);
        }
        for (Map.Entry<MapLayer, String> entry : items.entrySet()) {
            if (entry.getKey() instanceof StrokeLayer) {
                drawStroke(canvas, (StrokeLayer) entry.getKey());
            } else {
                drawItem(canvas, entry.getKey(), icons.get(entry.getValue()));
            }
        }
    }

    private PointF screenPoint(MapLayer item) {
        if (item == null || item.isHidden() || item.getPosition() == null) {
            return null;
        }
        return toScreen(item.getPosition());
    }

    private void drawStroke(Canvas canvas, StrokeLayer stroke) {
        PointF start = screenPoint(stroke.getSource());
        PointF end = screenPoint(stroke.getTarget());
        if (stroke.isHidden() || start == null || end == null) {
            return;
        }
        float width = stroke.getWidth() * density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(stroke.getShadowColor());
        paint.setStrokeWidth(width + 2 * density);
        canvas.drawLine(start.x, start.y, end.x, end.y, paint);
        paint.setColor(stroke.getColor());
        paint.setStrokeWidth(width);
        canvas.drawLine(start.x, start.y, end.x, end.y, paint);
    }

    private void drawItem(Canvas canvas, MapLayer item, Drawable icon) {
        PointF point = screenPoint(item);
        if (point == null || icon == null) {
            return;
        }
        float halfWidth = icon.getIntrinsicWidth() / 2f;
        float halfHeight = icon.getIntrinsicHeight() / 2f;
        canvas.save();
        if (item instanceof GpsLayer && ((GpsLayer) item).isHeadingVisible()) {
            // Icons point north; the heading is a maths angle.
            double clockwise = MapConstants.NORTH_OFFSET - ((GpsLayer) item).getHeading() - mapRotation;
            canvas.rotate((float) Math.toDegrees(clockwise), point.x, point.y);
        }
        icon.setBounds(Math.round(point.x - halfWidth), Math.round(point.y - halfHeight), Math.round(point.x + halfWidth), Math.round(point.y + halfHeight));
        icon.draw(canvas);
        canvas.restore();
    }
}
