/*
 * Builds the home screen once and keeps it: a pulsing match-finder button and a private-mode entry
 * whose text depends on whether the saved sport name contains "handball". Tapping the center first
 * checks for a stored match less than two hours old. If one exists and camera, audio and storage
 * permissions are granted, it shows a popup with a five-second countdown that resumes that match
 * unless dismissed. Otherwise it runs the nearby search: hide the side icons, spin the circle,
 * slide the layout down, then request one location fix with a ten-second fallback. The location
 * callback posts a JSON query and opens SearchMatchActivity with a list of marker entries plus any
 * results. The fields iconsHidden, locationFinded, matchs, imageViewObjectAnimator and
 * searchMatchIfErrorHandler carry that search state between callbacks, and onResume or
 * showIconsBackPressed return the screen to idle.
 */
package fr.draroria.Activities.MainScreens.Home;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.github.clans.fab.FloatingActionButton;
import com.github.lzyzsd.circleprogress.DonutProgress;

import fr.draroria.Activities.ContinuousCameraActivity.ContinuousCameraMatchActivity;
import fr.draroria.Activities.MainActivity;
import fr.draroria.Activities.SearchMatch.PrivateModeConfirmationActivity;
import fr.draroria.Activities.SearchMatch.SearchMatchActivity;
import fr.draroria.AppSharedPreference;
import fr.draroria.Extensions.AppUtils;
import fr.draroria.Extensions.CustomTypefaceSpan;
import fr.draroria.Models.Match;
import fr.draroria.R;

import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

/**
 * Depends on mActivity being set in onAttach before onCreateView runs, because the view setup, the
 * preferences reads and every launched intent use it as the Context.
 */
public class HomeFragment extends Fragment {

    /**
     * Inflated only on the first onCreateView and returned again on later calls, so every view
     * field below keeps pointing at the same widgets for the fragment's whole life.
     */
    private View view;

    private ImageView background, hand4Logo;
    private Animation logoAnim;

    /**
     * privateButton comes from the fragment layout; continueMatch and newMatch are reassigned from
     * the popup layout each time the resume dialog is built.
     */
    private FloatingActionButton privateButton, continueMatch, newMatch;
    private Activity mActivity;
    /**
     * Plain factory with no arguments; nothing is passed through a Bundle.
     */
    public static HomeFragment create(){
        return new HomeFragment();
    }
    private TextView textPrivate, team1, team2;
    private RelativeLayout privateLayout;
    private PulsatorLayout matchFinderPulse;
    private ImageView matchFinderCircle, matchFinderCenter;
    private TextView textMatchFinder;
    private FrameLayout matchFinderLayout;
    /**
     * criteria, locationManager, locationListener and looper are filled in by setupLocation and
     * read by findMatch when the slide-down animation ends, so setupLocation must run first.
     */
    private Criteria criteria;
    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * Stays null, which makes requestSingleUpdate deliver the fix on the thread that asked for it;
     * findMatch asks from an animator callback on the main thread.
     */
    private Looper looper;
    /**
     * Recreated by each findMatch; its end listener restarts it 300 ms later, so the spin repeats
     * until someone removes its listeners before calling end().
     */
    private ObjectAnimator imageViewObjectAnimator;
    /**
     * Rebuilt from scratch by each result path; its entries are cloned into a fresh list before
     * being sent as the "matchs" extra.
     */
    private ArrayList<Match> matchs;
    private Disposable networkDisposable;
    /**
     * Created in findMatch to hold the ten-second fallback; cleared when a location arrives, when
     * results are launched and in onDestroy.
     */
    private Handler searchMatchIfErrorHandler;
    /**
     * True from hideIcons until showIcons; it gates the launch of SearchMatchActivity after an
     * asynchronous result and tells onResume to restore the idle state.
     */
    private Boolean iconsHidden = false;
    /**
     * Null until the first findMatch sets it to false; the location listener sets it to true, and
     * the ten-second fallback only fires the empty search while it is still false.
     */
    private Boolean locationFinded;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On the first call the layout is inflated and every widget is wired; on later calls the
        // else branch only detaches the cached view.
        if (view == null) {
            // Inflate the layout for this fragment
            view = inflater.inflate(R.layout.home_match_fragment, container, false);
            background = view.findViewById(R.id.background_home);
            // Disk and memory caches are both turned off for the background, so Glide decodes the
            // drawable resource again on each first inflation.
            RequestOptions options = new RequestOptions();
            options.diskCacheStrategy(DiskCacheStrategy.NONE);
            options.skipMemoryCache(true);

            Glide
                    .with(mActivity)
                    .load(R.drawable.rematch_background)
                    .apply(options)
                    .centerCrop()
                    .into(background);

            privateButton = view.findViewById(R.id.training);
            privateButton.setColorNormal(ContextCompat.getColor(mActivity, R.color.white));
            privateButton.setColorPressed(ContextCompat.getColor(mActivity, R.color.white));

            textPrivate = view.findViewById(R.id.textPrivate);
            privateLayout = view.findViewById(R.id.training_layout);

            hand4Logo = view.findViewById(R.id.ic_hand4);

            // The saved sport name decides the private-mode look. For example, "Handball"
            // lowercases to "handball", which shows the logo with plain text; any other sport
            // hides the logo and uses the styled SKILLS text.
            Boolean useSkillTyperFace = false;

            String sportNameSaved = AppSharedPreference.getSportName(mActivity);
            if(sportNameSaved.toLowerCase().contains("handball")){
                useSkillTyperFace = false;
            }else {
                useSkillTyperFace = true;
            }

            if(useSkillTyperFace){
                hand4Logo.setVisibility(View.GONE);
                Typeface typeface = ResourcesCompat.getFont(mActivity, R.font.skill);
                CustomTypefaceSpan span = new CustomTypefaceSpan("", typeface);

                // The pattern matches once, at characters 22 to 28 of the 28-character string.
                // That range gets the skill font and a 1.2× size, and the rest of the sentence
                // keeps the TextView's own font.
                SpannableString s = new SpannableString("Ou exerce-toi en mode SKILLS");
                Pattern pattern = Pattern.compile("SKILLS");
                Matcher matcher = pattern.matcher(s);
                while(matcher.find())
                {
                    s.setSpan(span, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    s.setSpan(new RelativeSizeSpan(1.2f), matcher.start(), matcher.end(), 0);
                }

                textPrivate.setText(s);
            }else {
                textPrivate.setText("Ou filme en mode");
                hand4Logo.setVisibility(View.VISIBLE);
            }
            // The text and the logo both forward to privateButton, so all three entry points share
            // the one permission check below.
            textPrivate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    privateButton.performClick();
                }
            });
            hand4Logo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    privateButton.performClick();
                }
            });


            privateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // All four permissions must already be granted to open the confirmation
                    // screen; if any is missing on API 23+ they are requested together, and below
                    // API 23 the click does nothing more.
                    if (
                            ContextCompat.checkSelfPermission(mActivity,
                                    Manifest.permission.CAMERA)
                                    == PackageManager.PERMISSION_GRANTED &&
                                    ContextCompat.checkSelfPermission(mActivity,
                                            Manifest.permission.RECORD_AUDIO)
                                            == PackageManager.PERMISSION_GRANTED &&
                                    ContextCompat.checkSelfPermission(mActivity,
                                            Manifest.permission.READ_EXTERNAL_STORAGE)
                                            == PackageManager.PERMISSION_GRANTED &&
                                    ContextCompat.checkSelfPermission(mActivity,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                            == PackageManager.PERMISSION_GRANTED
                    ) {
                        Intent intent = new Intent(mActivity, PrivateModeConfirmationActivity.class);
                        mActivity.startActivity(intent);
                    } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // The order of this array matters: the result handler for code 7 checks
                        // grantResults[0] through [3] against these four entries.
                        requestPermissions(new String[]{
                                Manifest.permission.CAMERA,
                                Manifest.permission.RECORD_AUDIO,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, 7);
                    }
                }
            });


            matchFinderLayout = view.findViewById(R.id.layout_pulsator);
            matchFinderCenter = view.findViewById(R.id.match_finder_center);
            matchFinderCircle = view.findViewById(R.id.match_finder_circle);
            matchFinderPulse = view.findViewById(R.id.pulsator);

            // setFillAfter(false) lets the pulsator return to its original state once the logo
            // animation stops.
            logoAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_logo);
            logoAnim.setFillAfter(false);

            matchFinderPulse.setAnimation(logoAnim);
            // startMatchFinderAnimation checks isStarted, so the later call from onResume does not
            // restart a pulse that is already running.
            startMatchFinderAnimation();

            textMatchFinder = view.findViewById(R.id.textMatchFinder);

            // Must run before the center button can be tapped, because findMatch uses the manager,
            // criteria and listener it creates.
            setupLocation();

            matchFinderCenter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // A stored match date that does not fit the expected format throws
                        // ParseException here; it is only printed, and the tap then has no effect.
                        StartMatchFinder();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            });
            matchs = new ArrayList<>();

        } else {
            // A View can have only one parent, and the container adds the returned view again, so
            // the cached view is detached first to avoid an IllegalStateException.
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        }
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity)mActivity).showSportSelectionLayout();
        // A search left with the icons hidden is undone here. Listeners are removed before end()
        // so the end callback cannot schedule another spin, and showIcons then slides the layout
        // back and re-enables the center button.
        if(iconsHidden) {
            imageViewObjectAnimator.removeAllListeners();
            imageViewObjectAnimator.end();
            imageViewObjectAnimator.cancel();
            showIcons();
        }
        startMatchFinderAnimation();
    }

    @Override
    public void onAttach(Activity activity) {
        // Assigned before super.onAttach so the reference exists as soon as any lifecycle callback
        // runs.
        mActivity = activity;
        super.onAttach(activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the pending ten-second fallback and any outstanding single location request, so
        // neither reaches this fragment after it is destroyed.
        if (searchMatchIfErrorHandler != null) {
            searchMatchIfErrorHandler.removeCallbacksAndMessages(null);
        }
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AppUtils.safelyDispose(networkDisposable);


        // Paired with the startMatchFinderAnimation call in onResume, so the pulse runs only while
        // the fragment is resumed.
        stopMatchFinderAnimation();
    }

    /**
     * The isStarted guard makes repeated calls harmless; the pulse and the logo animation start
     * together.
     */
    public void startMatchFinderAnimation() {
        if (!matchFinderPulse.isStarted()) {
            matchFinderPulse.start();
            logoAnim.start();
        }
    }

    /**
     * Stops both animations only when the pulse is running, mirroring the start guard.
     */
    public void stopMatchFinderAnimation() {
        if (matchFinderPulse.isStarted()) {
            matchFinderPulse.stop();
            logoAnim.cancel();
        }
    }

    /**
     * startFindMatch stays true unless the resume popup is shown. So a missing stored match, a
     * missing permission or a match older than two hours all fall through to the nearby search.
     */
    private void StartMatchFinder() throws ParseException {
        Boolean startFindMatch = true;

        final Match match = AppSharedPreference.getMatch(mActivity);
        if (match != null) {
            if (
                    ContextCompat.checkSelfPermission(mActivity,
                            Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(mActivity,
                                    Manifest.permission.RECORD_AUDIO)
                                    == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(mActivity,
                                    Manifest.permission.READ_EXTERNAL_STORAGE)
                                    == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(mActivity,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    == PackageManager.PERMISSION_GRANTED
            ) {
                // The stored date uses this local-time pattern. A match saved at 14:00:00 gets the
                // limit 16:00:00; since after() is strict, the popup still appears at exactly
                // 16:00:00 and stops appearing one second later.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
                Date date2 = sdf.parse(match.getDate());

                Calendar c = Calendar.getInstance();
                c.setTime(date2);
                c.add(Calendar.HOUR, 2);
                Date newDate = c.getTime();

                Date currentTime = Calendar.getInstance().getTime();
                Boolean shouldPopContinuouMatch = currentTime.after(newDate);
                if (!shouldPopContinuouMatch) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

                    // Inflated with a null root because the dialog sets the view's parent itself
                    // through setView.
                    View dial = getLayoutInflater().inflate(R.layout.popup_continuematch, null);

                    team1 = dial.findViewById(R.id.team1);
                    team1.setText(match.getClub1());

                    team2 = dial.findViewById(R.id.team2);
                    team2.setText(match.getClub2());

                    continueMatch = dial.findViewById(R.id.continueMatch);
                    newMatch = dial.findViewById(R.id.newMatch);

                    continueMatch.setColorNormal(ContextCompat.getColor(mActivity, R.color.dark_blue));
                    continueMatch.setColorPressed(ContextCompat.getColor(mActivity, R.color.dark_blue));

                    newMatch.setColorNormal(ContextCompat.getColor(mActivity, R.color.dark_blue));
                    newMatch.setColorPressed(ContextCompat.getColor(mActivity, R.color.dark_blue));


                    final DonutProgress timeOut = dial.findViewById(R.id.donut_progress);

                    builder.setView(dial);

                    final AlertDialog dialog = builder.create();

                    // The window background is made transparent so only the popup layout's own
                    // shape is visible around the content.
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    Window window = dialog.getWindow();
                    window.setGravity(Gravity.CENTER);
                    WindowManager.LayoutParams wlp = window.getAttributes();


                    window.setAttributes(wlp);
                    dialog.show();

                    // Touching outside dismisses the dialog; the countdown then finds it no longer
                    // showing and does not launch the camera screen.
                    dialog.setCanceledOnTouchOutside(true);

                    // Drives the donut from 0 to 100 over 5000 ms; with the default
                    // accelerate-decelerate interpolator the value halfway through, at 2500 ms, is
                    // 50.
                    ValueAnimator anim = ValueAnimator.ofFloat(0f, 100f);
                    anim.setDuration(5000);
                    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            timeOut.setProgress(((Float) animation.getAnimatedValue()).intValue());
                        }
                    });
                    anim.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Resumes automatically only if the user has neither dismissed the
                            // popup nor left the activity. The host activity is finished and the
                            // camera screen is started with the stored match.
                            if (dialog.isShowing() && !mActivity.isDestroyed()) {
                                Intent intent = new Intent(mActivity, ContinuousCameraMatchActivity.class);
                                intent.putExtra("match", match);
                                mActivity.finish();
                                mActivity.startActivity(intent);
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });

                    anim.start();

                    continueMatch.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Same launch as the auto path. Dismissing the dialog afterwards is
                            // what stops the still-running countdown from starting a second camera
                            // screen when it ends.
                            Intent intent = new Intent(mActivity, ContinuousCameraMatchActivity.class);
                            intent.putExtra("match", match);
                            mActivity.finish();
                            mActivity.startActivity(intent);
                            dialog.dismiss();
                        }
                    });


                    newMatch.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Clearing the stored match means the next tap on the center skips the
                            // popup and goes straight to the search.
                            AppSharedPreference.saveMatch(mActivity, null);
                            dialog.dismiss();

                            final String[] LOCATION_PERMS = {
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION
                            };
                            // A request is made only when both fine and coarse location are
                            // denied; with either one granted, the search starts at once.
                            if (ContextCompat.checkSelfPermission(mActivity,
                                    Manifest.permission.ACCESS_FINE_LOCATION)
                                    != PackageManager.PERMISSION_GRANTED &&
                                    ContextCompat.checkSelfPermission(mActivity,
                                            Manifest.permission.ACCESS_COARSE_LOCATION)
                                            != PackageManager.PERMISSION_GRANTED) {
                                // Both rationale branches do the same thing: request code 2 on API
                                // 23+ and return, so the search resumes from
                                // onRequestPermissionsResult.
                                if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                                        Manifest.permission.ACCESS_FINE_LOCATION) &&
                                        ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                                                Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        requestPermissions(LOCATION_PERMS, 2);
                                    }
                                    return;
                                } else {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        requestPermissions(LOCATION_PERMS, 2);
                                    }
                                    return;
                                }
                            } else {
                                findMatch();
                            }

                        }
                    });
                    // The popup now owns the flow: the search below is skipped, and it starts only
                    // through the newMatch button.
                    startFindMatch = false;
                }
            }
        }

        // Same location gate as the newMatch button; when no popup was shown, the search starts
        // directly from the tap.
        if (startFindMatch) {
            final String[] LOCATION_PERMS = {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };
            if (ContextCompat.checkSelfPermission(mActivity,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(mActivity,
                            Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                        Manifest.permission.ACCESS_FINE_LOCATION) &&
                        ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                                Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(LOCATION_PERMS, 2);
                    }
                    return;
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(LOCATION_PERMS, 2);
                    }
                    return;
                }
            } else {
                findMatch();
            }
        }
    }

    /**
     * Starts the visual search state, then the location request once the slide-down finishes. The
     * order matters: the request and the fallback handler are set up in that animation's end
     * callback.
     */
    private void findMatch() {
        ((MainActivity) mActivity).disableSwipeViewPager();
        hideIcons();

        // Reset before the location request so the ten-second fallback can tell whether this
        // search has received a fix yet.
        locationFinded = false;
        // Rotates from -35° to -395°, one full 360° turn in 500 ms. The end listener then waits
        // 300 ms and starts it again, so one cycle lasts about 800 ms.
        imageViewObjectAnimator = ObjectAnimator.ofFloat(matchFinderCircle, "rotation", -35f, -395f);
        imageViewObjectAnimator.setDuration(500);
        imageViewObjectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Created in an animator callback, so it binds to the main thread's looper and the
                // restart runs there.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        imageViewObjectAnimator.start();
                    }
                }, 300);

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        imageViewObjectAnimator.start();

        // Slides the finder 30 dp down over 500 ms. The start callback blocks further taps, and
        // the end callback picks the search path.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(matchFinderLayout, "translationY", 0, AppUtils.dptopx(30, mActivity));
        objectAnimator.setDuration(500);
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                matchFinderCenter.setClickable(false);
                textMatchFinder.setText("Recherche de matchs à proximité...");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // No network leads to a toast and the empty result list; network but GPS off leads
                // to the no-location list; both available leads to one location fix.
                if (AppUtils.isNetworkAvailable(mActivity)) {
                    if (AppUtils.isGPSEnabled(mActivity)) {
                        // criteria picks the provider, and the null looper delivers
                        // onLocationChanged on this main thread.
                        locationManager.requestSingleUpdate(criteria, locationListener, looper);
                        // A new handler replaces the previous reference on each search; after 10
                        // 000 ms it opens the empty result list unless a location has arrived.
                        searchMatchIfErrorHandler = new Handler();
                        searchMatchIfErrorHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!locationFinded) {
                                    startEmptySearchMatch();
                                }
                            }
                        }, 10 * 1000);
                    } else {
                        startSearchMatchNoGeoloc();
                    }
                } else {
                    Toast.makeText(mActivity, "Aucune connexion", Toast.LENGTH_LONG).show();
                    startEmptySearchMatch();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        objectAnimator.start();
    }

    /**
     * The AnimationSet shares one interpolator across its 70 dp slide down and its fade out, both
     * 300 ms. The views are set GONE in the end callback because a view Animation does not change
     * layout on its own.
     */
    public void hideIcons() {
        AnimationSet s = new AnimationSet(true);
        TranslateAnimation an = new TranslateAnimation(0, 0, 0, AppUtils.dptopx(70, mActivity));
        an.setDuration(300);
        an.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                privateLayout.setVisibility(View.GONE);
                textPrivate.setVisibility(View.GONE);
                hand4Logo.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        s.addAnimation(an);
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(300);

        s.addAnimation(anim);

        privateLayout.startAnimation(s);
        textPrivate.startAnimation(s);
        String sportNameSaved = AppSharedPreference.getSportName(mActivity);
        // The logo is animated only for handball, because for other sports it is already GONE.
        if(sportNameSaved.toLowerCase().contains("handball")) {
            hand4Logo.startAnimation(s);
        }
        // Set as soon as the animation starts, not at its end, so search results arriving during
        // the 300 ms fade are still accepted.
        iconsHidden = true;
    }

    public void showIcons() {
        // The slide back and the text reset go through runOnUiThread, which runs immediately when
        // the caller is already on the UI thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(matchFinderLayout, "translationY", AppUtils.dptopx(30, mActivity), 0);
                objectAnimator.setDuration(500);
                objectAnimator.start();

                textMatchFinder.setText("Trouve ton match à filmer");
                matchFinderCenter.setClickable(true);
            }
        });

        AnimationSet s = new AnimationSet(true);
        // The reverse of hideIcons: the views slide up from 70 dp to 0 and fade in over 300 ms,
        // then become VISIBLE at the end.
        TranslateAnimation an = new TranslateAnimation(0, 0, AppUtils.dptopx(70, mActivity), AppUtils.dptopx(0, mActivity));
        an.setDuration(300);
        an.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                privateLayout.setVisibility(View.VISIBLE);
                textPrivate.setVisibility(View.VISIBLE);
                String sportNameSaved = AppSharedPreference.getSportName(mActivity);
                if(sportNameSaved.toLowerCase().contains("handball")) {
                    hand4Logo.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        s.addAnimation(an);
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(300);

        s.addAnimation(anim);

        privateLayout.startAnimation(s);
        textPrivate.startAnimation(s);
        String sportNameSaved = AppSharedPreference.getSportName(mActivity);
        if(sportNameSaved.toLowerCase().contains("handball")) {
            hand4Logo.startAnimation(s);
        }
        // Cleared right away, so any search result or fallback that arrives after this point no
        // longer launches SearchMatchActivity.
        iconsHidden = false;
    }

    /**
     * Request code 2 comes from the location gates and code 7 from the private-mode button; any
     * other code is ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0) {
                    // With both location permissions granted, the search starts after 100 ms.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                findMatch();
                            }
                        }, 100);
                    } else if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                            Manifest.permission.ACCESS_FINE_LOCATION) &&
                            ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        startSearchMatchNoGeoloc();
                    } else {
                        startSearchMatchNoGeoloc();
                    }
                } else {
                    startSearchMatchNoGeoloc();
                }
                break;
            case 7:
                // All four private-mode permissions must come back granted, in the order they were
                // requested, to open the confirmation screen after 10 ms; otherwise a toast is
                // shown.
                if (
                        grantResults.length > 0 &&
                                grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[2] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[3] == PackageManager.PERMISSION_GRANTED
                ) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(mActivity, PrivateModeConfirmationActivity.class);
                            mActivity.startActivity(intent);
                        }
                    }, 10);
                } else {
                    Toast.makeText(mActivity, "Permissions manquantes, vérifiez vos paramètres", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Builds a two-entry list with id "-1", of types 5 then 7. It is used when no location arrives
     * within ten seconds or when there is no network.
     */
    private void startEmptySearchMatch() {
        matchs.clear();
        Match matchNothing = new Match();
        matchNothing.setId("-1");
        matchNothing.setType(5);
        matchs.add(matchNothing);

        Match matchEmpty = new Match();
        matchEmpty.setId("-1");
        matchEmpty.setType(7);
        matchs.add(matchEmpty);

        ArrayList<Match> mathsIntent = new ArrayList<>();
        for (Match m : matchs) {
            mathsIntent.add(m.clone());
        }
        // Launches only while the activity has window focus and the icons are still hidden. A
        // fallback that fires after the user backed out of the search, or while another window is
        // on top, is therefore dropped.
        if (mActivity.hasWindowFocus() && isIconHidden()) {
            if (searchMatchIfErrorHandler != null) {
                searchMatchIfErrorHandler.removeCallbacksAndMessages(null);
            }
            Intent intent = new Intent(mActivity, SearchMatchActivity.class);
            intent.putExtra("matchs", mathsIntent);
            startActivity(intent);
            mActivity.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
        }
    }

    /**
     * Like startEmptySearchMatch, but the first entry is type 9. It launches without the focus and
     * hidden-icons check, so a permission denial always opens the list.
     */
    private void startSearchMatchNoGeoloc() {
        matchs.clear();
        Match matchNothing = new Match();
        matchNothing.setId("-1");
        matchNothing.setType(9);
        matchs.add(matchNothing);

        Match matchEmpty = new Match();
        matchEmpty.setId("-1");
        matchEmpty.setType(7);
        matchs.add(matchEmpty);

        ArrayList<Match> mathsIntent = new ArrayList<>();
        for (Match m : matchs) {
            mathsIntent.add(m.clone());
        }

        Intent intent = new Intent(mActivity, SearchMatchActivity.class);
        intent.putExtra("matchs", mathsIntent);
        startActivity(intent);
        mActivity.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
    }

    /**
     * Sends the nearby-match query for the given coordinates and turns the reply into the list
     * shown by SearchMatchActivity.
     */
    private void findMatchAround(double latitude, double longitude) throws IOException {
        if (matchs.size() != 0) {
            matchs.clear();
        }

        // The search window runs from three hours before now to one hour after, formatted in UTC.
        // For example, at 18:30 UTC startDate ends in T15:30:00Z and endDate in T19:30:00Z.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR, -3);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String datenow = df.format(calendar.getTime());

        Calendar calendar2 = Calendar.getInstance();
        calendar2.add(Calendar.HOUR, 1);
        SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        df2.setTimeZone(TimeZone.getTimeZone("UTC"));
        String dateIn1hour = df2.format(calendar2.getTime());

        // Results come back oldest first, within 1 km of the fix, at most 25 per page, and
        // filtered by the saved sport id.
        JSONArray sortBy = new JSONArray();
        sortBy.put("date:asc");

        JSONObject json = new JSONObject();

        try {
            json.put("latitude", latitude);
            json.put("longitude", longitude);
            json.put("maxDistanceKm", 1);
            json.put("startDate", datenow);
            json.put("endDate", dateIn1hour);
            json.put("sortBy", sortBy);
            json.put("sportID", AppSharedPreference.getSportId(mActivity));
            json.put("pageSize", 25);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        Match.getMatches(json, new Match.getMatchesListener() {
            @Override
            public void onResponse(ArrayList<Match> matchStart) {
                // With results, the list is: a type-5 entry, a type-3 entry whose id holds the
                // result count, the results themselves, then a type-4 entry. Four results give "4"
                // as that id and seven entries in total.
                if (matchStart.size() > 0) {
                    //on a trouvé des matchs
                    Match matchNothing = new Match();
                    matchNothing.setId("-1");
                    matchNothing.setType(5);
                    matchs.add(matchNothing);

                    Match matchSomething = new Match();
                    matchSomething.setId(String.valueOf(matchStart.size()));
                    matchSomething.setType(3);
                    matchs.add(matchSomething);

                    for (int i = 0; i < matchStart.size(); i++) {
                        matchs.add(matchStart.get(i));
                    }


                    Match matchEmpty = new Match();
                    matchEmpty.setId("-1");
                    matchEmpty.setType(4);
                    matchs.add(matchEmpty);

                    ArrayList<Match> mathsIntent = new ArrayList<>();
                    for (Match m : matchs) {
                        mathsIntent.add(m.clone());
                    }
                    // The same focus and hidden-icons gate as startEmptySearchMatch; the fallback
                    // is cleared before launching so it cannot open a second list.
                    if (mActivity.hasWindowFocus() && isIconHidden()) {
                        searchMatchIfErrorHandler.removeCallbacksAndMessages(null);
                        Intent intent = new Intent(mActivity, SearchMatchActivity.class);
                        intent.putExtra("matchs", mathsIntent);
                        startActivity(intent);
                        mActivity.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                    }
                } else {

                    //il n'y pas de match autour
                    matchs.clear();


                    Match matchNothing = new Match();
                    matchNothing.setId("-1");
                    matchNothing.setType(5);
                    matchs.add(matchNothing);

                    Match matchNoMatchAround = new Match();
                    matchNoMatchAround.setId("-1");
                    matchNoMatchAround.setType(11);
                    matchs.add(matchNoMatchAround);

                    Match matchEmpty = new Match();
                    matchEmpty.setId("-1");
                    matchEmpty.setType(7);
                    matchs.add(matchEmpty);
                    ArrayList<Match> mathsIntent = new ArrayList<>();
                    for (Match m : matchs) {
                        mathsIntent.add(m.clone());
                    }
                    if (mActivity.hasWindowFocus() && isIconHidden()) {
                        searchMatchIfErrorHandler.removeCallbacksAndMessages(null);
                        Intent intent = new Intent(mActivity, SearchMatchActivity.class);
                        intent.putExtra("matchs", mathsIntent);
                        startActivity(intent);
                        mActivity.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                    }


                }
            }

            @Override
            public void onError(String errorResult) {
                // The toast is posted to the main looper. The screen is then returned to idle:
                // icons shown, spin listeners removed before end() so no restart is scheduled.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mActivity, "une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                    }
                });
                showIcons();
                imageViewObjectAnimator.removeAllListeners();
                imageViewObjectAnimator.end();
                imageViewObjectAnimator.cancel();
            }
        });

    }

    /**
     * Prepares everything findMatch needs for a one-shot location request; nothing is requested
     * here.
     */
    private void setupLocation() {
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // A fix cancels the ten-second fallback and marks the search as located before the
                // query is sent, so the fallback cannot race the real result.
                if (searchMatchIfErrorHandler != null) {
                    searchMatchIfErrorHandler.removeCallbacksAndMessages(null);
                }
                locationFinded = true;
                try {
                    // An IOException from building the query is only printed, which leaves the
                    // screen in its searching state.
                    findMatchAround(location.getLatitude(), location.getLongitude());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {
                Log.d("Status Changed", String.valueOf(i));
            }

            @Override
            public void onProviderEnabled(String s) {
                Log.d("Provider Enabled", s);
            }

            @Override
            public void onProviderDisabled(String s) {
                Log.d("Provider Disabled", s);
            }
        };

        // Define the criteria how to select the location provider
        criteria = new Criteria();
        // Asks for a fine, high-power provider and allows cost, but needs no altitude, bearing or
        // speed.
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_HIGH);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setSpeedRequired(false);
        criteria.setCostAllowed(true);
        criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
        criteria.setVerticalAccuracy(Criteria.NO_REQUIREMENT);
        locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        looper = null;
    }

    /**
     * Read by the result paths to decide whether a finished search should still open
     * SearchMatchActivity.
     */
    public boolean isIconHidden() {
        return iconsHidden;
    }

    /**
     * Restores the icons and stops the spin. Listeners are removed before end() so the end
     * callback does not restart the rotation.
     */
    public void showIconsBackPressed() {
        showIcons();
        imageViewObjectAnimator.removeAllListeners();
        imageViewObjectAnimator.end();
        imageViewObjectAnimator.cancel();
    }

    /**
     * Applies the same two text styles as onCreateView, but driven by the argument instead of the
     * saved sport name. It must be called after onCreateView has assigned textPrivate and
     * hand4Logo.
     */
    public void updateHand4LogoVisibility(boolean visible) {
        if(visible){
            textPrivate.setText("Ou filme en mode");
            hand4Logo.setVisibility(View.VISIBLE);
        }else {
            hand4Logo.setVisibility(View.GONE);
            Typeface typeface = ResourcesCompat.getFont(mActivity, R.font.skill);
            CustomTypefaceSpan span = new CustomTypefaceSpan("", typeface);

            // The same span construction as in onCreateView: the skill font and 1.2× size are
            // applied to characters 22 to 28.
            SpannableString s = new SpannableString("Ou exerce-toi en mode SKILLS");
            Pattern pattern = Pattern.compile("SKILLS");
            Matcher matcher = pattern.matcher(s);
            while(matcher.find())
            {
                s.setSpan(span, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                s.setSpan(new RelativeSizeSpan(1.2f), matcher.start(), matcher.end(), 0);
            }

            textPrivate.setText(s);
        }
    }
}
