/*
 * Shows one selfie with a smiley rating scale and its label, reading the image path from the
 * fragment arguments. A path under "file_path" is a fresh photo: the rating starts at 8 and can be
 * changed, and the menu action tracks the rating, renames the file with the rating appended,
 * processes it when storage permissions are held, and asks SelfieActivity to show the gallery. A
 * path under "file_path_gallery" is an already ranked photo: the rating is read back from its
 * name, the view is locked, and no menu is shown. Views are looked up in onCreateView and first
 * used in onStart, so that order must hold.
 */
package com.torbetec.android.basis.peak.fragments;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.activity.SelfieActivity;
import com.torbetec.android.basis.peak.util.BasisFileUtil;
import com.torbetec.android.basis.peak.util.PermissionsUtil;
import com.torbetec.android.basis.peak.util.Tracking;
import com.torbetec.android.basis.peak.view.SelfieRankingView;
import com.torbetec.android.core.Log;

import java.io.File;

@SuppressWarnings("unused")
public class SelfieRankingFragment extends BasisFragment {

    private static final String TAG = SelfieRankingFragment.class.getSimpleName();

    private TextView rankingText = null;
    private SelfieRankingView rankingView = null;
    /**
     * Current selection on the 1 to 8 scale, kept up to date by smileyListener and written into
     * the file name on the menu action.
     */
    private int rating = 8;
    private ImageView portraitView;
    /**
     * Set in onStart from the argument key and read again by both menu methods.
     */
    private boolean fromGallery = false;
    // Set once the default rating has been applied, so a later onStart keeps the user's choice.
    private boolean ratingInitialized = false;

    // Full absolute path to the image.
    private String filePath;

    public SelfieRankingFragment() {
    }

    @Override
    public void onStart() {
        super.onStart();
        String bitmapPath = "";
        Bundle b = getArguments();
        if (!(b == null)) {
            if (b.containsKey("file_path_gallery")) {
                bitmapPath = b.getString("file_path_gallery");
                fromGallery = true;
            }

            // Checked second, so if both keys are present "file_path" wins and the photo is
            // treated as fresh.
            if (b.containsKey("file_path")) {
                bitmapPath = b.getString("file_path");
                fromGallery = false;
            }
        }

        /*
         * The actual path to the file, including the filename. This is used in order
         * to rename the image.
         */
        filePath = bitmapPath;
        rankingView.setSmileyListener(smileyListener);
        rankingView.setLocked(fromGallery);

        // If coming from Gallery, the file name is appended the rating and is obtained by using getRatingFromString.
        // If coming from the Selfie activity, default rating will be 8.
        if (fromGallery) {
            // Gallery files carry the rating in their name as built by the rename below, for
            // example "IMG_5.jpg" for rating 5.
            rating = BasisFileUtil.getRatingFromString(bitmapPath);
        } else if (!ratingInitialized) {
            rating = 8;
        }
        ratingInitialized = true;
        rankingView.setLevel(rating);
        rankingText.setText(getSmileyText(rating));

        Bitmap bitmap = BitmapFactory.decodeFile(bitmapPath);
        portraitView.setImageBitmap(bitmap);

        // Only requests the storage permissions; the image has already been shown above whatever
        // the outcome.
        if (!onComplete()) {
            PermissionsUtil.requestPermissions(getActivity(), 1003);
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.selfie_ranking_layout, container, false);
        rankingText = (TextView) root.findViewById(R.id.selfie_ranking_text);
        rankingView = (SelfieRankingView) root.findViewById(R.id.selfie_ranking_view);
        portraitView = (ImageView) root.findViewById(R.id.selfie_ranking_portrait);
        return root;
    }

    /**
     * Updates the label first and then stores the selection, which is the value the menu action
     * later writes into the file name.
     */
    private final SelfieRankingView.SmileyListener smileyListener = new SelfieRankingView.SmileyListener() {

        @Override
        public void onSmileySelected(final int selection) {
            rankingText.setText(getSmileyText(selection));
            rating = selection;
        }
    };

    /**
     * Maps the scale 8 down to 1 onto label strings; any value outside 2 to 8, such as 0 or 9,
     * falls to the case 1 text.
     */
    @SuppressWarnings("unused")
    private String getSmileyText(int selection) {
        final String text;
        switch (selection) {
            case 8:
                text = getResources().getString(R.string.smiley_totally_awesome);
                break;

            case 7:
                text = getResources().getString(R.string.smiley_fantastic);
                break;

            case 6:
                text = getResources().getString(R.string.smiley_fine);
                break;

            case 5:
                text = getResources().getString(R.string.smiley_sore_but_good);
                break;

            case 4:
                text = getResources().getString(R.string.smiley_ok);
                break;

            case 3:
                text = getResources().getString(R.string.smiley_eeh);
                break;

            case 2:
                text = getResources().getString(R.string.smiley_exhausted);
                break;

            case 1:
            default:
                text = getResources().getString(R.string.smiley_no_more);
                break;
        }

        return text;
    }

    /**
     * True only when both write and read external storage permissions are granted.
     */
    private boolean onComplete() {
        return PermissionsUtil.hasPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) && PermissionsUtil.hasPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        //If coming from the gallery, no action buttons will be shown.
        if (!fromGallery) {
            inflater.inflate(R.menu.selfie_ranking_menu, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // In gallery mode no item is handled here; every selection goes to the superclass.
        if (!fromGallery) {
            switch (item.getItemId()) {
                case R.id.option_gallery:
                    //Analytics.
                    Pair<String, Object> event1 = Pair.create("PhotoRating", (Object) rating);
                    Tracking.trackEventPairs("SmileMeterClickthrough", event1);

                    // Rename the file so its name includes the rating
                    File dir = BasisFileUtil.getSelfieDirectory(getActivity().getApplicationContext());
                    File file = new File(filePath);
                    // With rating 5, "IMG.jpg" becomes "IMG_5.jpg"; every ".jpg" in the name is
                    // replaced, and a name without one keeps its original name in the selfie
                    // directory.
                    String newFileName = file.getName().replace(".jpg", "_" + rating + ".jpg");
                    File uploadFile = new File(dir.getPath(), newFileName);
                    file.renameTo(uploadFile);

                    // The rename above has already run whatever the result of this check, so the
                    // new name exists even when processing is skipped.
                    if (!onComplete()) {
                        Log.warn(TAG, "Cannot process image rankings for lack of permissions");
                        getActivity().finish();
                    } else {
                        // Only process the image if permissions are allowed.
                        BasisFileUtil.processRankedImages(new File[]{uploadFile});
                    }

                    ((SelfieActivity)getActivity()).showGallery();
                    // Reports the item as consumed so the superclass does not also handle it.
                    return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }
}
