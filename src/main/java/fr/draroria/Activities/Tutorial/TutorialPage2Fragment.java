/*
 * Inflates the second tutorial page, which spans two scroll ranges. setAlphaView fades its texts
 * and map in while the pager leaves page one and fades them out while it moves on to page three.
 * When AppUtils.hasNavBar reports true, the content layout gets extra top and bottom margins.
 */
package fr.draroria.Activities.Tutorial;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.draroria.Extensions.AppUtils;
import fr.draroria.R;

public class TutorialPage2Fragment extends Fragment {

    /**
     * Set in onAttach, which runs before onCreateView, so adjustBottomScreen can use it during
     * view creation.
     */
    private Activity mActivity;
    private TextView rematchText1;
    private ImageView tutorialMap;
    private TextView rematchText2;
    private LinearLayout linearLayout;

    public static TutorialPage2Fragment create() {
        return new TutorialPage2Fragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tutorial_page2_fragment, container, false);
        rematchText1 = view.findViewById(R.id.rematchText1);
        tutorialMap = view.findViewById(R.id.tutorialMap);
        rematchText2 = view.findViewById(R.id.rematchText2);
        linearLayout = view.findViewById(R.id.tuto_linear);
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
     * position is the pager's left page from onPageScrolled. With position 0 the offset is used
     * directly, so 0.3 gives 0.3 as this page slides in; with position 1 it is inverted, so 0.3
     * gives 0.7 as it slides out. Other positions change nothing, and the fields exist only after
     * onCreateView.
     */
    public void setAlphaView(int position, float alpha) {
        if (position == 0) {
            rematchText1.setAlpha(alpha);
            tutorialMap.setAlpha(alpha);
            rematchText2.setAlpha(alpha);
        }
        if (position == 1) {
            tutorialMap.setAlpha(1-alpha);
            rematchText1.setAlpha(1-alpha);
            rematchText2.setAlpha(1-alpha);
        }
    }

    public void adjustBottomScreen() {

        // Sets a dptopx(70) top margin and a bottom margin of dptopx(100) plus
        // AppUtils.virtualNavBarHeight on tuto_linear; the cast requires MarginLayoutParams.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) linearLayout.getLayoutParams();
        layoutParams.setMargins(
                0, AppUtils.dptopx(70, mActivity), 0,
                AppUtils.dptopx(100, mActivity) + AppUtils.virtualNavBarHeight(mActivity.getResources()));
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.requestLayout();

    }

}
