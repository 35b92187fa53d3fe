package com.jgdelval.rutando.visita_plasencia.SKView_04.MapRef;

import android.content.Context;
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
import android.view.ViewConfiguration;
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

/**
 * Overview of the whole guide map: the reference image fitted into the view, a dot per POI and the
 * main map's visible area. A tap reports the map point under it.
 */
public class MapRefFragment extends BaseFragment {

    public interface OnPointSelectedListener {
        void onPointSelected(GeoPoint point);
    }

    private OnPointSelectedListener pointListener;
    private Bitmap mapImage;
    private MapCamera camera;
    private List pois;
    private MapRefView mapRefView;

    public MapRefFragment() {
    }

    public static MapRefFragment newInstance() {
        return new MapRefFragment();
    }

    public void setOnPointSelectedListener(OnPointSelectedListener listener) {
        this.pointListener = listener;
    }

    // Decoded from a stream: BitmapFactory.decodeFile's close path needs java.io opened to
    // Robolectric on Java 17.
    public void setMapImage(File file) {
        this.mapImage = null;
        if (file != null && file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                this.mapImage = BitmapFactory.decodeStream(in);
            } catch (IOException ex) {
                this.mapImage = null;
            }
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

    private void refresh() {
        if (this.mapRefView != null) {
            this.mapRefView.invalidate();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.mapRefView = new MapRefView(inflater.getContext());
        this.mapRefView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return this.mapRefView;
    }

    @Override
    public void onDestroyView() {
        this.mapRefView = null;
        super.onDestroyView();
    }

    @Override
    protected String getFragmentTag() {
        return "MapRefFragment";
    }

    private class MapRefView extends View {
        private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint dotBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint areaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint areaFillPaint = new Paint();
        private final RectF imageRect = new RectF();
        private final float density;
        private final int touchSlop;
        private float downX;
        private float downY;

        MapRefView(Context context) {
            super(context);
            this.density = context.getResources().getDisplayMetrics().density;
            this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            this.setBackgroundColor(Color.rgb(48, 48, 48));
            this.setClickable(true);
            this.dotPaint.setColor(Color.rgb(220, 30, 30));
            this.dotBorderPaint.setColor(Color.WHITE);
            this.areaPaint.setStyle(Paint.Style.STROKE);
            this.areaPaint.setStrokeWidth(2 * this.density);
            this.areaPaint.setColor(Color.rgb(30, 90, 230));
            this.areaFillPaint.setColor(Color.argb(48, 30, 90, 230));
        }

        private RectF getMapBounds() {
            RectF bounds = MapRefFragment.this.camera != null ? MapRefFragment.this.camera.getMapBounds() : null;
            return bounds != null && bounds.width() > 0 && bounds.height() > 0 ? bounds : null;
        }

        // The image (or, without one, the map bounds' shape) fitted and centred in the view.
        private boolean updateImageRect(RectF bounds) {
            float width = this.getWidth();
            float height = this.getHeight();
            float sourceWidth;
            float sourceHeight;
            if (MapRefFragment.this.mapImage != null) {
                sourceWidth = MapRefFragment.this.mapImage.getWidth();
                sourceHeight = MapRefFragment.this.mapImage.getHeight();
            } else if (bounds != null) {
                sourceWidth = bounds.width();
                sourceHeight = bounds.height();
            } else {
                return false;
            }
            if (width <= 0 || height <= 0 || sourceWidth <= 0 || sourceHeight <= 0) {
                return false;
            }
            float scale = Math.min(width / sourceWidth, height / sourceHeight);
            float left = (width - sourceWidth * scale) / 2;
            float top = (height - sourceHeight * scale) / 2;
            this.imageRect.set(left, top, left + sourceWidth * scale, top + sourceHeight * scale);
            return true;
        }

        private float toViewX(double x, RectF bounds) {
            return (float) (this.imageRect.left + (x - bounds.left) / bounds.width() * this.imageRect.width());
        }

        private float toViewY(double y, RectF bounds) {
            return (float) (this.imageRect.top + (bounds.bottom - y) / bounds.height() * this.imageRect.height());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            RectF bounds = this.getMapBounds();
            if (!this.updateImageRect(bounds)) {
                return;
            }
            if (MapRefFragment.this.mapImage != null) {
                canvas.drawBitmap(MapRefFragment.this.mapImage, null, this.imageRect, this.imagePaint);
            }
            if (bounds == null) {
                return;
            }
            canvas.save();
            canvas.clipRect(this.imageRect);
            RectF visible = MapRefFragment.this.camera.getVisibleBounds();
            if (visible != null) {
                RectF area = new RectF(this.toViewX(visible.left, bounds), this.toViewY(visible.bottom, bounds),
                        this.toViewX(visible.right, bounds), this.toViewY(visible.top, bounds));
                canvas.drawRect(area, this.areaFillPaint);
                canvas.drawRect(area, this.areaPaint);
            }
            if (MapRefFragment.this.pois != null) {
                float radius = 4 * this.density;
                for (Object item : MapRefFragment.this.pois) {
                    GeoPoint position = item instanceof Poi ? ((Poi) item).getPosition() : null;
                    if (position != null) {
                        float x = this.toViewX(position.x, bounds);
                        float y = this.toViewY(position.y, bounds);
                        canvas.drawCircle(x, y, radius + this.density, this.dotBorderPaint);
                        canvas.drawCircle(x, y, radius, this.dotPaint);
                    }
                }
            }
            canvas.restore();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    this.downX = event.getX();
                    this.downY = event.getY();
                    return true;
                case MotionEvent.ACTION_UP:
                    if (Math.abs(event.getX() - this.downX) <= this.touchSlop && Math.abs(event.getY() - this.downY) <= this.touchSlop) {
                        this.performClick();
                        this.reportPoint(event.getX(), event.getY());
                    }
                    return true;
                default:
                    return true;
            }
        }

        private void reportPoint(float viewX, float viewY) {
            RectF bounds = this.getMapBounds();
            if (MapRefFragment.this.pointListener == null || bounds == null || !this.updateImageRect(bounds)
                    || !this.imageRect.contains(viewX, viewY)) {
                return;
            }
            double x = bounds.left + (viewX - this.imageRect.left) / this.imageRect.width() * bounds.width();
            double y = bounds.bottom - (viewY - this.imageRect.top) / this.imageRect.height() * bounds.height();
            MapRefFragment.this.pointListener.onPointSelected(new GeoPoint(x, y));
        }
    }
}
