/*
 * Inflates the last tutorial page with three texts and two images, which TutorialActivity fades in
 * through setAlphaView as the pager scrolls from page two. When AppUtils.hasNavBar reports true,
 * the content layout gets extra top and bottom margins.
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

public class TutorialPage3Fragment extends Fragment {

    /**
     * Set in onAttach, which runs before onCreateView, so adjustBottomScreen can use it during
     * view creation.
     */
    private Activity mActivity;
    private TextView rematchText1;
    private TextView rematchText2;
    private TextView rematchText3;
    private ImageView phoneImg;
    private ImageView buttonImg;
    private LinearLayout linearLayout;

    public static TutorialPage3Fragment create() {
        return new TutorialPage3Fragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tutorial_page3_fragment, container, false);
        rematchText1 = view.findViewById(R.id.rematchText1);
        rematchText2 = view.findViewById(R.id.rematchText2);
        rematchText3 = view.findViewById(R.id.rematchText3);
        phoneImg = view.findViewById(R.id.tutorialphone);
        buttonImg = view.findViewById(R.id.tutorial_button);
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
     * Uses the scroll offset directly as opacity, the inverse of page one: offset 0 hides all five
     * views, 0.6 shows them at 0.6 and 1 makes them opaque. The fields exist only after
     * onCreateView.
     */
    public void setAlphaView(float alpha) {
        rematchText1.setAlpha(alpha);
        rematchText2.setAlpha(alpha);
        rematchText3.setAlpha(alpha);
        phoneImg.setAlpha(alpha);
        buttonImg.setAlpha(alpha);
    }

    public void adjustBottomScreen() {

        // Top margin dptopx(70) and bottom margin dptopx(100) plus AppUtils.virtualNavBarHeight,
        // the same values page two uses; the cast requires MarginLayoutParams.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) linearLayout.getLayoutParams();
        layoutParams.setMargins(
                0, AppUtils.dptopx(70, mActivity), 0,
                AppUtils.dptopx(100, mActivity) + AppUtils.virtualNavBarHeight(mActivity.getResources()));
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.requestLayout();

    }

}
