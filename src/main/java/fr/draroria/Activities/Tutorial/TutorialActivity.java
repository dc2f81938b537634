/*
 * Runs a three-page, fullscreen onboarding carousel: a ViewPager hosts page fragments from
 * TutorialPagerAdapter, and its scroll callbacks cross-fade those fragments' views and the
 * previous button. The next button advances pages until the last one. There, like the skip text,
 * it marks the global tutorial as completed in AppSharedPreference, opens HomeActivity and
 * finishes. The label and color of the next button follow the selected page, and extra bottom
 * margins are applied when AppUtils.hasNavBar reports true.
 */
package fr.draroria.Activities.Tutorial;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;

import fr.draroria.Activities.Login.HomeActivity;
import fr.draroria.Adapters.SmartFragmentStatePagerAdapter;
import fr.draroria.Adapters.TutorialPagerAdapter;
import fr.draroria.AppSharedPreference;
import fr.draroria.Extensions.AppUtils;
import fr.draroria.R;

public class TutorialActivity extends AppCompatActivity {


    private FirebaseAnalytics mFirebaseAnalytics;
    private RelativeLayout scrollerLayout;
    private ViewPager viewPager;
    /**
     * Typed as SmartFragmentStatePagerAdapter so the scroll listener can call
     * getRegisteredFragment; it is built as a TutorialPagerAdapter and cast back when set on the
     * pager.
     */
    private SmartFragmentStatePagerAdapter adapterViewPager;
    private TextView passTutorial;
    private AppCompatButton next;
    private AppCompatButton previous;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.tutorial_activity);

        // Obtain the FirebaseAnalytics instance.

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);


        scrollerLayout = findViewById(R.id.scrollerLayout);
        viewPager = findViewById(R.id.am_view_pager);
        // With three pages, a limit of 3 keeps every page created while swiping, so the scroll
        // listener can fetch fragments 0, 1 and 2 at any time.
        viewPager.setOffscreenPageLimit(3);
        adapterViewPager = new TutorialPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter((TutorialPagerAdapter) adapterViewPager);

        viewPager.setBackgroundColor(Color.TRANSPARENT);

        previous = findViewById(R.id.previousButton);
        next = findViewById(R.id.nextButton);
        passTutorial = findViewById(R.id.passTutorial);


        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the first page this asks for index -1, which ViewPager clamps to 0, so no
                // bound check is needed.
                viewPager.setCurrentItem(viewPager.getCurrentItem()-1, true);
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only indices 0 and 1 advance: on page 1, 1 + 1 = 2 < 3 moves to page 2; on page
                // 2, 3 is not below 3, so the tap completes the tutorial instead.
                if (viewPager.getCurrentItem()+1 < 3) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem()+1, true);
                }
                else {
                    // Completion is recorded before leaving; CLEAR_TOP removes activities stacked
                    // above an existing HomeActivity, and finish() drops this screen so back does
                    // not return to it.
                    AppSharedPreference.setGlobalTutorialCompleted(TutorialActivity.this, true);
                    Intent intent = new Intent(TutorialActivity.this, HomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }
        });

        passTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Skipping takes the same exit as the last next tap, so it also records the
                // tutorial as completed.
                AppSharedPreference.setGlobalTutorialCompleted(TutorialActivity.this, true);
                Intent intent = new Intent(TutorialActivity.this, HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });


        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // position is the page at the left edge, and positionOffset goes from 0 to 1 as
                // the next page slides in. At offset 0.4 here, page one gets 0.6, page two 0.4 and
                // the previous button 0.4, so the button is invisible on the first page. The casts
                // assume fragments for pages one to three sit at indices 0 to 2.
                if (position == 0) {
                    ((TutorialPage1Fragment)adapterViewPager.getRegisteredFragment(viewPager, 0)).setAlphaView(positionOffset);
                    ((TutorialPage2Fragment)adapterViewPager.getRegisteredFragment(viewPager, 1)).setAlphaView(0, positionOffset);
                    previous.setAlpha(positionOffset);
                }
                // Page two fades out as page three fades in, e.g. offset 0.4 gives 0.6 and 0.4;
                // the previous button keeps the alpha last set above.
                if (position == 1) {
                    ((TutorialPage2Fragment)adapterViewPager.getRegisteredFragment(viewPager, 1)).setAlphaView(1, positionOffset);
                    ((TutorialPage3Fragment)adapterViewPager.getRegisteredFragment(viewPager, 2)).setAlphaView(positionOffset);
                }

            }

            @Override
            public void onPageSelected(int position) {

                // The last page, where the next tap completes the tutorial, gets its own label and
                // blue_poison; every other page gets blue_bolt.
                if (position == 2) {
                    next.setText("C'est parti !");
                    next.setBackgroundColor(getResources().getColor(R.color.blue_poison));
                }
                else {
                    next.setText("Suivant");
                    next.setBackgroundColor(getResources().getColor(R.color.blue_bolt));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        if (AppUtils.hasNavBar(getResources())) {
            adjustBottomScreen();
        }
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



    public void adjustBottomScreen() {

        // Gives the buttons and the scroller a bottom margin of dptopx(55, this), plus 20 on each
        // button's outer side; the casts require MarginLayoutParams.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) previous.getLayoutParams();
        layoutParams.setMargins(AppUtils.dptopx(20, this), 0, 0, AppUtils.dptopx(55, this));
        previous.setLayoutParams(layoutParams);
        previous.requestLayout();

        ViewGroup.MarginLayoutParams layoutParams1 = (ViewGroup.MarginLayoutParams) next.getLayoutParams();
        layoutParams1.setMargins(0, 0, AppUtils.dptopx(20, this), AppUtils.dptopx(55, this));
        next.setLayoutParams(layoutParams1);
        next.requestLayout();

        ViewGroup.MarginLayoutParams layoutParams2 = (ViewGroup.MarginLayoutParams) scrollerLayout.getLayoutParams();
        layoutParams2.setMargins(0, 0, 0, AppUtils.dptopx(55, this));
        scrollerLayout.setLayoutParams(layoutParams2);
        scrollerLayout.requestLayout();

    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }


}
