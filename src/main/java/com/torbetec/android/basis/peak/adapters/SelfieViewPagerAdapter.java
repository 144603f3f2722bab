/*
 * Pages through saved selfies, creating one SelfieRankingFragment per file name and giving it the
 * full path under file_path_gallery. Each time a page fragment is created, a tracking event
 * records the rating parsed from that file name.
 */
package com.torbetec.android.basis.peak.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Pair;

import com.torbetec.android.basis.peak.fragments.SelfieRankingFragment;
import com.torbetec.android.basis.peak.util.BasisFileUtil;
import com.torbetec.android.basis.peak.util.Tracking;

import java.io.File;
import java.util.List;

public class SelfieViewPagerAdapter extends FragmentStatePagerAdapter {

    private final List<String> photoPaths;
    private final File selfieDir = BasisFileUtil.getPicturesSubDir("Selfie", false);

    public SelfieViewPagerAdapter(FragmentManager fm, final List<String> photoPaths) {
        super(fm);
        this.photoPaths = photoPaths;
    }

    @Override
    public Fragment getItem(final int position) {
        SelfieRankingFragment selfieRankingFragment;
        // FragmentStatePagerAdapter calls getItem only when a page needs a new fragment, so this
        // event fires on each creation, and again if a page's fragment is dropped and rebuilt.
        int ratingSampleSize = BasisFileUtil.parseSampleSize(photoPaths.get(position));
        Tracking.trackEventPairs("PhotoGalleryClickthrough",
                Pair.create("PhotoRating", ratingSampleSize));
        selfieRankingFragment = new SelfieRankingFragment();
        Bundle bundle = new Bundle();
        bundle.putString("file_path_gallery", selfieDir + "/" + photoPaths.get(position));
        selfieRankingFragment.setArguments(bundle);
        return selfieRankingFragment;
    }

    @Override
    public int getCount() {
        return photoPaths.size();
    }
}
