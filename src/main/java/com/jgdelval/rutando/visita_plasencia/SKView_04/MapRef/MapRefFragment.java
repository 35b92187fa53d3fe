/*
 * Draws a reference of the whole map: the map image scaled to fit, a translucent blue rectangle
 * for the camera's visible bounds and a red dot for each POI. It turns a tap inside the image into
 * a map point for the listener. The setters store the image, camera or POI list and redraw if the
 * view exists. Each draw and each tap recomputes the layout from the camera's map bounds, so
 * nothing is drawn and no tap is reported until a camera is set. toViewX and toViewY, and the
 * mapping in reportPoint, are inverses over the same imageRect.
 */
package com.jgdelval.rutando.visita_plasencia.SKView_04.MapRef;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import basefragment.BaseFragment;

import geo.GeoPoint;

import guidedata.Poi;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import mapcore.MapCamera;

// Overview: the map image, POI dots and the main map's visible area.
public class MapRefFragment extends BaseFragment {

    public interface OnPointSelectedListener {
        void onPointSelected(GeoPoint point);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF imageRect = new RectF();
    private OnPointSelectedListener pointListener;
    /**
     * When null, the layout uses the shape of the map bounds and draws only the rectangle and dots
     * on the grey background.
     */
    private Bitmap mapImage;
    private MapCamera camera;
    private List pois;
    private RectF bounds;
    private View mapRefView;

    public static MapRefFragment newInstance() {
        return new MapRefFragment();
    }

    public void setOnPointSelectedListener(OnPointSelectedListener listener) {
        this.pointListener = listener;
    }

    // decodeFile fails under Robolectric on Java 17.
    public void setMapImage(File file) {
        // A file that cannot be opened or read leaves no image. decodeStream also returns null for
        // data it cannot decode.
        try (InputStream in = new FileInputStream(file)) {
            this.mapImage = BitmapFactory.decodeStream(in);
        } catch (IOException ex) {
            this.mapImage = null;
        }
        this.refresh();
    }

    public void setVisibleArea(MapCamera camera) {
        this.camera = camera;
        this.refresh();
    }

    public void setPois(List pois) {
        this.pois = pois;
        this.refresh();
    }

    /**
     * Before onCreateView there is no view; the stored data is drawn on the first draw.
     */
    private void refresh() {
        if (this.mapRefView != null) {
            this.mapRefView.invalidate();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.mapRefView = new View(inflater.getContext()) {
            @Override
            protected void onDraw(Canvas canvas) {
                MapRefFragment.this.draw(canvas);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    MapRefFragment.this.reportPoint(event.getX(), event.getY());
                }
                // Returning true for every event consumes ACTION_DOWN, which is what makes the
                // view receive the later ACTION_UP.
                return true;
            }
        };
        this.mapRefView.setBackgroundColor(Color.DKGRAY);
        return this.mapRefView;
    }

    @Override
    protected String getFragmentTag() {
        return "MapRefFragment";
    }

    private float toViewX(double x) {
        // Example: bounds left 0 and width 1000, imageRect left 0 and width 400: x 250 gives view
        // x 100.
        return (float) (this.imageRect.left + (x - this.bounds.left) / this.bounds.width() * this.imageRect.width());
    }

    // Map y grows north, view y down.
    private float toViewY(double y) {
        // With bounds top 0 and bottom 500, y 500 maps to imageRect.top and y 0 maps to its
        // bottom.
        return (float) (this.imageRect.top + (this.bounds.bottom - y) / this.bounds.height() * this.imageRect.height());
    }

    // Fits the image (or the map bounds' shape) centred in the view.
    private boolean layoutImage() {
        int viewWidth = this.mapRefView.getWidth();
        int viewHeight = this.mapRefView.getHeight();
        this.bounds = this.camera != null ? this.camera.getMapBounds() : null;
        if (this.bounds == null) {
            return false;
        }
        float width = this.mapImage != null ? this.mapImage.getWidth() : this.bounds.width();
        float height = this.mapImage != null ? this.mapImage.getHeight() : this.bounds.height();
        // Example: a 400x300 view and a 200x100 image give scale min(2, 3) = 2, a 400x200 rect,
        // offset by (0, 50) to centre it vertically.
        float scale = Math.min(viewWidth / width, viewHeight / height);
        this.imageRect.set(0, 0, width * scale, height * scale);
        this.imageRect.offset((viewWidth - this.imageRect.width()) / 2, (viewHeight - this.imageRect.height()) / 2);
        return true;
    }

    private void draw(Canvas canvas) {
        if (!this.layoutImage()) {
            return;
        }
        float density = this.getResources().getDisplayMetrics().density;
        if (this.mapImage != null) {
            canvas.drawBitmap(this.mapImage, null, this.imageRect, null);
        }
        // The clip keeps the visible-area rectangle and the dots inside the image rather than over
        // the grey margins.
        canvas.clipRect(this.imageRect);
        RectF visible = this.camera.getVisibleBounds();
        this.paint.setColor(Color.argb(96, 0, 0, 255));
        // visible.bottom is the north edge, so it gives the top view coordinate.
        canvas.drawRect(this.toViewX(visible.left), this.toViewY(visible.bottom), this.toViewX(visible.right), this.toViewY(visible.top), this.paint);
        if (this.pois != null) {
            this.paint.setColor(Color.RED);
            for (Object poi : this.pois) {
                GeoPoint position = ((Poi) poi).getPosition();
                // The dot radius is 4 dp, converted to pixels by the screen density.
                canvas.drawCircle(this.toViewX(position.x), this.toViewY(position.y), 4 * density, this.paint);
            }
        }
    }

    private void reportPoint(float viewX, float viewY) {
        // The layout is recomputed so the tap uses the current bounds. A tap in the margin outside
        // the image is ignored.
        if (this.pointListener == null || !this.layoutImage() || !this.imageRect.contains(viewX, viewY)) {
            return;
        }
        double x = this.bounds.left + (viewX - this.imageRect.left) / this.imageRect.width() * this.bounds.width();
        // Example: bounds top 0 and bottom 500, an image 200 px tall at top 50, and a tap at view
        // y 150 gives y = 500 - 100 / 200 * 500 = 250.
        double y = this.bounds.bottom - (viewY - this.imageRect.top) / this.imageRect.height() * this.bounds.height();
        this.pointListener.onPointSelected(new GeoPoint(x, y));
    }
}
