// A small stand-in for an outside map library (JG map extensions) that cannot be had here: a working
// map view with a camera, tile overlays, items, strokes, a callout and touch panning/selection.
package com.jgdelval.library.extensions.map;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import geo.GeoPoint;
import geo.MapConstants;
import gpsmarker.GpsLayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mapcore.MapCamera;
import mapcore.MapEvent;
import mapcore.MapListener;
import mapitems.MapLayer;
import mapitems.MarkerUpdateListener;
import mapitems.StrokeLayer;
import overlays.MapOverlay;

/**
 * Camera: centre in Mercator metres (kept inside the clip bounds), zoom within [min, max], rotation
 * (the bearing shown up). The whole map image (mapWidth px at the maximum zoom) covers the clip bounds.
 */
public class JGMapView extends ViewGroup {

    public interface AnimationListener {
        void onAnimationFinished(JGMapView view, boolean finished);
    }

    /** Decodes tile files. */
    public interface BitmapLoaderListener {
        Bitmap loadBitmap(String path);
    }

    private GeoPoint center = new GeoPoint(0, 0);
    private double zoom;
    private double zoomMin;
    private double zoomMax;
    private double mapRotation;
    private RectF bounds = new RectF(-20037508f, -20037508f, 20037508f, 20037508f);
    private int mapWidth = 256;
    private int drawMode = 3;
    private int updateDepth;
    private boolean changed;
    private boolean centerChanged;
    private boolean paused;
    private boolean fixedCenter;
    private boolean longTapEnabled;
    private boolean doubleTouchEnabled = true;
    private final List<MapOverlay> overlays = new ArrayList<>();
    private final Map<MapLayer, String> items = new LinkedHashMap<>();
    private final List<StrokeLayer> strokes = new ArrayList<>();
    private final Map<String, Drawable[]> icons = new HashMap<>();
    private MapListener listener;
    private BitmapLoaderListener bitmapLoader;
    private ValueAnimator animator;
    private AnimationListener animationListener;
    private MapLayer selectedItem;
    private View callout;
    private final GestureDetector gestures;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public JGMapView(Context context) {
        this(context, null);
    }

    public JGMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setWillNotDraw(false);
        this.density = context.getResources().getDisplayMetrics().density;
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        this.gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (!JGMapView.this.fixedCenter) {
                    JGMapView.this.setCenter(JGMapView.this.fromScreen(JGMapView.this.getWidth() / 2f + dx, JGMapView.this.getHeight() / 2f + dy));
                }
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (!JGMapView.this.doubleTouchEnabled) {
                    JGMapView.this.onTap(e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (JGMapView.this.doubleTouchEnabled) {
                    JGMapView.this.onTap(e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (JGMapView.this.doubleTouchEnabled) {
                    JGMapView.this.animateTo(JGMapView.this.fromScreen(e.getX(), e.getY()), JGMapView.this.zoom + 1, 0, null);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (JGMapView.this.longTapEnabled) {
                    JGMapView.this.setCenter(JGMapView.this.fromScreen(e.getX(), e.getY()));
                }
            }
        });
    }

    // ---- updates ----

    public void beginUpdate() {
        this.updateDepth++;
    }

    /** Ends one level; the outermost one redraws and, with notify, reports what changed. */
    public void endUpdate(boolean notify) {
        if (this.updateDepth > 0) {
            this.updateDepth--;
        }
        if (this.updateDepth == 0) {
            if (!notify) {
                this.changed = this.centerChanged = false;
            }
            this.flush();
        }
    }

    /** Invalidates only; never calls the listener. */
    public void redraw() {
        this.invalidate();
    }

    private void touch(boolean didChange) {
        this.changed |= didChange;
        if (this.updateDepth == 0) {
            this.flush();
        }
    }

    private void flush() {
        this.invalidate();
        this.positionCallout();
        if (!this.changed) {
            return;
        }
        boolean centerMoved = this.centerChanged;
        this.changed = this.centerChanged = false;
        MapEvent event = new MapEvent(this.getDrawableArea(), this.zoom < this.zoomMax - 1e-9, this.zoom > this.zoomMin + 1e-9, this.getScale());
        List<MapLayer> layers = new ArrayList<>(this.items.keySet());
        layers.addAll(this.strokes);
        for (MapLayer layer : layers) {
            MarkerUpdateListener updateListener = layer.getUpdateListener();
            if (updateListener != null) {
                updateListener.onMarkerUpdated(layer, event);
            }
        }
        if (this.listener != null) {
            if (centerMoved) {
                this.listener.onCenterChanged(this.center);
            }
            this.listener.onMapUpdated(this, event);
        }
    }

    // ---- camera ----

    private void applyCamera(double x, double y, double z) {
        x = Math.max(this.bounds.left, Math.min(this.bounds.right, x));
        y = Math.max(this.bounds.top, Math.min(this.bounds.bottom, y));
        z = Math.max(this.zoomMin, Math.min(this.zoomMax, z));
        // Sub-micrometre moves (e.g. a GeoLocation round trip) are no change, so listener loops end.
        boolean moved = Math.abs(x - this.center.x) > 1e-6 || Math.abs(y - this.center.y) > 1e-6;
        if (moved) {
            this.center = new GeoPoint(x, y);
            this.centerChanged = true;
        }
        boolean zoomed = z != this.zoom;
        this.zoom = z;
        this.touch(moved || zoomed);
    }

    public void setCenter(GeoPoint point) {
        this.stopAnimation();
        if (point != null) {
            this.applyCamera(point.x, point.y, this.zoom);
        }
    }

    public GeoPoint getCenter() {
        return this.center;
    }

    public double getZoom() {
        return this.zoom;
    }

    public void setView(GeoPoint point, double zoom, int mode) {
        this.animateTo(point, zoom, mode, null);
    }

    /** The whole map: centre of the clip bounds at the minimum zoom. */
    public void resetView(int mode) {
        this.animateTo(new GeoPoint(this.bounds.centerX(), this.bounds.centerY()), this.zoomMin, mode, null);
    }

    public void moveTo(GeoPoint point, int mode) {
        this.animateTo(point, this.zoom, mode, null);
    }

    public void zoomTo(double zoom, int mode) {
        this.animateTo(this.center, zoom, mode, null);
    }

    /** Mode 0 animates (a later camera call interrupts it: finished false), any other mode jumps. */
    public void animateTo(GeoPoint point, double zoom, int mode, AnimationListener animationListener) {
        this.stopAnimation();
        final GeoPoint from = this.center;
        final GeoPoint to = point != null ? point : from;
        final double fromZoom = this.zoom;
        final double toZoom = zoom;
        if (mode != 0) {
            this.applyCamera(to.x, to.y, toZoom);
            if (animationListener != null) {
                animationListener.onAnimationFinished(this, true);
            }
            return;
        }
        final ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f).setDuration(300);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                double f = (Float) a.getAnimatedValue();
                JGMapView.this.applyCamera(from.x + (to.x - from.x) * f, from.y + (to.y - from.y) * f, fromZoom + (toZoom - fromZoom) * f);
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                if (JGMapView.this.animator == anim) {
                    AnimationListener done = JGMapView.this.animationListener;
                    JGMapView.this.animator = null;
                    JGMapView.this.animationListener = null;
                    if (done != null) {
                        done.onAnimationFinished(JGMapView.this, true);
                    }
                }
            }
        });
        this.animator = anim;
        this.animationListener = animationListener;
        anim.start();
    }

    private void stopAnimation() {
        ValueAnimator anim = this.animator;
        AnimationListener interrupted = this.animationListener;
        this.animator = null;
        this.animationListener = null;
        if (anim != null) {
            anim.removeAllListeners();
            anim.removeAllUpdateListeners();
            anim.cancel();
            if (interrupted != null) {
                interrupted.onAnimationFinished(this, false);
            }
        }
    }

    /** Turns the map so that this bearing (radians clockwise from north) points up; the view itself is not rotated. */
    @Override
    public void setRotation(float rotation) {
        boolean turned = rotation != this.mapRotation;
        this.mapRotation = rotation;
        this.touch(turned);
    }

    public double getMapRotation() {
        return this.mapRotation;
    }

    public void setZoomMin(double zoomMin) {
        this.zoomMin = zoomMin;
        this.changed = true;
        this.applyCamera(this.center.x, this.center.y, this.zoom);
    }

    public void setZoomMax(double zoomMax) {
        this.zoomMax = zoomMax;
        this.changed = true;
        this.applyCamera(this.center.x, this.center.y, this.zoom);
    }

    public double getZoomMin() {
        return this.zoomMin;
    }

    public double getZoomMax() {
        return this.zoomMax;
    }

    /** The map's bounds in Mercator metres, RectF(minX, minY, maxX, maxY). */
    public void setClipBounds(RectF clipBounds) {
        this.bounds = new RectF(clipBounds);
        this.changed = true;
        this.applyCamera(this.center.x, this.center.y, this.zoom);
    }

    /** Size in pixels of the whole map image at the maximum zoom (the height follows from the bounds). */
    public void setMapSize(int width, int height) {
        this.mapWidth = Math.max(1, width);
        this.touch(true);
    }

    /** Ground metres per screen pixel at the given zoom. */
    public double getScale(double atZoom) {
        return this.bounds.width() / this.mapWidth * Math.pow(2, this.zoomMax - atZoom);
    }

    public double getScale() {
        return this.getScale(this.zoom);
    }

    public boolean isVisible(GeoPoint point) {
        return point != null && point.x >= this.bounds.left && point.x <= this.bounds.right
                && point.y >= this.bounds.top && point.y <= this.bounds.bottom;
    }

    public MapCamera getDrawableArea() {
        float w = this.getWidth();
        float h = this.getHeight();
        RectF visible = null;
        for (float[] corner : new float[][]{{0, 0}, {w, 0}, {0, h}, {w, h}}) {
            GeoPoint p = this.fromScreen(corner[0], corner[1]);
            if (visible == null) {
                visible = new RectF((float) p.x, (float) p.y, (float) p.x, (float) p.y);
            } else {
                visible.union((float) p.x, (float) p.y);
            }
        }
        return new MapCamera(new GeoPoint(this.center.x, this.center.y), this.zoom, visible, new RectF(this.bounds));
    }

    /** View pixel of a map point. */
    public PointF toScreen(GeoPoint point) {
        double scale = this.getScale();
        double dx = (point.x - this.center.x) / scale;
        double dy = (this.center.y - point.y) / scale;
        double cos = Math.cos(-this.mapRotation);
        double sin = Math.sin(-this.mapRotation);
        return new PointF((float) (this.getWidth() / 2.0 + dx * cos - dy * sin), (float) (this.getHeight() / 2.0 + dx * sin + dy * cos));
    }

    /** Map point under a view pixel. */
    public GeoPoint fromScreen(float x, float y) {
        double scale = this.getScale();
        double sx = x - this.getWidth() / 2.0;
        double sy = y - this.getHeight() / 2.0;
        double cos = Math.cos(-this.mapRotation);
        double sin = Math.sin(-this.mapRotation);
        double dx = sx * cos + sy * sin;
        double dy = -sx * sin + sy * cos;
        return new GeoPoint(this.center.x + dx * scale, this.center.y - dy * scale);
    }

    // ---- content ----

    /** Bit 1 draws tiles and overlays, bit 2 items and strokes. */
    public void setDrawMode(int drawMode) {
        this.drawMode = drawMode;
        this.invalidate();
    }

    public void addOverlay(MapOverlay overlay) {
        this.overlays.add(overlay);
        this.invalidate();
    }

    public void insertOverlay(MapOverlay overlay, int index) {
        this.overlays.add(Math.max(0, Math.min(index, this.overlays.size())), overlay);
        this.invalidate();
    }

    public void registerIcons(String name, Context context, int[] resIds) {
        Drawable[] drawables = new Drawable[resIds.length];
        for (int i = 0; i < resIds.length; i++) {
            try {
                drawables[i] = context.getDrawable(resIds[i]);
            } catch (Resources.NotFoundException ex) {
                drawables[i] = null;
            }
        }
        this.icons.put(name, drawables);
    }

    public void addItem(MapLayer item, String iconSet) {
        this.items.put(item, iconSet);
        this.invalidate();
    }

    public void removeItem(MapLayer item) {
        this.items.remove(item);
        this.invalidate();
    }

    public void addStroke(StrokeLayer stroke) {
        if (!this.strokes.contains(stroke)) {
            this.strokes.add(stroke);
        }
        this.invalidate();
    }

    public void removeStroke(StrokeLayer stroke) {
        this.strokes.remove(stroke);
        this.invalidate();
    }

    public void setBitmapLoaderListener(BitmapLoaderListener loader) {
        this.bitmapLoader = loader;
    }

    /** Decodes a tile file through the loader (null without one). */
    public Bitmap loadBitmap(String path) {
        return this.bitmapLoader != null ? this.bitmapLoader.loadBitmap(path) : null;
    }

    public void setListener(MapListener listener) {
        this.listener = listener;
    }

    public void setFixedCenter(boolean fixedCenter) {
        this.fixedCenter = fixedCenter;
    }

    public void setLongTapEnabled(boolean enabled) {
        this.longTapEnabled = enabled;
    }

    public void setDoubleTouchEnabled(boolean enabled) {
        this.doubleTouchEnabled = enabled;
    }

    public void pauseRendering() {
        this.paused = true;
    }

    public void resumeRendering() {
        this.paused = false;
        this.invalidate();
    }

    // ---- selection ----

    /** Does what a tap on the item does. */
    public void selectItem(MapLayer item) {
        if (item == null) {
            return;
        }
        int result = this.listener != null ? this.listener.onMarkerSelected(this, item) : 1;
        if (result == 0) {
            return;
        }
        this.clearSelection();
        this.selectedItem = item;
        this.callout = this.listener != null ? this.listener.createMarkerView(this, item) : null;
        if (this.callout != null) {
            this.addView(this.callout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        if (result == 1) {
            this.moveTo(item.getPosition(), 0);
        }
        this.invalidate();
    }

    /** Animates the centre to the item. */
    public void focusItem(MapLayer item) {
        if (item != null && item.getPosition() != null) {
            this.moveTo(item.getPosition(), 0);
        }
    }

    private void clearSelection() {
        if (this.callout != null) {
            this.removeView(this.callout);
            this.callout = null;
        }
        this.selectedItem = null;
    }

    private void onTap(float x, float y) {
        for (int i = this.overlays.size() - 1; i >= 0; i--) {
            MapLayer item = this.overlays.get(i).findItem(this, x, y);
            if (item != null) {
                this.selectItem(item);
                return;
            }
        }
        MapLayer previous = this.selectedItem;
        if (previous != null) {
            this.clearSelection();
            this.invalidate();
            if (this.listener != null) {
                this.listener.onMarkerClick(this, previous);
            }
        }
    }

    private void positionCallout() {
        if (this.callout != null && this.selectedItem != null && this.selectedItem.getPosition() != null) {
            PointF p = this.toScreen(this.selectedItem.getPosition());
            this.callout.setTranslationX(p.x - this.callout.getWidth() / 2f);
            this.callout.setTranslationY(p.y - this.callout.getHeight() - 12 * this.density);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        this.gestures.onTouchEvent(event);
        return true;
    }

    // ---- layout and drawing ----

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = getDefaultSize(this.getSuggestedMinimumWidth(), widthSpec);
        int height = getDefaultSize(this.getSuggestedMinimumHeight(), heightSpec);
        this.setMeasuredDimension(width, height);
        this.measureChildren(MeasureSpec.makeMeasureSpec(width * 4 / 5, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height / 2, MeasureSpec.AT_MOST));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < this.getChildCount(); i++) {
            View child = this.getChildAt(i);
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        }
        this.positionCallout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (this.paused || this.getWidth() == 0) {
            return;
        }
        if ((this.drawMode & 1) != 0) {
            for (MapOverlay overlay : this.overlays) {
                overlay.draw(canvas, this);
            }
        }
        if ((this.drawMode & 2) != 0) {
            for (StrokeLayer stroke : this.strokes) {
                this.drawStroke(canvas, stroke);
            }
            for (Map.Entry<MapLayer, String> entry : this.items.entrySet()) {
                this.drawItem(canvas, entry.getKey(), this.icons.get(entry.getValue()));
            }
        }
    }

    private void drawStroke(Canvas canvas, StrokeLayer stroke) {
        MapLayer source = stroke.getSource();
        MapLayer target = stroke.getTarget();
        if (stroke.isHidden() || source == null || target == null || source.isHidden() || target.isHidden()
                || source.getPosition() == null || target.getPosition() == null) {
            return;
        }
        PointF a = this.toScreen(source.getPosition());
        PointF b = this.toScreen(target.getPosition());
        float width = stroke.getWidth() * this.density;
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setColor(stroke.getShadowColor());
        this.paint.setStrokeWidth(width + 2 * this.density);
        canvas.drawLine(a.x, a.y, b.x, b.y, this.paint);
        this.paint.setColor(stroke.getColor());
        this.paint.setStrokeWidth(width);
        canvas.drawLine(a.x, a.y, b.x, b.y, this.paint);
    }

    private void drawItem(Canvas canvas, MapLayer item, Drawable[] iconSet) {
        if (item.isHidden() || item.getPosition() == null) {
            return;
        }
        PointF p = this.toScreen(item.getPosition());
        Drawable icon = iconSet != null && iconSet.length > 0 ? iconSet[0] : null;
        if (icon == null) {
            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setColor(0xFF1976D2);
            canvas.drawCircle(p.x, p.y, 6 * this.density, this.paint);
            return;
        }
        int w = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : (int) (32 * this.density);
        int h = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : (int) (32 * this.density);
        canvas.save();
        if (item instanceof GpsLayer && ((GpsLayer) item).isHeadingVisible()) {
            // Icons point north; heading is a maths angle, the map is turned by its rotation.
            double clockwise = MapConstants.NORTH_OFFSET - ((GpsLayer) item).getHeading() - this.mapRotation;
            canvas.rotate((float) Math.toDegrees(clockwise), p.x, p.y);
        }
        icon.setBounds(Math.round(p.x - w / 2f), Math.round(p.y - h / 2f), Math.round(p.x + w / 2f), Math.round(p.y + h / 2f));
        icon.draw(canvas);
        canvas.restore();
    }
}
