/*
 * Shows a feed of news videos in a recycler that plays video itself, and reloads it on
 * pull-to-refresh or once the network is connected. onResume subscribes to connectivity: on the
 * first connected event with no adapter, the list is loaded; later events only schedule playback.
 * loadRecyclerView fetches the news, filters it by sport in one environment and reverses its
 * order, then setAdater builds a fresh adapter, autoplays once per load and switches between the
 * list and an empty-result layout. The one handler field holds the delayed refresh and play
 * runnables, so stopVideo, called from onPause, cancels both. The inflated view is cached on the
 * instance and reused when the view is recreated.
 */
package fr.draroria.Activities.MainScreens.Tendance;

import android.app.Activity;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.github.pwittchen.reactivenetwork.library.rx2.Connectivity;
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork;

import fr.draroria.Activities.MainActivity;
import fr.draroria.Adapters.TendancesAdapter.Adapter.VideoRecyclerViewAdapter;
import fr.draroria.Adapters.TendancesAdapter.UI.ExoPlayerRecyclerView;
import fr.draroria.AppSharedPreference;
import fr.draroria.Extensions.AppUtils;
import fr.draroria.Models.Constants;
import fr.draroria.Models.News;
import fr.draroria.Models.Video;
import fr.draroria.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

public class TendanceFragment extends Fragment {
    /**
     * Cached root view, kept so a recreated view reuses the same widgets and loaded list.
     */
    private View view;
    /**
     * One list object shared with the recycler and the adapter; it is cleared and refilled in
     * place, never replaced.
     */
    private ArrayList<News> news = new ArrayList<>();
    ExoPlayerRecyclerView recyclerViewFeed;

    private Activity mActivity;
    /**
     * Replaced in playVideo after being cleared, so refresh and play runnables share whichever
     * handler is current.
     */
    private Handler handler = new Handler();

    /**
     * Set to true at the start of each load and false after the first autoplay of that load, by
     * either setAdater or playVideo.
     */
    private boolean firstTime = true;
    private ProgressBar progressBarRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private VideoRecyclerViewAdapter mAdapter;
    private Disposable networkDisposable;

    private RelativeLayout noResultLayout;
    private TextView noResultText;
    private ImageView smiley;

    private MaterialTapTargetPrompt mFabPrompt;

    public static TendanceFragment create() {
        return new TendanceFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cached view branch detaches the view from its old parent, because a view that still
        // has a parent cannot be added to the new container.
        if (view == null) {
            view = inflater.inflate(R.layout.tendance_fragment, container, false);
            recyclerViewFeed = view.findViewById(R.id.recycler_view_tendances);
            progressBarRecyclerView = view.findViewById(R.id.progressBarRecyclerViewTendance);
            // mActivity is already set here because onAttach runs before onCreateView.
            recyclerViewFeed.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false));
            mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
            mSwipeRefreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            // The refresh runs 500 ms later on the shared handler. stopVideo
                            // clears that handler, so a pending refresh can be dropped.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (AppUtils.isNetworkAvailable(mActivity)) {
                                        loadRecyclerView();
                                    } else {
                                        Toast.makeText(mActivity, "Aucune connexion", Toast.LENGTH_LONG).show();
                                        mSwipeRefreshLayout.setRefreshing(false);
                                    }
                                }
                            }, 500);
                        }
                    }
            );

            mSwipeRefreshLayout.setColorSchemeResources(R.color.blue_poison, R.color.saumon, R.color.green_acid);
            noResultLayout = view.findViewById(R.id.noResultLayout);
            noResultText = view.findViewById(R.id.noResult1);
            smiley = view.findViewById(R.id.smiley);
            Glide.with(this)
                    .load(R.drawable.smiley_wink)
                    .into(smiley);
            noResultText.setText("Pas de contenu \"À la une\" pour le moment\nPromis ça arrive bientôt !");

            noResultLayout.setVisibility(View.GONE);

        } else {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }
        return view;
    }

    /**
     * The stored activity is cast to MainActivity in several places, so the host must be that
     * class.
     */
    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) mActivity).showSportSelectionLayout();
        // A new connectivity subscription is made on each resume and disposed in onPause, so one
        // is live at a time.
        loadDatas();

        // The first-time prompt is delayed 300 ms and then skipped if the fragment has been
        // detached in the meantime.
        if (AppSharedPreference.firstTimeNews(mActivity)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded())
                        showTendancePrompt();
                }
            }, 300);
        }

        recyclerViewFeed.onResumeEstat();
    }

    public void loadDatas() {
        networkDisposable = ReactiveNetwork
                .observeNetworkConnectivity(mActivity)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Connectivity>() {
                    @Override
                    public void accept(Connectivity connectivity) {
                        // Only the CONNECTED state acts; every other state is ignored.
                        if (connectivity.getState() == NetworkInfo.State.CONNECTED) {
                            // No adapter means no load has finished yet, so the list is fetched;
                            // otherwise only playback is scheduled.
                            if (mAdapter == null) {

                                loadRecyclerView();
                            } else {
                                playVideo();
                                Log.e("PASS", "PLAY");
                            }
                        }
                    }
                });
    }

    @Override
    public void onDestroy() {
        if (recyclerViewFeed != null) {
            recyclerViewFeed.onRelease();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The player stop is posted to the main looper, so it runs on a later pass of the loop,
        // after this callback returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                recyclerViewFeed.onStopPlayer();
                recyclerViewFeed.onPauseEstat();
            }
        });

        // Stops connectivity events from starting loads or playback while the fragment is paused.
        AppUtils.safelyDispose(networkDisposable);
        stopVideo();
    }


    /**
     * Example: a refresh with three old items hides the list, stops the player, empties the shared
     * list, shows the progress bar, then refills it from the response.
     */
    public void loadRecyclerView() {
        firstTime = true;
        // With an adapter in place, the list is hidden and the player stopped before the old items
        // are dropped.
        if (mAdapter != null) {
            recyclerViewFeed.setVisibility(View.GONE);
            mAdapter.notifyDataSetChanged();
            recyclerViewFeed.onStopPlayer();
        }

        // The emptied list is pushed to the recycler, so it no longer refers to the removed items.
        if (news.size() > 0) {
            news.clear();
            recyclerViewFeed.setNewsList(news);
        }

        progressBarRecyclerView.setVisibility(View.VISIBLE);

        News.getNews(new News.getNewsListener() {
            @Override
            public void onResponse(ArrayList<News> myFeedVideo) {
                // The response can arrive after the fragment is detached, in which case it is
                // dropped.
                if (isAdded()) {
                    news.clear();
                    // The loop variable hides the field, hence the qualified name. Adding at index
                    // 0 reverses the order: a response [A, B, C] becomes [C, B, A].
                    for (News news : myFeedVideo) {
                        // In the "rematch" environment, only items whose sport type equals the
                        // stored sport id are kept; in any other environment all items are kept.
                        if (Constants.environment.equals("rematch")) {
                            if (news.getTypeSport().equals(AppSharedPreference.getSportId(mActivity)))
                                TendanceFragment.this.news.add(0, news);
                        } else
                            TendanceFragment.this.news.add(0, news);

                    }

                    recyclerViewFeed.setNewsList(news);
                    recyclerViewFeed.setVisibility(View.VISIBLE);
                    setAdater();
                }
            }

            @Override
            public void onError(String erroMesage) {
                // The error handling is posted to the main looper, so the views are touched on the
                // main thread whatever thread calls back.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mActivity, "Une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                        mSwipeRefreshLayout.setRefreshing(false);
                        progressBarRecyclerView.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    public void playVideo() {
        // Nothing is done while a refresh is under way; its load autoplays. Otherwise clearing and
        // replacing the handler cancels any pending play, so only the
        // latest call plays after 1 s. Playback needs the fragment visible and resumed, a
        // non-empty list, and the drag video view not maximized.
        if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing())
            return;
        handler.removeCallbacksAndMessages(null);
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // All conditions are checked again when the delayed run fires, because visibility,
                // resume state or the drag view may have changed in that second.
                if (getUserVisibleHint() && isResumed() && news.size() > 0 && !((MainActivity) mActivity).isVideoDragViewMaximized()) {
                    recyclerViewFeed.onRestartPlayer();
                    firstTime = false;
                }

            }
        }, 1000 /*delay*/);

    }

    /**
     * Both fields are null only before the view is built, and then there is nothing to stop.
     */
    public void stopVideo() {
        if (handler != null && mSwipeRefreshLayout != null) {
            handler.removeCallbacksAndMessages(null);
            if (mSwipeRefreshLayout.isRefreshing())
                mSwipeRefreshLayout.setRefreshing(false);

            // The player is only stopped once a list has been loaded into an adapter.
            if (mAdapter != null && news.size() > 0) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        recyclerViewFeed.onStopPlayer();
                    }
                });
            }
        }
    }

    public void pauseVideo() {
        if (recyclerViewFeed != null)
            recyclerViewFeed.pausePlayerAndDisableOrientationListener();
    }

    /**
     * A new adapter is made on every load, over the same shared list.
     */
    private void setAdater() {
        mAdapter = new VideoRecyclerViewAdapter(mActivity, news, new VideoRecyclerViewAdapter.InterfaceAdapter() {
            @Override
            public void shareVideo(Video video) {
                recyclerViewFeed.shareVideo(video);
            }
        });

        recyclerViewFeed.setAdapter(mAdapter);
        recyclerViewFeed.setActivity(mActivity);
        progressBarRecyclerView.setVisibility(View.GONE);
        mSwipeRefreshLayout.setRefreshing(false);

        // Autoplay happens once per load, and only if the fragment is visible, resumed and has
        // items; otherwise playback waits for playVideo.
        if (firstTime && getUserVisibleHint() && isResumed() && news.size() > 0) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    recyclerViewFeed.onRestartPlayer();
                }
            });
            firstTime = false;
        }
        // Each load returns the list to the top item.
        recyclerViewFeed.scrollToPosition(0);

        // An empty result hides the list and shows the "no content" layout instead.
        if (news.size() == 0) {
            recyclerViewFeed.setVisibility(View.GONE);
            noResultLayout.setVisibility(View.VISIBLE);
        } else {
            recyclerViewFeed.setVisibility(View.VISIBLE);
            noResultLayout.setVisibility(View.GONE);
        }
    }

    public void showTendancePrompt() {
        mFabPrompt = new MaterialTapTargetPrompt.Builder(mActivity)
                .setTarget(((MainActivity) mActivity).navNewsLayout)
                .setPrimaryText("Ici, retrouve la crème de la crème des vidéos Rematch !")
                .setAnimationInterpolator(new FastOutSlowInInterpolator())
                .setCaptureTouchEventOutsidePrompt(true)
                .setCaptureTouchEventOnFocal(false)
                .setFocalColour(getResources().getColor(R.color.green_acid))
                .setFocalRadius((float) AppUtils.dptopx(30, mActivity))
                .setBackgroundColour(getResources().getColor(R.color.blue_bolt_transparent))
                .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                    @Override
                    public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {
                        // Both checked states do the same: finish the prompt, drop the reference
                        // and store false in the first-time flag that onResume reads.
                        if (state == 3) {
                            prompt.finish();
                            mFabPrompt = null;
                            AppSharedPreference.setFirstTimeNews(mActivity, false);
                        } else if (state == 8) {
                            prompt.finish();
                            mFabPrompt = null;
                            AppSharedPreference.setFirstTimeNews(mActivity, false);
                        }
                    }
                })
                .show();
    }
}
