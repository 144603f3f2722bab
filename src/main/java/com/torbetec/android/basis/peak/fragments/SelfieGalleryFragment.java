/*
 * Shows saved selfie paths in a four-column grid, or an empty-state panel when there are none. The
 * host activity must implement Callback, which onAttach checks, and the adapter receives that
 * callback for selfie and camera actions. onCreateView needs read storage permission: without it,
 * it requests permission and finishes the activity instead of filling the grid. The options menu
 * has a camera item that is visible only in debug mode and a done item that closes the activity.
 */
package com.torbetec.android.basis.peak.fragments;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.crashlytics.android.Crashlytics;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.adapters.SelfieGalleryAdapter;
import com.torbetec.android.basis.peak.util.BasisFileUtil;
import com.torbetec.android.basis.peak.util.PermissionsUtil;
import com.torbetec.android.core.Log;

import java.util.List;

public class SelfieGalleryFragment extends BasisFragment {

    private static final String TAG = SelfieGalleryFragment.class.getSimpleName();

    @InjectView(R.id.gallery_grid)
    public RecyclerView galleryGrid;

    private SelfieGalleryAdapter adapter;

    private Callback callback;

    @InjectView(R.id.empty_view)
    public RelativeLayout emptyView;

    /**
     * Contract the host activity fulfils: openCamera is called from the camera menu item, and
     * onSelfieSelected receives an absolute file path.
     */
    public interface Callback {
        public void openCamera();
        public void onSelfieSelected(String absolutePath);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A failed cast is logged to Crashlytics and rethrown as IllegalArgumentException naming
        // the activity's class, so a wrong host fails as soon as it attaches.
        try {
            callback = (Callback) activity;
        } catch (ClassCastException e) {
            IllegalArgumentException ie = new IllegalArgumentException("Activity does not implement SelfieGalleryAdapter.Callback: " + activity.getClass().getName());
            Crashlytics.logException(ie);
            throw ie;
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected below would never be called
        // for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.gallery_layout, container, false);
        // Injection must run before galleryGrid and emptyView are touched below; until then both
        // fields are null.
        ButterKnife.inject(this, root);

        final int numColumns = 4;
        GridLayoutManager glm = new GridLayoutManager(getActivity(), numColumns);
        galleryGrid.setLayoutManager(glm);

        // Request code 1003 is also used by the ranking fragment; in this branch the adapter field
        // stays null and the grid gets no adapter.
        if (!PermissionsUtil.hasPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Log.warn(TAG, "Do not have permission to read contacts. Was it turned off?");
            PermissionsUtil.requestPermissions(getActivity(), 1003);
            getActivity().finish();
        }

        else {
            List<String> filePaths = BasisFileUtil.getSelfiePaths();
            galleryGrid.setAdapter(new SelfieGalleryAdapter(getActivity(), callback, filePaths));
            adapter = new SelfieGalleryAdapter(getActivity(), callback, filePaths);
            galleryGrid.setAdapter(adapter);

            // Exactly one of the grid and the empty panel is visible; an empty path list shows the
            // panel.
            if (filePaths.isEmpty()) {
                galleryGrid.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }

            else {
                galleryGrid.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }

        }
        return root;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.selfie_gallery_menu, menu);
        final MenuItem item = menu.findItem(R.id.option_gallery_camera_fragment);
        // The camera entry is shown only while the persisted debug mode flag is on.
        item.setVisible(Global.INSTANCE.persistent.isDebugMode());
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Starts true and is cleared only by the default branch, so false tells the framework the
        // item was not consumed here.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.option_gallery_camera_fragment:
                callback.openCamera();
                break;

            case R.id.option_gallery_done:
                getActivity().finish();
                break;

            default:
                handled = false;
                break;
        }

        return handled;
    }
}
