/*
 * Inflates the first tutorial page, whose logo and two texts TutorialActivity fades out through
 * setAlphaView while the pager scrolls toward page two. When AppUtils.hasNavBar reports true, the
 * lower text gets a larger bottom margin.
 */
package fr.draroria.Activities.Tutorial;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.draroria.Extensions.AppUtils;
import fr.draroria.R;

public class TutorialPage1Fragment extends Fragment {

    /**
     * Set in onAttach, which runs before onCreateView, so adjustBottomScreen can use it during
     * view creation.
     */
    private Activity mActivity;
    private TextView rematchText1;
    private TextView rematchText2;
    private ImageView rematchLogo;

    public static TutorialPage1Fragment create() {
        return new TutorialPage1Fragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tutorial_page1_fragment, container, false);
        rematchLogo = view.findViewById(R.id.rematchLogo);
        rematchText1 = view.findViewById(R.id.rematchText1);
        rematchText2 = view.findViewById(R.id.rematchText2);
        if (AppUtils.hasNavBar(getResources())) {
            adjustBottomScreen();
        }
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }


    @Override
    public void onResume() {
        super.onResume();

    }


    @Override
    public void onDestroy() {

        super.onDestroy();

    }

    @Override
    public void onPause() {

        super.onPause();

    }

    /**
     * Maps scroll offset to opacity inversely: offset 0 leaves the views opaque, 0.25 gives 0.75
     * and 1 hides them. Requires onCreateView to have run, since the fields are set there.
     */
    public void setAlphaView(float alpha) {
        rematchLogo.setAlpha(1-alpha);
        rematchText1.setAlpha(1-alpha);
        rematchText2.setAlpha(1-alpha);
    }

    public void adjustBottomScreen() {

        // The bottom margin is dptopx(110) plus AppUtils.virtualNavBarHeight; the cast needs
        // MarginLayoutParams from the parent layout.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) rematchText2.getLayoutParams();
        layoutParams.setMargins(
                0, 0, 0,
                AppUtils.dptopx(110, mActivity) + AppUtils.virtualNavBarHeight(mActivity.getResources()));
        rematchText2.setLayoutParams(layoutParams);
        rematchText2.requestLayout();

    }

}
