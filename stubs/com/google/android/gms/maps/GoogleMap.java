// Stand-in for Google Maps (com.google.android.gms.maps): no map tiles; a plain placeholder view records markers and camera; members as the app calls them.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A map without tiles. It keeps the markers and the camera, and draws into its host view a
 * coloured placeholder: a line with the camera target and one row per marker. Tapping a marker's
 * row stands for tapping its info window. Camera listeners are called on the main looper after
 * each camera move.
 */
public final class GoogleMap {

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveCanceledListener {
        void onCameraMoveCanceled();
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final Context context;
    private final TextView cameraLabel;
    private final LinearLayout markerRows;
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0.0, 0.0), 2.0f);
    private boolean myLocationEnabled;
    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnCameraMoveListener cameraMoveListener;
    /**
     * Stored but never called here, since every camera move finishes at once; the Maps SDK calls
     * it when a camera move is interrupted.
     */
    private OnCameraMoveCanceledListener cameraMoveCanceledListener;
    private OnInfoWindowClickListener infoWindowClickListener;

    /** Draws the placeholder into host, replacing what it held. */
    GoogleMap(FrameLayout host) {
        context = host.getContext();
        host.removeAllViews();
        host.setBackgroundColor(Color.rgb(0xD8, 0xEA, 0xD2));

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(8);
        column.setPadding(pad, pad, pad, pad);

        cameraLabel = new TextView(context);
        cameraLabel.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        column.addView(cameraLabel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ScrollView scroll = new ScrollView(context);
        markerRows = new LinearLayout(context);
        markerRows.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(markerRows, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        column.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        host.addView(column, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        showCamera();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        addRow(marker);
        return marker;
    }

    /** Removes every marker. */
    public void clear() {
        markers.clear();
        markerRows.removeAllViews();
    }

    /** The markers now on the map, oldest first. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        applyCamera(update);
    }

    /** As moveCamera: there is nothing to animate on the placeholder. */
    public void animateCamera(CameraUpdate update) {
        applyCamera(update);
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only stores the flag: no location dot is drawn and no permission is checked, whereas the
        // Maps SDK throws SecurityException without location permission.
        this.myLocationEnabled = enabled;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        this.cameraIdleListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        this.cameraMoveStartedListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        this.cameraMoveListener = listener;
    }

    public void setOnCameraMoveCanceledListener(OnCameraMoveCanceledListener listener) {
        this.cameraMoveCanceledListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        this.infoWindowClickListener = listener;
    }

    private void applyCamera(CameraUpdate update) {
        float zoom = update.zoom != null ? update.zoom : cameraPosition.zoom;
        cameraPosition = new CameraPosition(update.target, zoom);
        showCamera();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (cameraMoveStartedListener != null) {
                cameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
            }
            if (cameraMoveListener != null) {
                // Called once per move here; the Maps SDK may call it many times while the camera
                // moves.
                cameraMoveListener.onCameraMove();
            }
            if (cameraIdleListener != null) {
                cameraIdleListener.onCameraIdle();
            }
        });
    }

    private void showCamera() {
        LatLng target = cameraPosition.target;
        cameraLabel.setText(String.format(java.util.Locale.US, "แผนที่: %.6f, %.6f (zoom %.0f)",
                target.latitude, target.longitude, cameraPosition.zoom));
    }

    private void addRow(final Marker marker) {
        TextView row = new TextView(context);
        String title = marker.getTitle();
        LatLng position = marker.getPosition();
        String where = position == null ? "" : String.format(java.util.Locale.US, "%.5f, %.5f", position.latitude, position.longitude);
        row.setText(title == null || title.isEmpty() ? where : title + "\n" + where);
        row.setTextColor(Color.BLACK);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(6), 0, dp(6));
        if (marker.getIcon() != null) {
            try {
                Drawable icon = ContextCompat.getDrawable(context, marker.getIcon().getResourceId());
                if (icon != null) {
                    icon.setBounds(0, 0, dp(24), dp(24));
                    row.setCompoundDrawables(icon, null, null, null);
                    row.setCompoundDrawablePadding(dp(8));
                }
            } catch (RuntimeException e) {
                // an icon that cannot be loaded is left out
            }
        }
        row.setOnClickListener(v -> {
            if (infoWindowClickListener != null) {
                infoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        markerRows.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
