/*
 * Opens a swipeable pager over all saved selfie paths, starting at the one named by the
 * "starting_position_viewpager" argument. onCreate loads the paths and computes the start index,
 * onCreateView injects the pager, and onViewCreated then hands the paths to the adapter and moves
 * to that index. A missing argument is logged to Crashlytics and thrown from onCreate.
 */
package com.torbetec.android.basis.peak.fragments;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.crashlytics.android.Crashlytics;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.adapters.SelfieViewPagerAdapter;
import com.torbetec.android.basis.peak.util.BasisFileUtil;

import java.util.List;

public class SelfieViewPagerFragment extends BasisFragment {

	@InjectView(R.id.selfie_pager)
	ViewPager viewPager;

	private int currentIndex;

	private List<String> photoPaths;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		Bundle bundle = getArguments();
		if (bundle != null && bundle.containsKey("starting_position_viewpager")) {
			String startingPhotoPath = bundle.getString("starting_position_viewpager");

			photoPaths = BasisFileUtil.getSelfiePaths();
			if (photoPaths.isEmpty()) {
				// With an empty list the loop below runs zero times and currentIndex stays 0.
				getActivity().onBackPressed();
			}

			// Loop over photo paths and calculate the current position, so the user goes directly to it.
			for (int i = 0; i < photoPaths.size(); i++) {
				if (!photoPaths.get(i).equals(startingPhotoPath)) {
					currentIndex++;
				}

				else {
					break;
				}
			}
		}

		else {
			IllegalArgumentException e = new IllegalArgumentException("ViewPager initial position cannot be null");
			Crashlytics.logException(e);
			throw e;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.selfie_viewpager, container, false);
		ButterKnife.inject(this, view);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		viewPager.setAdapter(new SelfieViewPagerAdapter(getChildFragmentManager(), photoPaths));
		viewPager.setCurrentItem(currentIndex);
	}
}
