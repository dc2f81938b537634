/*
 * Shows a club's profile inside a fragment: a collapsing header with logo, name, sport, follower
 * count and video and match counts, above a tabbed ViewPager of club pages. The club is taken from
 * a Video in the arguments, where "club" equal to 1 picks the first club and any other value the
 * second. The root view is inflated once and reused when the view is rebuilt. While resumed, an
 * app bar offset listener fades the header as it collapses, and each connected network event
 * refetches the counts and follow state. onPause removes the listener and ends that subscription.
 */
package fr.draroria.Activities.Club;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.github.pwittchen.reactivenetwork.library.rx2.Connectivity;
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import fr.draroria.Activities.MainActivity;
import fr.draroria.Adapters.ClubPagerAdapter;
import fr.draroria.Extensions.AppUtils;
import fr.draroria.Models.Club;
import fr.draroria.Models.Sport;
import fr.draroria.Models.User;
import fr.draroria.Models.Video;
import fr.draroria.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import net.opacapp.multilinecollapsingtoolbar.CollapsingToolbarLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class ClubFragment extends Fragment {
    private Activity mActivity;
    private ImageView logo;
    private TextView clubTitle, followers_number, followersText, clubSport;
    private TextView numberVideos, numberMatches;
    private CollapsingToolbarLayout collapsingToolbar;
    private RelativeLayout layout_follow, logoLayout, layout_follower, header;
    private Menu collapsedMenu;
    private TabLayout tabLayout;
    private AppBarLayout appBarLayout;
    /**
     * Cached root view; once set, later onCreateView calls reuse it, so every view field below
     * keeps pointing at views that are still on screen.
     */
    private View view;
    private Toolbar toolbar;
    private ViewPager viewPager;
    private ClubPagerAdapter adapterViewPager;
    /**
     * Set from the video in onCreateView, then passed to the pager pages and sent with every
     * server request in this fragment.
     */
    public String clubID;
    private String clubName;
    private Uri logoUri;
    /**
     * Built once in onCreateView, added in onResume and removed in onPause, so it only reacts
     * while the fragment is resumed.
     */
    private AppBarLayout.OnOffsetChangedListener onOffsetChangedListener;
    /**
     * Subscription opened in each onResume; it must be disposed in onPause or every resume would
     * add another live subscriber.
     */
    private Disposable networkDisposable;
    private LinearLayout layout_stats;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Only the first call inflates and wires the views; the else branch handles reuse of the
        // cached view.
        if (view == null) {
            view = inflater.inflate(R.layout.club_activity, container, false);
            header = view.findViewById(R.id.header);
            tabLayout = (TabLayout) view.findViewById(R.id.tabs);
            toolbar = (Toolbar) view.findViewById(R.id.anim_toolbar);
            ((AppCompatActivity) mActivity).setSupportActionBar(toolbar);
            ((AppCompatActivity) mActivity).getSupportActionBar().setDisplayShowTitleEnabled(false);
            if (((AppCompatActivity) mActivity).getSupportActionBar() != null) {
                // The chevron bitmap is scaled to a square of dptopx(22), so the navigation icon's
                // size does not depend on the bitmap's own size.
                Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_chevron);
                BitmapDrawable ic = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(b, AppUtils.dptopx(22, mActivity), AppUtils.dptopx(22, mActivity), true));
                toolbar.setNavigationIcon(ic);
            }
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.onBackPressed();
                }
            });
            setHasOptionsMenu(true);
            collapsingToolbar = (CollapsingToolbarLayout) view.findViewById(R.id.collapsing_toolbar);
            // No scrim is drawn when the toolbar collapses; the offset listener's fading handles
            // the header instead.
            collapsingToolbar.setContentScrim(null);
            logoLayout = (RelativeLayout) view.findViewById(R.id.logoLayout);
            logo = (ImageView) view.findViewById(R.id.logoClub);
            clubTitle = (TextView) view.findViewById(R.id.club_name);
            followers_number = view.findViewById(R.id.numberFollower);
            followersText = (TextView) view.findViewById(R.id.textFollower);
            clubSport = view.findViewById(R.id.clubSport);
            layout_follow = (RelativeLayout) view.findViewById(R.id.layout_follow);
            layout_follower = view.findViewById(R.id.layout_follower);
            layout_stats = view.findViewById(R.id.layout_stats);
            appBarLayout = (AppBarLayout) view.findViewById(R.id.appbar);

            onOffsetChangedListener = new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    // Past dptopx(35) of scroll, alpha is 1 - (|offset| - dptopx(50)) /
                    // dptopx(52). For example, at an offset of 76 in those units it is 1 - 26/52 =
                    // 0.5, and at 102 it reaches 0. Between 35 and 50 the result is above 1.
                    if ((Math.abs(verticalOffset) - AppUtils.dptopx(35, mActivity)) > 0) {
                        layout_follow.setAlpha(1 - ((float) ((Math.abs(verticalOffset) - AppUtils.dptopx(50, mActivity))) / (float) AppUtils.dptopx(52, mActivity)));
                        logoLayout.setAlpha(1 - ((float) ((Math.abs(verticalOffset) - AppUtils.dptopx(50, mActivity))) / (float) AppUtils.dptopx(52, mActivity)));
                        header.setAlpha(1 - ((float) ((Math.abs(verticalOffset) - AppUtils.dptopx(50, mActivity))) / (float) AppUtils.dptopx(52, mActivity)));
                        clubSport.setAlpha(1 - ((float) ((Math.abs(verticalOffset) - AppUtils.dptopx(50, mActivity))) / (float) AppUtils.dptopx(52, mActivity)));
                        layout_stats.setAlpha(1 - ((float) ((Math.abs(verticalOffset) - AppUtils.dptopx(50, mActivity))) / (float) AppUtils.dptopx(52, mActivity)));
                        layout_follower.setAlpha(1 - ((float) ((Math.abs(verticalOffset) - AppUtils.dptopx(50, mActivity))) / (float) AppUtils.dptopx(52, mActivity)));
                        clubTitle.setAlpha(1 - ((float) ((Math.abs(verticalOffset) - AppUtils.dptopx(50, mActivity))) / (float) AppUtils.dptopx(52, mActivity)));
                    }
                    // Below the threshold, every faded view is reset to fully opaque. At exactly
                    // dptopx(35) neither branch runs, and the alphas keep their last values.
                    if ((Math.abs(verticalOffset) - AppUtils.dptopx(35, mActivity)) < 0) {
                        layout_follow.setAlpha(1);
                        logoLayout.setAlpha(1);
                        header.setAlpha(1);
                        clubSport.setAlpha(1);
                        layout_stats.setAlpha(1);
                        layout_follower.setAlpha(1);
                        clubTitle.setAlpha(1);
                    }
                }
            };

            // Expects a "club" int and a serializable "video". If "club" is missing, getInt
            // returns 0, which selects the second club.
            Bundle b = getArguments();
            int club = b.getInt("club");
            Video video = (Video) b.getSerializable("video");
            if (club == 1) {
                clubID = video.getClub1Id();
                clubName = video.getClub1();
                logoUri = video.getLogo1Uri();

            } else {
                clubID = video.getClub2Id();
                clubName = video.getClub2();
                logoUri = video.getLogo2Uri();
            }
            clubTitle.setText(clubName);
            Glide.with(this).load(logoUri).into(logo);
            numberVideos = (TextView) view.findViewById(R.id.numberVideos);
            // Left blank until setStatsClub fills it after a connected network event.
            numberVideos.setText("");
            numberMatches = view.findViewById(R.id.numberMatches);
            numberMatches.setText("");

            // ViewPager
            viewPager = (ViewPager) view.findViewById(R.id.ac_viewpager);
            // Keeps up to two pages on each side of the current one alive, so switching tabs does
            // not recreate them.
            viewPager.setOffscreenPageLimit(2);
            // Each pager page reads the club through this bundle under the key "clubID".
            Bundle bundle = new Bundle();
            bundle.putString("clubID", clubID);
            adapterViewPager = new ClubPagerAdapter(getChildFragmentManager(), bundle);
            viewPager.setAdapter(adapterViewPager);

            // Attach tabLayout to viewpager
            tabLayout.setupWithViewPager(viewPager);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            viewPager.setCurrentItem(0);
        } else {
            // Do not inflate the layout again.
            // The returned View of onCreateView will be added into the fragment.
            // However it is not allowed to be added twice even if the parent is same.
            // So we must remove rootView from the existing parent view group
            // (it will be added back).
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        }
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for the casts to AppCompatActivity and MainActivity and as the Context in every
        // other method. The lifecycle calls this before onCreateView.
        mActivity = activity;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.toolbar_club, menu);
        collapsedMenu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registered on each resume, paired with the posted removal in onPause.
        appBarLayout.addOnOffsetChangedListener(onOffsetChangedListener);
        ((MainActivity) mActivity).hideSportSelectionLayout();
        // Connectivity is watched on the io scheduler and delivered on the main thread, because
        // the handler updates views. Every CONNECTED emission triggers both refreshes, so
        // regaining the network reloads the counts and the follow state.
        networkDisposable = ReactiveNetwork.observeNetworkConnectivity(mActivity).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Connectivity>() {
            @Override
            public void accept(Connectivity connectivity) {
                if (connectivity.getState() == NetworkInfo.State.CONNECTED) {
                    setStatsClub();
                    setSportAndFollowClub();
                }
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees Glide's in-memory bitmap cache when the fragment is destroyed.
        Glide.get(mActivity).clearMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        Glide.get(mActivity).clearMemory();
        // The removal is posted to the app bar's queue, so it runs on a later pass of the main
        // thread after onPause returns, not during the current callback.
        appBarLayout.post(new Runnable() {
            @Override
            public void run() {
                appBarLayout.removeOnOffsetChangedListener(onOffsetChangedListener);
            }
        });
        // Ends the connectivity subscription, so no refresh fires while the fragment is paused.
        AppUtils.safelyDispose(networkDisposable);
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Fetches the club, then fills in the follow button, the follower count and label, the follow
     * click handler and the sport line. Responses that arrive after the fragment is detached are
     * ignored, and fetch errors are dropped silently.
     */
    private void setSportAndFollowClub() {
        Club.getClub(clubID, new Club.getClubListener() {
            @Override
            public void onResponse(final Club club) {
                if (isAdded()) {
                    // Sets up the follow button's initial state for this club before the count and
                    // the click handler are applied.
                    User.setFollowClub(mActivity, layout_follow, clubID);
                    followers_number.setText(club.getNbFollowers());
                    // The label is singular for counts of 0 or 1 and plural above that. For
                    // example, "1" gives "abonné" and "5" gives "abonnés". A null or empty count
                    // leaves the label unchanged.
                    if (club.getNbFollowers() != null && !club.getNbFollowers().equals("")) {
                        if (Integer.parseInt(club.getNbFollowers()) > 1) {
                            followersText.setText("abonnés");
                        } else {
                            followersText.setText("abonné");
                        }
                    }
                    // setOnClickListener replaces any earlier handler, so repeated network
                    // refreshes do not stack click handlers.
                    layout_follow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The button is disabled while a request is in flight to block a
                            // second tap. It is enabled again by the response callbacks and
                            // onError.
                            layout_follow.setClickable(false);
                            Club.followClub(mActivity, clubID, new Club.followClubListener() {
                                @Override
                                public void goFollow() {
                                    LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    // The button content is swapped for the unfollow layout,
                                    // inflated against layout_follow without being attached, then
                                    // added after the old views are cleared.
                                    View inflatedLayout = inflater.inflate(R.layout.unfollow_button, layout_follow, false);
                                    layout_follow.removeAllViews();
                                    layout_follow.addView(inflatedLayout);
                                    // The new count is derived from the text on screen, which
                                    // is left blank when the server gave none. For example "1"
                                    // becomes "2" and the label switches to "abonnés".
                                    if (followers_number.getText().length() > 0) {
                                        followers_number.setText(String.valueOf(Integer.parseInt(followers_number.getText().toString()) + 1));
                                        if (Integer.parseInt(followers_number.getText().toString()) < 2) {
                                            followersText.setText("abonné");
                                        } else {
                                            followersText.setText("abonnés");
                                        }
                                    }
                                }

                                @Override
                                public void goUnfollow() {
                                    LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    // This mirrors goFollow: the button shows the follow layout
                                    // again.
                                    View inflatedLayout = inflater.inflate(R.layout.follow_button, layout_follow, false);
                                    layout_follow.removeAllViews();
                                    layout_follow.addView(inflatedLayout);
                                    // The count is decremented from the text on screen. For
                                    // example, "2" becomes "1" and the label turns singular. The <
                                    // 2 test matches the rule applied when the club loads.
                                    if (followers_number.getText().length() > 0) {
                                        followers_number.setText(String.valueOf(Integer.parseInt(followers_number.getText().toString()) - 1));
                                        if (Integer.parseInt(followers_number.getText().toString()) < 2) {
                                            followersText.setText("abonné");
                                        } else {
                                            followersText.setText("abonnés");
                                        }
                                    }
                                }

                                @Override
                                public void followOnResponse() {
                                    // The button is enabled again once the follow request has been
                                    // answered.
                                    layout_follow.setClickable(true);
                                }

                                @Override
                                public void unfollowOnResponse() {
                                    layout_follow.setClickable(true);
                                }

                                @Override
                                public void onError() {
                                    // On failure the button is enabled again, but the swapped
                                    // layout and the adjusted count are not rolled back here.
                                    layout_follow.setClickable(true);
                                }
                            });
                        }
                    });
                    // The sport name is looked up from the club's sport id and shown after the
                    // "Club - " prefix.
                    clubSport.setText("Club - " + Sport.getSportNameWithSportId(club.getSportId(), mActivity));

                }

            }

            @Override
            public void onError(String error) {

            }
        });
    }

    /**
     * Sends two independent count requests for this club. Either may finish first, and each writes
     * only its own TextView.
     */
    private void setStatsClub() {
        JSONObject videosCount = new JSONObject();
        try {
            // The request body carries "freemode" false and the club id; a JSONException here is
            // only logged, and the request is still sent.
            videosCount.put("freemode", false);
            videosCount.put("clubID", clubID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        User.getVideosCount(videosCount, new User.getVideosCountUserListener() {
            @Override
            public void onResponse(String response) {
                // Skips the update if the fragment was detached while the request was pending.
                if (isAdded() && numberVideos != null) {
                    numberVideos.setText(String.valueOf(response));
                }
            }

            @Override
            public void onError() {

            }
        });
        JSONObject matchesCount = new JSONObject();
        try {
            // The match count request carries "hasVideos" true with the club id.
            matchesCount.put("hasVideos", true);
            matchesCount.put("clubID", clubID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        User.getMatchesCount(matchesCount, new User.getMatchesCountUserListener() {
            @Override
            public void onResponse(String response) {
                // As with the video count, the update applies only if the fragment is still added
                // and its view exists.
                if (isAdded() && numberMatches != null) {
                    numberMatches.setText(String.valueOf(response));
                }
            }

            @Override
            public void onError() {

            }
        });
    }
}
