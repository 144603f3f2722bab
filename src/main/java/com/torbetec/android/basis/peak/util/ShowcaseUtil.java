package com.torbetec.android.basis.peak.util;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.R;

import java.lang.ref.WeakReference;

/**
 * Utility class to help with showing showcase views.
 */
public class ShowcaseUtil {

    /**
     * Held weakly so a dismissed or detached showcase can be garbage collected. A null field or a
     * cleared reference both mean nothing is showing.
     */
    private static WeakReference<ShowcaseView> activeShowcase = null;

    private static boolean isShowing() {
        return activeShowcase != null && activeShowcase.get() != null;
    }

    /**
     * True only when a showcase is live, its tag equals the id, and its own isShowing() check also passes.
     * Passing "" matches a live showcase whose tag is not a String.
     */
    private static boolean isShowingFor(String id) {
        return isShowing() && getCurrentTag().equals(id) && activeShowcase.get().isShowing();
    }

    /**
     * Returns "" rather than null, so callers can call equals on the result without a null check.
     */
    private static String getCurrentTag() {
        if (isShowing() && (activeShowcase.get().getTag() instanceof String)) {
            return (String) activeShowcase.get().getTag();
        } else {
            return "";
        }
    }

    /**
     * Dismiss the current showcase view
     */
    public static void dismissCurrent() {
        // When nothing is showing the tag is "", and isShowingFor then fails, so the call does
        // nothing.
        dismissFor(getCurrentTag());
    }

    /**
     * Dismiss the tagged showcase view
     * (if current matches)
     */
    public static void dismissFor(String tag) {
        // hide() runs before the view is taken out of its parent. The parent check covers a showcase
        // that was never attached or was already removed.
        if (isShowingFor(tag) && isShowing()) {
            activeShowcase.get().hide();
            ViewGroup parent = (ViewGroup) activeShowcase.get().getParent();
            if (parent != null) {
                parent.removeView(activeShowcase.get());
            }
        }
    }

    /**
     * Show a showcase view for a particular view. Created for use with "got it" button only.
     * @param targetView The view to wrap the showcase around.
     * @param title The title for the showcase.
     * @param message The message for the showcase.
     * @param tag The tag for this showcase.
     * @param maxShows The maximum count for which this exact showcase should be shown.
     */
    public static ShowcaseView showShowcase(Activity activity, View targetView, String title, String message, String tag, int maxShows) {
        // Passes null for the listeners and the indicator. With no indicator the position code 0
        // is never read.
        return showShowcaseWithOptions(activity, targetView, title, message, tag, maxShows, null, null, null, 0);
    }

    /**
     * Show a showcase view for a particular view. Includes some needed pieces for adding custom buttons.
     * @param targetView The view to wrap the showcase around
     * @param title The title for the showcase.
     * @param message The message for the showcase.
     * @param tag The tag for this showcase.
     * @param maxShows The maximum count for which this exact showcase should be shown.
     * @param customListener Not used.
     * @param eventListener The event listener.
     * @param indicator A drawable that should be set on the showcase.
     * @param indicatorPositionCode Where to place the indicator.
     *                              0 == over, 1 == right, 2 == below, 3 == left.
     * @return The created showcase view.
     */
    public static ShowcaseView showShowcaseWithOptions(Activity activity, View targetView, String title, String message,
                                                       String tag, int maxShows, View.OnClickListener customListener,
                                                       OnShowcaseEventListener eventListener, Drawable indicator,
                                                       int indicatorPositionCode) {
        // Stays null and is returned as null when targetView is null or the show limit has been
        // reached.
        ShowcaseView mShowcaseView = null;
        float scale = activity.getResources().getDisplayMetrics().density;

        if (targetView != null) {

            Target target = new ViewTarget(targetView);

            // If a maxShows parameter was passed in, decide whether or not to show the showcase
            boolean doNotShow;
            // -1 turns the limit off. Any other value is compared with the stored count for this
            // tag, so with maxShows 3 the fourth call and every later one return null.
            if(maxShows != -1
                    && Global.INSTANCE.persistent.getCounter(ShowcaseUtil.class, tag) >= maxShows){
                doNotShow = true;
            }
            else{
                doNotShow = false;
            }

            if(!doNotShow) {
                // The count goes up before the view is built, so a build that throws still uses up
                // one of the allowed shows.
                Global.INSTANCE.persistent.incrementCounter(ShowcaseUtil.class, tag);

                ShowcaseView.Builder builder = new ShowcaseView.Builder(activity)
                        .setTarget(target)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setStyle(R.style.Theme_Basis_ShowcaseTheme)
                        .doNotBlockTouches()
                        .hideOnTouchOutside();

                // Create the button that will go in the showcase view
                Button button = new Button(activity);
                button.setBackgroundResource(R.drawable.button_blue_bg);
                button.setText(activity.getResources().getString(R.string.got_it));
                button.setAllCaps(true);

                builder.replaceEndButton(button);

                // If there was an event listener passed in, add it as a listener
                if (eventListener != null) {
                    builder.setShowcaseEventListener(eventListener);
                }

                mShowcaseView = builder.build();

                // Tweak layout params of the button to be at the bottom center of the showcase
                RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lps.addRule(RelativeLayout.CENTER_HORIZONTAL);
                lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                lps.bottomMargin = activity.getResources().getDimensionPixelSize(R.dimen.showcase_button_bottom_margin);
                // The layout params are applied after builder.build(), so they act on the view that
                // was just built.
                mShowcaseView.setButtonPosition(lps);

                // If a custom indicator was passed in, add it over the showcased view
                if (indicator != null) {
                    ImageView indicatorView = new ImageView(activity);
                    indicatorView.setBackground(indicator);
                    // The result of this call is ignored.
                    indicator.getIntrinsicWidth();

                    int yOffset = 0;
                    int xOffset = 0;
                    int animId = 0;

                    // The shift in boundaries in given directions based on displacement of center
                    switch (indicatorPositionCode) {
                        // Codes 0 and 2 set an animation. Codes 1 and 3, and any unknown code,
                        // leave animId at 0.
                        case 0:
                            // Lifts the indicator by the inner radius plus its own height. With a
                            // 40px radius and a 20px drawable the offset is -60.
                            yOffset = -1 * ((int) (activity.getResources().getDimension(R.dimen.showcase_radius_inner)
                                    + (indicator.getIntrinsicHeight() * 1)));
                            animId = R.anim.bounce_up_cycle;
                            break;
                        case 1:
                            xOffset = indicator.getIntrinsicWidth() * 1;
                            break;
                        case 2:
                            // Pushes the indicator down by half the inner radius. A 40px radius
                            // gives +20.
                            yOffset = (int) (activity.getResources().getDimension(R.dimen.showcase_radius_inner) * 0.5);
                            animId = R.anim.bounce_down_cycle;
                            break;
                        case 3:
                            xOffset = indicator.getIntrinsicWidth() * -1;
                            break;
                    }

                    // These numbers represent the coordinates of the center of the target
                    int centerX = target.getPoint().x;
                    // The target centre is read once, at build time. A target view that has not
                    // been laid out yet gives a wrong position.
                    int centerY = target.getPoint().y;

                    // Shift the chevron to the correct position relative to the top left boundary
                    centerX -= indicator.getIntrinsicWidth() * 0.5;
                    // Moves from the centre to the top-left corner. A 20x30 drawable centred at
                    // (100,200) starts at (90,185).
                    centerY -= indicator.getIntrinsicHeight() * 0.5;

                    RelativeLayout.LayoutParams clp = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    clp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    clp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    clp.leftMargin = centerX + xOffset;
                    clp.topMargin = centerY + yOffset;

                    // For codes 1 and 3, and for unknown codes, animId is 0, and no animation is
                    // loaded.
                    if (animId != 0) {
                        indicatorView.startAnimation((AnimationUtils.loadAnimation(activity, animId)));
                    }

                    // Add the layout to the showcase
                    mShowcaseView.addView(indicatorView, clp);
                }

                // Set the tag we received
                mShowcaseView.setTag(tag);

                // Save the reference in a weak pointer
                activeShowcase = new WeakReference<ShowcaseView>(mShowcaseView);


            }
        }
        return mShowcaseView;
    }

    /**
     * Given two showcases with tags, build one of them depending on the current tag
     * and on whether or not the other one is currently showing.
     * @param currentTag The tag that was originally passed in
     * @param tag1 A tag to compare against the current one
     * @param builder1 A builder for the first tag to compare against the current tag
     * @param tag2 A second tag to compare against the current tag
     * @param builder2 A second builder for the tag to compare against the current tag
     * @return The currentTag, or one that it should be changed to
     */
    public static String pickTag(String currentTag, String tag1, ShowcaseBuilder builder1, String tag2, ShowcaseBuilder builder2) {
        String ret = currentTag;

        // The checks on tag2 and then tag1 both run. If tag1 equals tag2, the second branch reads
        // the original currentTag, not ret.
        if (currentTag.equals(tag1) && !isShowingFor(tag2)) {
            // build() returns null when the showcase was not shown, for example because its limit
            // was reached.
            if (builder1.build() != null) {
                // The first showcase was shown, so move on to the second tag
                ret = tag2;
            } else {
                // The first showcase was not shown, so try the second one instead
                builder2.build();
            }
        }

        if (currentTag.equals(tag2) && !isShowingFor(tag1)) {
            if (builder2.build() != null) {
                ret = tag1;
            } else {
                builder1.build();
            }
        }

        return ret;
    }

    /**
     * Callers delay building until the target views are attached, so the showcase is created only
     * when it should appear.
     */
    public interface ShowcaseBuilder {
        /**
         * Build a showcase. This is to be called when the views that the showcase should apply to
         * have already been added to the view state and a showcase should now be shown.
         * @return The created showcase, or null if none was shown.
         */
        public ShowcaseView build();
    }
}
