package com.torbetec.android.basis.peak.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.fragments.SelfieCameraFragment;
import com.torbetec.android.basis.peak.fragments.SelfieGalleryFragment;
import com.torbetec.android.basis.peak.fragments.SelfieViewPagerFragment;

/**
 * Photo finish: hosts the selfie fragments in one container. It opens on the camera (which reads
 * "activity_id_extra" from this intent), or on the gallery when started with the action
 * "selfie_gallery_action". The camera hands over to the ranking screen itself; the ranking screen
 * comes back through showGallery, the camera's menu through openGallery, and the gallery through
 * the Callback methods.
 */
public class SelfieActivity extends BasisActivity implements SelfieGalleryFragment.Callback {

    private static final String GALLERY_ACTION = "selfie_gallery_action";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showMessage(R.string.selfie_title);

        setContentView(R.layout.selfie_activity);

        // On a re-creation the fragment manager restores the shown fragment itself.
        if (savedInstanceState == null) {
            if (GALLERY_ACTION.equals(getIntent().getAction())) {
                showGallery();
            } else {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, new SelfieCameraFragment())
                        .commit();
            }
        }
    }

    /**
     * From the camera: the gallery goes on top, so Back returns to the camera.
     */
    public void openGallery() {
        show(new SelfieGalleryFragment(), true);
    }

    /**
     * After a photo was rated: the camera and ranking screens are dropped and only the gallery
     * stays.
     */
    public void showGallery() {
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        show(new SelfieGalleryFragment(), false);
    }

    @Override
    public void openCamera() {
        show(new SelfieCameraFragment(), true);
    }

    @Override
    public void onSelfieSelected(String absolutePath) {
        final SelfieViewPagerFragment fragment = new SelfieViewPagerFragment();
        final Bundle args = new Bundle();
        args.putString("starting_position_viewpager", absolutePath);
        fragment.setArguments(args);
        show(fragment, true);
    }

    private void show(Fragment fragment, boolean addToBackStack) {
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
