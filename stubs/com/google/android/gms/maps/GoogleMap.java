/* Stand-in for Google Maps (play-services-maps): plain code for the members this app calls. */
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A map on a plain background, one colour per map type, in Web Mercator: at zoom z the world is
 * 256 * 2^z dp wide. The zoom stays within 2 and 21. Panning is the only gesture.
 */
public final class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    /**
     * Each map type only fills the view with one colour, where the real map draws map tiles (and
     * none for MAP_TYPE_NONE).
     */
    private static final int[] BACKGROUNDS = {
            0xffeeeeee, 0xfff2efe9, 0xff3b4a35, 0xffe4e0cc, 0xff4b5a45 };
    private static final double EARTH_RADIUS = 6378137;
    private static final double MAX_LATITUDE = 85.05112878;

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final float density;
    private final int touchSlop;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Polyline> lines = new ArrayList<>();
    private int mapType;
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private OnCameraMoveListener cameraMoveListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private OnPolylineClickListener polylineClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoMarker;
    private View infoView;
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    GoogleMap(View view, int mapType) {
        this.view = view;
        this.mapType = mapType;
        density = view.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    /**
     * The camera changes at once; move and idle are reported afterwards through the main looper.
     */
    public void moveCamera(CameraUpdate update) {
        if (update.target != null)
            target = new LatLng(
                    Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, update.target.latitude)),
                    update.target.longitude);
        if (!Float.isNaN(update.zoom))
            zoom = Math.max(2, Math.min(21, update.zoom));
        view.invalidate();
        handler.post(() -> {
            if (cameraMoveListener != null)
                cameraMoveListener.onCameraMove();
            if (cameraIdleListener != null)
                cameraIdleListener.onCameraIdle();
        });
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public Projection getProjection() {
        final double size = worldSize(), cy = worldY(target.latitude);
        final double halfWidth = Math.min(180, view.getWidth() / 2.0 / size * 360);
        final double halfHeight = view.getHeight() / 2.0;
        final double west = halfWidth == 180 ? -180 : target.longitude - halfWidth;
        final double east = halfWidth == 180 ? Math.nextDown(180.0) : target.longitude + halfWidth;
        final LatLng southwest = new LatLng(latitude(Math.min(size, cy + halfHeight)), west);
        final LatLng northeast = new LatLng(latitude(Math.max(0, cy - halfHeight)), east);
        return new Projection(new VisibleRegion(new LatLngBounds(southwest, northeast)));
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options, view);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        final Circle circle = new Circle(options, view);
        circles.add(circle);
        view.invalidate();
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        final Polyline line = new Polyline(options, view, lines);
        lines.add(line);
        view.invalidate();
        return line;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        polylineClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
        infoMarker = null;
        view.invalidate();
    }



    /* *************************************************
     * projection, drawing and touches (for MapView)
     */

    private double worldSize() {
        return 256 * density * Math.pow(2, zoom);
    }

    private double worldX(double longitude) {
        return (longitude + 180) / 360 * worldSize();
    }

    private double worldY(double latitude) {
        final double sin = Math.sin(Math.toRadians(
                Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
    }

    private double latitude(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / worldSize()))));
    }

    /**
     * The shorter way round the world from one x to another.
     */
    private double wrapped(double dx) {
        final double size = worldSize();
        return dx - size * Math.floor(dx / size + .5);
    }

    /**
     * Screen positions of the points as x, y pairs; each point is placed the shorter way round
     * from the one before.
     */
    private float[] screen(List<LatLng> points) {
        final float[] result = new float[2 * points.size()];
        final double cy = worldY(target.latitude) - view.getHeight() / 2.0;
        double x = view.getWidth() / 2.0, lastLongitude = target.longitude;
        for (int i = 0; i < points.size(); i++) {
            final LatLng point = points.get(i);
            x += wrapped(worldX(point.longitude) - worldX(lastLongitude));
            lastLongitude = point.longitude;
            result[2 * i] = (float) x;
            result[2 * i + 1] = (float) (worldY(point.latitude) - cy);
        }
        return result;
    }

    private float[] screen(LatLng point) {
        return screen(Collections.singletonList(point));
    }

    /**
     * null for a marker without icon
     */
    private RectF iconBounds(Marker marker) {
        final Bitmap icon = marker.getIconBitmap();
        if (icon == null)
            return null;
        final float[] xy = screen(marker.getPosition());
        final float left = xy[0] - marker.getAnchorU() * icon.getWidth();
        final float top = xy[1] - marker.getAnchorV() * icon.getHeight();
        return new RectF(left, top, left + icon.getWidth(), top + icon.getHeight());
    }

    void draw(Canvas canvas) {
        canvas.drawColor(BACKGROUNDS[mapType]);
        for (Circle circle : circles)
            if (circle.isVisible()) {
                final float[] xy = screen(circle.getCenter());
                final float radius = (float) (circle.getRadius() * worldSize() / (2 * Math.PI
                        * EARTH_RADIUS * Math.cos(Math.toRadians(circle.getCenter().latitude))));
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(circle.getFillColor());
                canvas.drawCircle(xy[0], xy[1], radius, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(circle.getStrokeColor());
                paint.setStrokeWidth(circle.getStrokeWidth());
                canvas.drawCircle(xy[0], xy[1], radius, paint);
            }
        for (Polyline line : lines)
            if (line.isVisible() && line.getPoints().size() > 1) {
                final float[] xy = screen(line.getPoints());
                final Path path = new Path();
                path.moveTo(xy[0], xy[1]);
                for (int i = 2; i < xy.length; i += 2)
                    path.lineTo(xy[i], xy[i + 1]);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(line.getColor());
                paint.setStrokeWidth(line.getWidth());
                canvas.drawPath(path, paint);
            }
        Marker shown = null;
        for (Marker marker : markers)
            if (marker.isVisible()) {
                final RectF bounds = iconBounds(marker);
                if (bounds != null)
                    canvas.drawBitmap(marker.getIconBitmap(), bounds.left, bounds.top, null);
                if (marker.isInfoWindowShown())
                    shown = marker;
            }
        drawInfoWindow(canvas, shown);
    }

    /**
     * The adapter's view is fetched once per shown marker and drawn with its bottom center at the
     * top center of the icon.
     */
    private void drawInfoWindow(Canvas canvas, Marker marker) {
        if (marker != infoMarker) {
            infoMarker = marker;
            infoView = null;
            if (marker != null && infoWindowAdapter != null) {
                // A view from getInfoContents is drawn bare here, while the real map puts it
                // inside its default info window frame.
                infoView = infoWindowAdapter.getInfoWindow(marker);
                if (infoView == null)
                    infoView = infoWindowAdapter.getInfoContents(marker);
            }
            if (infoView != null) {
                final int unspecified = View.MeasureSpec.makeMeasureSpec(0,
                                                            View.MeasureSpec.UNSPECIFIED);
                infoView.measure(unspecified, unspecified);
                infoView.layout(0, 0, infoView.getMeasuredWidth(), infoView.getMeasuredHeight());
            }
        }
        if (infoView != null) {
            final RectF bounds = iconBounds(marker);
            final float[] xy = screen(marker.getPosition());
            canvas.save();
            canvas.translate(xy[0] - infoView.getWidth() / 2f,
                             (bounds == null ? xy[1] : bounds.top) - infoView.getHeight());
            infoView.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * A tap goes to the topmost marker under it, else to a clickable line within 8 dp, else to
     * the map. A drag pans the camera and reports each move, and idle when it ends.
     */
    boolean onTouchEvent(MotionEvent event) {
        // Only single-pointer events are read, so there is no pinch, double-tap zoom, tilt or
        // rotation as in the real map.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging)
                    dragging = Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop;
                if (dragging) {
                    pan(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!dragging)
                    tap(event.getX(), event.getY());
                // fall through
            case MotionEvent.ACTION_CANCEL:
                if (dragging)
                    handler.post(() -> {
                        if (cameraIdleListener != null)
                            cameraIdleListener.onCameraIdle();
                    });
                dragging = false;
                break;
            default:
                return false;
        }
        return true;
    }

    private void pan(float dx, float dy) {
        final double size = worldSize();
        final double y = Math.max(0, Math.min(size, worldY(target.latitude) - dy));
        target = new LatLng(latitude(y), (worldX(target.longitude) - dx) / size * 360 - 180);
        view.invalidate();
        if (cameraMoveListener != null)
            cameraMoveListener.onCameraMove();
    }

    private void tap(float x, float y) {
        for (int i = markers.size() - 1; i >= 0; i--) {
            final Marker marker = markers.get(i);
            final RectF bounds = marker.isVisible() ? iconBounds(marker) : null;
            if (bounds != null && bounds.contains(x, y)) {
                // The listener's result is ignored, and with no listener nothing happens. In the
                // real map, false or no listener lets the default run: the camera moves to the
                // marker and its info window opens.
                if (markerClickListener != null)
                    markerClickListener.onMarkerClick(marker);
                return;
            }
        }
        if (polylineClickListener != null)
            for (int i = lines.size() - 1; i >= 0; i--) {
                final Polyline line = lines.get(i);
                if (line.isVisible() && line.isClickable()) {
                    final float[] xy = screen(line.getPoints());
                    for (int j = 2; j < xy.length; j += 2)
                        if (distance(x, y, xy[j - 2], xy[j - 1], xy[j], xy[j + 1]) <= 8 * density) {
                            polylineClickListener.onPolylineClick(line);
                            return;
                        }
                }
            }
        if (mapClickListener != null) {
            final double size = worldSize();
            final double wx = worldX(target.longitude) + x - view.getWidth() / 2.0;
            final double wy = worldY(target.latitude) + y - view.getHeight() / 2.0;
            mapClickListener.onMapClick(new LatLng(latitude(wy), wx / size * 360 - 180));
        }
    }

    /**
     * Distance of (x, y) from the segment (ax, ay) to (bx, by).
     */
    private static double distance(float x, float y, float ax, float ay, float bx, float by) {
        final double dx = bx - ax, dy = by - ay, length2 = dx * dx + dy * dy;
        final double t = length2 == 0 ? 0
                : Math.max(0, Math.min(1, ((x - ax) * dx + (y - ay) * dy) / length2));
        return Math.hypot(x - ax - t * dx, y - ay - t * dy);
    }
}
