/*
 * Shows saved selfies from the Selfie pictures folder in a recycler view, one item per file name
 * in photoPaths. Binding an item reads a rating from the file name and uses it to pick the padding
 * around the portrait. Picasso then loads the file at a square size scaled by screen density and
 * clips it to a circle. Tapping an item passes its file name to the gallery callback.
 */
package com.torbetec.android.basis.peak.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.SelfieConstants;
import com.torbetec.android.basis.peak.fragments.SelfieGalleryFragment;
import com.torbetec.android.basis.peak.util.BasisFileUtil;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.util.List;

public class SelfieGalleryAdapter extends RecyclerView.Adapter {


    /**
     * Screen density, read once in the constructor; it scales both the padding and the loaded
     * image size.
     */
    private float density = 0f;
    private SelfieGalleryFragment.Callback callback;
    private Context context;
    private final List<String> photoPaths;
    /**
     * Folder against which the names in photoPaths are resolved when loading.
     */
    private final File selfieDir = BasisFileUtil.getPicturesSubDir("Selfie", false);

    public SelfieGalleryAdapter(final Context context, SelfieGalleryFragment.Callback callback, final List<String> photoPaths) {
        this.photoPaths = photoPaths;
        this.context = context;
        this.callback = callback;
        density = context.getResources().getDisplayMetrics().density;
    }

    public class SelfieGalleryHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        ImageView portraitImage;
        private View rootView;
        /**
         * Used by onClick to reach the callback and the path list.
         */
        private SelfieGalleryAdapter adapter = SelfieGalleryAdapter.this;

        public SelfieGalleryHolder(final View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            rootView = itemView;
            ButterKnife.inject(this, rootView); }

        @Override
        public void onClick(final View v) {
            // Looks up the file name at the holder's position when it is clicked.
            adapter.callback.onSelfieSelected(adapter.photoPaths.get(getPosition()));
        }
    }

    /**
     * Clips a bitmap to a circle.
     */
    private static class SelfieTransformation implements Transformation {

        /**
         * The sample value the transformation was built for, which also serves as its cache key.
         */
        private int rating;

        SelfieTransformation(float density, int sample) {
            this.rating = sample;
        }

        @Override
        public Bitmap transform(final Bitmap src) {
            // Draws a filled circle on a new bitmap of the same size, then draws the source with
            // SRC_IN, so only pixels inside the circle keep the image.
            Bitmap output = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();
            paint.setColor(-12434878);
            Canvas canvas = new Canvas(output);
            // The centre and radius both use the width, so the circle exactly fills a square
            // bitmap.
            canvas.drawCircle(output.getWidth() / 2, output.getWidth() / 2, output.getWidth() / 2, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(src, 0, 0, paint);
            // Picasso expects a transformation that returns a new bitmap to recycle the source.
            src.recycle();
            return output;
        }

        @Override
        public String key() {
            // Picasso folds this key into its cache key, so transformed images are cached per
            // rating alongside the file and size.
            return String.valueOf(rating);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SelfieGalleryHolder selfieGalleryHolder = (SelfieGalleryHolder) holder;

        String selfieName = photoPaths.get(position);
        // Rating parsed from the file name; it must lie between 1 and the length of thresholds,
        // since it indexes thresholds[rating - 1].
        int rating = BasisFileUtil.parseSampleSize(selfieName);
        // Padding follows the threshold for the rating: rating 1 uses thresholds[0] times density,
        // so a density of 2 doubles it.
        int paddingRating = (int) (density * SelfieConstants.thresholds[rating - 1]);
        selfieGalleryHolder.portraitImage.setPadding(paddingRating, paddingRating, paddingRating, paddingRating);

        // Square target of 100 times density pixels, cropped to the centre, then clipped to a
        // circle by the transformation.
        Picasso.with(context).load(new File(selfieDir +"/" + selfieName))
                .centerCrop()
                .resize((int)(density * 100), (int)(density * 100))
                .transform(new SelfieGalleryAdapter.SelfieTransformation(density, rating))
                .into(selfieGalleryHolder.portraitImage);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.image_gallery_view_item, parent, false);
        return new SelfieGalleryHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return photoPaths.size();
    }
    
}
