/*
 * Lets the user pick two clubs through a circular-reveal search panel and lists the server's
 * matches for them, from three hours ago to one hour ahead. From there the user either opens an
 * existing match or creates a new one and enters the camera flow. Tapping a club card sets
 * clubToSet and opens the search; typing is debounced by 300 ms before populateSearchAutocomplete
 * fills clubsArray, and tapping a suggestion stores club1 or club2, redraws the card and calls
 * findMatchByClub. Fetched matches accumulate in matchsNonFiltered, and filterMatchesByCompetition
 * rebuilds matchs, the list the SearchMatchesAdapter shows, optionally narrowed to the tournament
 * chosen in the spinner. The add button is active only with both clubs set and, when the
 * tournament switch is on, a tournament chosen; its confirm dialog calls addAndStartMatch, which
 * continues once camera, audio and storage permissions are granted. Back presses first close the
 * search, then clear the chosen clubs, then finish.
 */
package fr.draroria.Activities.SearchMatch;

import android.Manifest;
import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidnetworking.AndroidNetworking;
import com.bumptech.glide.Glide;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import fr.draroria.Activities.ContinuousCameraActivity.ContinuousCameraMatchActivity;
import fr.draroria.Activities.Tutorial.TutorialCameraActivity;
import fr.draroria.Adapters.AutocompleteClubAdapter;
import fr.draroria.Adapters.SearchMatchesAdapter;
import fr.draroria.AppSharedPreference;
import fr.draroria.Extensions.AppUtils;
import fr.draroria.Extensions.CustomSearchView;
import fr.draroria.Models.Club;
import fr.draroria.Models.Competition;
import fr.draroria.Models.Match;
import fr.draroria.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK;
import static android.content.Intent.FLAG_ACTIVITY_NEW_TASK;

public class AddMatchActivity extends AppCompatActivity {
    private View backIcon;
    /**
     * Kept up to date by the global layout listener in onCreate; submit and back handling read it
     * to decide whether the soft keyboard must be hidden first.
     */
    private boolean isKeyboardShowing = false;
    /**
     * Suggestions for the search panel. It is cleared and refilled in place and never reassigned,
     * so it stays the same instance that was handed to AutocompleteClubAdapter.
     */
    private ArrayList<Club> clubsArray = new ArrayList<>();
    private RelativeLayout addMatchLayout, searchContainer, spinnerLayout;
    private AutocompleteClubAdapter autocompleteClubAdapter;
    private RecyclerView.LayoutManager mLayoutManagerAutocomplete;
    private RecyclerView autoCompleteRecyclerView,recyclerView;
    /**
     * Holds at most the one pending autocomplete runnable; removeCallbacksAndMessages(null) drops
     * it whenever the query changes.
     */
    private Handler clubSearchHandler = new Handler();
    private CustomSearchView searchView2;
    private CardView club1Card,club2Card;
    private ImageView searchIcon,backSearch,logo1,closeBtn;
    private TextView hintTextView,textAddMatchButton,noResultAutoComplete,club1Name,tournoiText;
    private AppCompatButton buttonAddMatch;
    private Club club1,club2;
    /**
     * Either 1 or 2, set by the card tap just before showSearch; the suggestion click and setClub
     * read it to know which club slot and card to fill.
     */
    private int clubToSet;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private LinearLayoutManager mCustomLinearLayoutManager;
    /**
     * matchs is what the adapter displays, including the synthetic header and footer entries;
     * matchsNonFiltered holds every fetched match, deduplicated by id, and is the source each
     * filter pass copies from.
     */
    private ArrayList<Match> matchs = new ArrayList<>();
    private ArrayList<Match> matchsNonFiltered = new ArrayList<>();
    private Handler mHandler = new Handler();
    private SearchMatchesAdapter adapter;
    private ProgressBar progressBarRecyclerView;
    private Spinner spinnerTournoi;
    /**
     * Adapter position of the row whose start was blocked by missing permissions, reused when
     * request 6 returns so the row can be clicked again.
     */
    private int position;
    private SweetAlertDialog createMatchDialog;
    /**
     * Id returned by Match.addMatch, kept so the result of permission request 647 can build the
     * match after the request callback has finished.
     */
    private String matchId;
    /**
     * True only while the spinner's selection is a real tournament rather than the trailing hint
     * entry.
     */
    private boolean isTournoiSelected = false;
    /**
     * Replaced by the server list in fillCompetitionSpinner; tournament names shown in the spinner
     * are looked up here to recover their ids.
     */
    private ArrayList<Competition> competitionsArray = new ArrayList<>();
    private SwitchCompat switchTournoi;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStatusBarColor only exists from API 21, so older devices keep the theme's status bar.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        this.setContentView(R.layout.addmatch_activity2);

        searchContainer = (RelativeLayout) findViewById(R.id.search_container);
        searchContainer.setVisibility(View.INVISIBLE); // for revealing animation

        logo1 = (ImageView) findViewById(R.id.logoClub);
        club1Name = (TextView) findViewById(R.id.clubName);

        club2Card = (CardView) findViewById(R.id.clubLayout2);
        club1Card = (CardView) findViewById(R.id.clubLayout);

        // Each card records its slot before opening the search, so the same panel serves both
        // clubs.
        club2Card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clubToSet = 2;
                showSearch();
            }
        });

        club1Card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clubToSet = 1;
                showSearch();
            }
        });

        searchView2 = (CustomSearchView) findViewById(R.id.searchView);
        // The close button belongs to the SearchView's own layout; its background is cleared and
        // its icon is swapped in and out as the query empties or fills.
        closeBtn = searchView2.findViewById(R.id.search_close_btn);
        closeBtn.setBackgroundColor(Color.TRANSPARENT);
        searchIcon = (ImageView) findViewById(R.id.search_icon);
        hintTextView = (TextView) findViewById(R.id.hint);
        backSearch = (ImageView) findViewById(R.id.back_search);
        noResultAutoComplete = (TextView) findViewById(R.id.no_result_autocomplete);
        autoCompleteRecyclerView = (RecyclerView) findViewById(R.id.autocompleteList);
        mLayoutManagerAutocomplete = new LinearLayoutManager(AddMatchActivity.this);
        autoCompleteRecyclerView.setLayoutManager(mLayoutManagerAutocomplete);
        // The autocomplete list keeps up to 20 off-screen rows cached to make scrolling through up
        // to 50 suggestions cheaper.
        autoCompleteRecyclerView.setHasFixedSize(true);
        autoCompleteRecyclerView.setItemViewCacheSize(20);
        autoCompleteRecyclerView.setDrawingCacheEnabled(true);
        autoCompleteRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        noResultAutoComplete.setVisibility(View.GONE);
        autoCompleteRecyclerView.setVisibility(View.GONE);
        backSearch.setVisibility(View.GONE);
        // The SearchView's built-in magnifier button is detached from its parent; the layout's own
        // searchIcon and hint text stand in for the collapsed state.
        ImageView searchButton = (ImageView)searchView2.findViewById(R.id.search_button);
        ((ViewGroup)searchButton.getParent()).removeView(searchButton);

        // Focus is the switch between two states: focused shows the suggestion list and back
        // arrow, unfocused restores the hint and icon and hides the panel.
        searchView2.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    hintTextView.setVisibility(View.GONE);
                    searchIcon.setVisibility(View.GONE);
                    autoCompleteRecyclerView.setVisibility(View.VISIBLE);
                    backSearch.setVisibility(View.VISIBLE);

                    // With an empty query the close button shows no icon and ignores taps,
                    // matching what onQueryTextChange does for empty text.
                    if (searchView2.getQuery().length() == 0) {
                        closeBtn.setImageDrawable(null);
                        closeBtn.setClickable(false);
                    } else {
                        closeBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_close_24dp));
                        closeBtn.setClickable(true);
                    }
                } else {
                    // Clearing the query here also fires onQueryTextChange with empty text, which
                    // cancels any pending or running club search and empties clubsArray before the
                    // panel is hidden.
                    searchView2.setQuery("", false);
                    hintTextView.setVisibility(View.VISIBLE);
                    searchIcon.setVisibility(View.VISIBLE);
                    backSearch.setVisibility(View.GONE);
                    searchView2.setIconified(true);
                    autoCompleteRecyclerView.setVisibility(View.GONE);
                    noResultAutoComplete.setVisibility(View.GONE);
                    hideSearch();
                }
            }
        });
        // A tap on the collapsed view expands it and requests focus, which in turn runs the focus
        // listener above.
        searchView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchView2.isIconified()) {
                    searchView2.setIconified(false);
                    searchView2.requestFocus();
                }
            }
        });

        searchView2.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The keyboard is hidden only when the layout listener saw it open; clearFocus
                // then runs the unfocused branch of the focus listener.
                if (isKeyboardShowing) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
                }
                searchView2.clearFocus();
                hideSearch();
                // An empty submit puts the view back into its collapsed hint state.
                if (searchView2.getQuery().length() == 0) {
                    hintTextView.setVisibility(View.VISIBLE);
                    backSearch.setVisibility(View.GONE);
                    searchView2.setIconified(true);
                }
                // Returning false leaves the SearchView's default handling of the submit in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {
                // Empty text stops everything in flight: the request tagged autoCompleteClubs, any
                // queued debounce runnable, and the old suggestions.
                if (newText.length() == 0) {
                    AndroidNetworking.forceCancel("autoCompleteClubs");
                    clubSearchHandler.removeCallbacksAndMessages(null);
                    clubsArray.clear();
                    if (autocompleteClubAdapter != null)
                        autocompleteClubAdapter.notifyDataSetChanged();
                    closeBtn.setImageDrawable(null);
                    closeBtn.setClickable(false);
                } else {
                    // Debounce: each keystroke cancels the previous request and runnable, so
                    // typing three letters quickly sends a single search for the full text 300 ms
                    // after the last one.
                    AndroidNetworking.forceCancel("autoCompleteClubs");
                    clubSearchHandler.removeCallbacksAndMessages(null);
                    clubSearchHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            populateSearchAutocomplete(newText);
                        }
                    }, 300);
                    closeBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_close_24dp));
                    closeBtn.setClickable(true);
                }
                return false;
            }
        });
        // Detects the soft keyboard from layout changes, since there is no direct event for it.
        // keypadHeight is the root height minus the bottom of the visible frame. On a 2000 px
        // root, a visible bottom of 1200 gives 800, above the 300 px threshold, so the keyboard
        // counts as open; a bottom of 1900 gives 100 and counts as closed.
        getWindow().getDecorView().getRootView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                getWindow().getDecorView().getRootView().getWindowVisibleDisplayFrame(r);
                int screenHeight = getWindow().getDecorView().getRootView().getHeight();

                int keypadHeight = screenHeight - r.bottom;

                if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                    // keyboard is opened
                    if (!isKeyboardShowing) {
                        isKeyboardShowing = true;
                    }
                } else {
                    // keyboard is closed
                    if (isKeyboardShowing) {
                        isKeyboardShowing = false;
                    }
                }
            }
        });


        // handleBackPressed reaches finish through performClick on this view once no club is left
        // to clear.
        backIcon = findViewById(R.id.backIcon);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        addMatchLayout = (RelativeLayout) findViewById(R.id.add_match_layout);
        textAddMatchButton = (TextView) findViewById(R.id.txt_add_match);
        buttonAddMatch = (AppCompatButton) findViewById(R.id.buttonAddMatch);
        // Taps only act while the button is activated, a state kept solely by
        // setActivatedAddMatchButton.
        buttonAddMatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonAddMatch.isActivated()) {
                    // check connexion before continue
                    if (!AppUtils.isNetworkAvailable(AddMatchActivity.this) || club1 == null || club2 == null) {
                        Toast.makeText(AddMatchActivity.this, "Aucune connexion", Toast.LENGTH_LONG).show();
                    } else {
                        // The confirm dialog titles itself with both club names and only creates
                        // the match when its confirm button is pressed.
                        createMatchDialog = new SweetAlertDialog(AddMatchActivity.this, 2)
                                .setTitleText(club1.getClubName() + " - " + club2.getClubName())
                                .setContentText("Les vidéos que tu captures sont visibles par tout le monde")
                                .setConfirmText("Filmer")
                                .setCancelText("Annuler")
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        // Confirming strips both buttons and listeners and makes
                                        // the dialog non-cancelable, so it cannot be confirmed
                                        // twice while the match is created; it is dismissed later
                                        // on error or permission refusal.
                                        sDialog.setTitleText("Chargement du match...")
                                                .setContentText("")
                                                .setCancelText(null)
                                                .setConfirmText(null)
                                                .setCancelClickListener(null)
                                                .setConfirmClickListener(null);
                                        sDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.dark_blue));
                                        sDialog.setCancelable(false);
                                        sDialog.changeAlertType(5);

                                        // once match added, filmer
                                        addAndStartMatch(club1, club2);

                                    }
                                });
                        // Before confirming, a tap outside the dialog cancels it without creating
                        // anything.
                        createMatchDialog.setCanceledOnTouchOutside(true);
                        createMatchDialog.show();
                    }
                }
            }
        });
        // The button starts inactive because no club has been chosen yet.
        setActivatedAddMatchButton(false);

        tournoiText = (TextView) findViewById(R.id.tournoi);
        switchTournoi = (SwitchCompat) findViewById(R.id.switch_tournoi);
        spinnerTournoi = (Spinner) findViewById(R.id.spinnerCompetition);
        spinnerLayout = (RelativeLayout) findViewById(R.id.spinnerLayout);
        // Both branches refilter the list. With the switch off, two clubs are enough to activate
        // the button; with it on, a chosen tournament is required as well.
        switchTournoi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    spinnerLayout.setVisibility(View.GONE);
                    filterMatchesByCompetition();
                    setActivatedAddMatchButton(club2 != null && club1 != null);
                } else {
                    spinnerLayout.setVisibility(View.VISIBLE);
                    filterMatchesByCompetition();
                    setActivatedAddMatchButton(isTournoiSelected && club2 != null && club1 != null);
                }
            }
        });

        // For sports whose name contains Basket 3x3 the switch starts on. Any listener call this
        // triggers runs before loadRecyclerView creates the adapter, so its
        // filterMatchesByCompetition does nothing yet.
        if (AppSharedPreference.getSportName(this).contains("Basket 3x3")) {
            switchTournoi.setChecked(true);
        } else {
            switchTournoi.setChecked(false);
            spinnerLayout.setVisibility(View.GONE);
        }
        // The switch is disabled here and becomes usable only if the server returns at least one
        // tournament.
        fillCompetitionSpinner();


        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        progressBarRecyclerView = (ProgressBar) findViewById(R.id.progressBarRecyclerView);

        // Vertical, non-reversed list of matches; filterMatchesByCompetition scrolls it back to
        // position 0 after each rebuild.
        mCustomLinearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mCustomLinearLayoutManager);
        recyclerView.setHasFixedSize(true);
        // Creates the adapter over the still-empty matchs list, so later fetches only need to fill
        // the list and notify.
        loadRecyclerView();


        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh refetches for whichever clubs are currently set; findMatchByClub or its
        // callbacks stop the spinner.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        // Only devices with a navigation bar get the extra bottom margins.
        if (AppUtils.hasNavBar(getResources()))
            adjustBottomScreen();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Hands this activity to CustomSearchView on every resume.
        CustomSearchView.setSearchActivity(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Adds 20 dp side margins and a 65 dp bottom margin to the add-match area, and lifts the match
     * list by the navigation bar's height.
     */
    private void adjustBottomScreen() {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) addMatchLayout.getLayoutParams();
        params.setMargins(AppUtils.dptopx(20, this), 0, AppUtils.dptopx(20, this), AppUtils.dptopx(65, this));
        addMatchLayout.setLayoutParams(params);
        addMatchLayout.requestLayout();

        ViewGroup.MarginLayoutParams params2 = (ViewGroup.MarginLayoutParams) mSwipeRefreshLayout.getLayoutParams();
        params2.setMargins(0, 0, 0, AppUtils.virtualNavBarHeight(getResources()));
        mSwipeRefreshLayout.setLayoutParams(params2);
        mSwipeRefreshLayout.requestLayout();
    }

    /**
     * The switch is made unclickable and greyed before the request, and only the success path
     * re-enables it, so a failed request leaves tournaments unavailable.
     */
    private void fillCompetitionSpinner(){
        switchTournoi.setClickable(false);
        switchTournoi.setTrackTintList(getResources().getColorStateList(R.color.so_smooth_grey));
        tournoiText.setTextColor(getResources().getColor(R.color.smooth_grey));

        JSONObject params = new JSONObject();
        try {
            // Asks for up to 100 tournament competitions of the current sport.
            params.put("pageSize", 100);
            params.put("sportID", AppSharedPreference.getSportId(this));
            params.put("isTournament", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Competition.getCompetitions(params, new Competition.getCompetitionsListener() {
            @Override
            public void onError(String error) {

            }

            @Override
            public void onResponse(ArrayList<Competition> competitions) {


                // An empty response leaves the switch disabled and the spinner without an adapter.
                if (competitions.size() > 0) {
                    switchTournoi.setClickable(true);
                    switchTournoi.setTrackTintList(getResources().getColorStateList(R.color.smooth_grey));

                    tournoiText.setTextColor(getResources().getColor(R.color.dark_blue));

                    competitionsArray = competitions;

                    // The array is one longer than the list; the last slot holds the hint. With 3
                    // tournaments it has 4 entries, indexes 0 to 2 are names, index 3 is the hint,
                    // getCount reports 3 so the dropdown shows only the names, and setSelection(3)
                    // shows the hint.
                    String[] competitionsString = new String[competitions.size() + 1];
                    for (int i = 0; i < competitions.size(); i++) {
                        competitionsString[i] = competitions.get(i).getCompetitionName();
                    }
                    competitionsString[competitions.size()] = "Sélectionne le tournoi";

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(AddMatchActivity.this, R.layout.item_spinner_competition, competitionsString) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View v = super.getView(position, convertView, parent);
                            if (position == getCount()) {
                                ((TextView) v.findViewById(android.R.id.text1)).setText("");
                                ((TextView) v.findViewById(android.R.id.text1)).setHint(getItem(getCount())); //"Hint to be displayed"
                            }

                            return v;
                        }

                        @Override
                        public int getCount() {
                            return super.getCount() - 1; // you dont display last item. It is used as hint.
                        }

                    };

                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    spinnerTournoi.setAdapter(adapter);
                    // Selecting the hint index first makes the listener compute isTournoiSelected
                    // as false.
                    spinnerTournoi.setSelection(adapter.getCount());

                    spinnerTournoi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                            Log.e("i", String.valueOf(i));
                            spinnerTournoi.setSelection(i);
                            // An index equal to getCount can only be the hint slot, so any smaller
                            // index is a real tournament.
                            isTournoiSelected = i != adapter.getCount();
                            filterMatchesByCompetition();
                            // With the switch on, the button follows the tournament and both clubs
                            // exactly; with it off, this listener leaves the button alone.
                            if (switchTournoi.isChecked()) {
                                if (isTournoiSelected && club2 != null && club1 != null) {
                                    setActivatedAddMatchButton(true);
                                }
                            }
                            if (switchTournoi.isChecked() && (!isTournoiSelected || club2 == null || club1 == null)) {
                                setActivatedAddMatchButton(false);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            // Losing the selection with the switch on always deactivates the
                            // button.
                            if (switchTournoi.isChecked()) {
                                setActivatedAddMatchButton(false);
                            }
                        }
                    });
                }
            }
        });
    }


    /**
     * Reveals the panel as a circle growing from its bottom-right corner, with the diagonal as
     * final radius: a 300 by 400 px panel gives 500 px. The INVISIBLE check keeps repeated card
     * taps from restarting the animation, and focusing the search view runs the focused branch of
     * the focus listener.
     */
    private void showSearch() {
        if (searchContainer.getVisibility() == View.INVISIBLE) {
            int cx = searchContainer.getMeasuredWidth();
            int cy = searchContainer.getMeasuredHeight();
            int finalRadius = (int) Math.hypot(cx, cy);
            Animator hideAnim = ViewAnimationUtils.createCircularReveal(searchContainer, cx, cy, 0, finalRadius);
            searchContainer.setVisibility(View.VISIBLE);
            searchView2.setIconified(false);
            searchView2.requestFocus();
            hideAnim.start();
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the panel measured, so showSearch's next reveal still has a
     * width and height to centre on.
     */
    private void hideSearch() {
        if (searchContainer.getVisibility() != View.INVISIBLE) {
            searchContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * club1 or club2 must already hold the chosen club, since the suggestion click assigns the
     * field before calling this. The card picked by clubToSet is refilled with a logo loaded by
     * Glide and the name on a white tint. The button can only be activated here, never
     * deactivated.
     */
    private void setClub(Club club) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflatedLayout;
        if (clubToSet==2) {
            inflatedLayout = inflater.inflate(R.layout.club_addmatch_button, club2Card, false);
            ImageView logo =  inflatedLayout.findViewById(R.id.logoClub2);
            TextView clubName =  inflatedLayout.findViewById(R.id.clubName2);
            Glide.with(this).load(club.getLogoUri()).into(logo);
            clubName.setText(club.getClubName());
            club2Card.removeAllViews();
            ColorStateList white = ColorStateList.valueOf(getResources().getColor(R.color.white));
            club2Card.setBackgroundTintList(white);
            club2Card.addView(inflatedLayout);

            if ((!switchTournoi.isChecked() || isTournoiSelected) && club1 != null && club2 != null)
                setActivatedAddMatchButton(true);
        } else {
            inflatedLayout = inflater.inflate(R.layout.club_addmatch_button, club1Card, false);
            ImageView logo =  inflatedLayout.findViewById(R.id.logoClub2);
            TextView clubName =  inflatedLayout.findViewById(R.id.clubName2);

            Glide.with(this).load(club.getLogoUri()).into(logo);
            clubName.setText(club.getClubName());
            club1Card.removeAllViews();
            ColorStateList white = ColorStateList.valueOf(getResources().getColor(R.color.white));
            club1Card.setBackgroundTintList(white);
            club1Card.addView(inflatedLayout);

            if ((!switchTournoi.isChecked() || isTournoiSelected) && club1 != null && club2 != null)
                setActivatedAddMatchButton(true);
        }
    }

    /**
     * Puts card 2 back to the empty layout on the blue tint, forgets club2 and deactivates the
     * button; resetCardClub1 does the same for slot 1.
     */
    private void resetCardClub2() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflatedLayout = inflater.inflate(R.layout.club_addmatch_button_empty, club2Card, false);
        club2Card.removeAllViews();
        ColorStateList blue = ColorStateList.valueOf(getResources().getColor(R.color.dark_blue));
        club2Card.setBackgroundTintList(blue);
        club2Card.addView(inflatedLayout);
        club2 = null;
        setActivatedAddMatchButton(false);
    }

    private void resetCardClub1() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflatedLayout = inflater.inflate(R.layout.club_addmatch_button_empty, club1Card, false);
        club1Card.removeAllViews();
        ColorStateList blue = ColorStateList.valueOf(getResources().getColor(R.color.dark_blue));
        club1Card.setBackgroundTintList(blue);
        club1Card.addView(inflatedLayout);
        club1 = null;
        setActivatedAddMatchButton(false);
    }

    /**
     * The activated flag is what the button's click handler checks; the label colour only mirrors
     * it.
     */
    private void setActivatedAddMatchButton(boolean activate) {
        if (activate) {
            buttonAddMatch.setActivated(true);
            textAddMatchButton.setTextColor(Color.WHITE);
        } else {
            buttonAddMatch.setActivated(false);
            textAddMatchButton.setTextColor(getResources().getColor(R.color.grey));
        }
    }

    /**
     * Searches up to 50 clubs of the current sport by name. A response is applied only while the
     * window is still shown, so results that arrive after leaving the screen are dropped.
     */
    private void populateSearchAutocomplete(final String newText) {
        JSONObject params = new JSONObject();
        try {
            params.put("name", newText);
            params.put("pageSize", 50);
            params.put("sportID", AppSharedPreference.getSportId(this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Club.getClubsName(params, new Club.getClubsNameListener() {
            @Override
            public void onError(String error) {
            }

            @Override
            public void onResponse(ArrayList<Club> ar) {
                if (getWindow().getDecorView().isShown()) {
                    clubsArray.clear();
                    clubsArray.addAll(ar);
                    // The suggestion adapter is created lazily on the first response and reused
                    // after that.
                    setAutocompleteAdapter();
                    autocompleteClubAdapter.notifyDataSetChanged();
                    if (ar.size() == 0) {
                        noResultAutoComplete.setVisibility(View.VISIBLE);
                    } else {
                        noResultAutoComplete.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Built once; its click handler takes a suggestion only when the network is reachable.
     */
    private void setAutocompleteAdapter() {
        if (autocompleteClubAdapter == null) {
            autocompleteClubAdapter = new AutocompleteClubAdapter(this, clubsArray, new AutocompleteClubAdapter.InterfaceAdapter() {
                @Override
                public void itemClick(Club club, int position) {
                    if (!AppUtils.isNetworkAvailable(AddMatchActivity.this)) {
                        Toast.makeText(AddMatchActivity.this, "Aucune connexion", Toast.LENGTH_LONG).show();
                    } else {
                        if (clubsArray.size() > 0) {
                            if (clubToSet == 1){
                                // Matches are refetched only when the picked club differs from the
                                // one already in that slot. The fetch uses the new club and the
                                // other slot's current club, because the field is assigned
                                // afterwards: with club1 A and club2 empty, picking B for slot 2
                                // calls findMatchByClub(A, B).
                                if(club1 == null || !club.getClubId().equals(club1.getClubId()))
                                    findMatchByClub(club, club2);
                                club1 = club;
                            } else {
                                if(club2 == null || !club.getClubId().equals(club2.getClubId()))
                                    findMatchByClub(club1, club);
                                club2= club;
                            }
                            setClub(club);
                            // Submitting the club name runs onQueryTextSubmit, which clears focus
                            // and hides the panel; the focus listener then resets the query.
                            searchView2.setQuery(club.getClubName(), true);
                        }
                    }
                }
            });
            autoCompleteRecyclerView.setAdapter(autocompleteClubAdapter);
        }
    }

    /**
     * Called when the keyboard is dismissed by a tap elsewhere. It closes the search only if it is
     * focused with no suggestions, after 200 ms.
     */
    public void closeSearchIfEmptyOnKeyboardClosing() {
        if (searchView2.hasFocus() && clubsArray.size() == 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    searchView2.clearFocus();
                    hideSearch();
                }
            }, 200);
        }
    }

    /**
     * The progress bar is hidden straight away because the list starts empty and nothing is
     * loading yet.
     */
    private void loadRecyclerView() {
        setAdapter();
        progressBarRecyclerView.setVisibility(View.GONE);
        recyclerView.setAdapter(adapter);
        runLayoutAnimation(recyclerView);
    }

    /**
     * Linear scan by id over every fetched match; an empty list gives false.
     */
    public boolean matchExist(String matchId){
        if (matchsNonFiltered != null && matchsNonFiltered.size() > 0){
            for (Match match : matchsNonFiltered) {
                if (match.getId().equals(matchId))
                    return true;
            }
        }
        return false;
    }

    /**
     * Loads the bottom-up layout animation; filterMatchesByCompetition reschedules it after each
     * rebuild so new rows animate in.
     */
    private void runLayoutAnimation(final RecyclerView recyclerView) {
        final Context context = recyclerView.getContext();
        final LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(context, R.anim.anim_recyclerview_from_bottom);

        recyclerView.setLayoutAnimation(controller);
        recyclerView.scheduleLayoutAnimation();
    }

    /**
     * Both lists are emptied first, so every call starts from an empty list. With no club at all,
     * it only stops the refresh indicator and refilters the now empty list. Otherwise it asks for
     * up to 25 matches of the current sport sorted by date, between three hours ago and one hour
     * from now in UTC: at 15:00 UTC the range is 12:00:00Z to 16:00:00Z.
     */
    public void findMatchByClub(final Club club1, final Club club2) {

        if (adapter == null)
            setAdapter();
        if (matchsNonFiltered.size() != 0) {
            matchsNonFiltered.clear();
            matchs.clear();
            adapter.notifyDataSetChanged();
        }
        if (club1 == null && club2 == null) {
            mSwipeRefreshLayout.setRefreshing(false);
            filterMatchesByCompetition();
            return;
        }
        progressBarRecyclerView.setVisibility(View.VISIBLE);

        Calendar now = Calendar.getInstance();
        now.add(Calendar.HOUR, -3);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        final String startD = sdf.format(now.getTime());

        Calendar endDate = Calendar.getInstance();
        endDate.add(Calendar.HOUR, 1);
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));
        final String endD = sdf2.format(endDate.getTime());

        JSONArray array = new JSONArray();
        array.put("date:asc");

        JSONObject params = new JSONObject();
        try {
            params.put("sortBy", array);
            params.put("startDate", startD);
            params.put("endDate", endD);
            params.put("pageSize", 25);
            params.put("sportID", AppSharedPreference.getSportId(this));
            // With one club only that club's id is sent as clubID; with both, club1 is clubID and
            // club2 is otherClubID. The middle branch is reached only with club2 set, because two
            // null clubs returned above.
            if (club1 != null && club2 == null)
                params.put("clubID", club1.getClubId());
            else if (club1 == null)
                params.put("clubID", club2.getClubId());
            else {
                params.put("clubID", club1.getClubId());
                params.put("otherClubID", club2.getClubId());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A request still running under the getMatches tag is cancelled before the new one starts.
        AndroidNetworking.forceCancel("getMatches");
        Match.getMatches(params, new Match.getMatchesListener() {
            @Override
            public void onError(String error) {

                // The toast is posted to the main looper so it can be shown whatever thread calls
                // onError.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        Toast.makeText(AddMatchActivity.this, "une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();

                    }
                });

                progressBarRecyclerView.setVisibility(View.GONE);
                mSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onResponse(ArrayList<Match> matchs) {
                // The parameter named matchs shadows the field, so the loop reads the server's
                // list. Matches already known by id are skipped, and filterMatchesByCompetition
                // then rebuilds the displayed field from matchsNonFiltered.
                if (getWindow().getDecorView().isShown()) {
                    if (adapter == null)
                        setAdapter();
                    progressBarRecyclerView.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setRefreshing(false);
                    for (Match match : matchs) {
                        if (!matchExist(match.getId()))
                            matchsNonFiltered.add(match);
                    }
                    filterMatchesByCompetition();
                }
            }
        });
    }

    /**
     * Makes sure the adapter exists, then refetches for the current clubs.
     */
    private void refresh() {

        if (adapter == null)
            setAdapter();
        findMatchByClub(club1,club2);
    }

    /**
     * Rebuilds the displayed list from matchsNonFiltered and does nothing until the adapter
     * exists.
     */
    private void filterMatchesByCompetition() {
        AndroidNetworking.forceCancel("getMatches");
        if (adapter != null) {
            if (matchs.size() != 0) {
                matchs.clear();
            }
            // An empty id means no filtering: the switch is off, or the spinner text matches no
            // tournament name, as with the hint. Otherwise only matches whose competition id
            // equals that of the tournament named in the spinner are kept.
            String competitionId = "";
            if (switchTournoi.isChecked() && competitionsArray != null){
                for (Competition competition : competitionsArray){
                    if (competition.getCompetitionName().equals(spinnerTournoi.getSelectedItem().toString())){
                        competitionId = competition.getCompetitionId();
                        break;
                    }
                }
            }
            if (competitionId.equals(""))
                matchs.addAll(matchsNonFiltered);
            else {
                for (Match match : matchsNonFiltered){
                    if (match.getCompetitionId().equals(competitionId))
                        matchs.add(match);
                }
            }
            // Only a non-empty result gets the synthetic entries: one with id -1 and type 6 at
            // index 0, and one with type 2 at the end, so 3 matches become 5 items.
            if (matchs.size() > 0) {
                Match itemMatchHeader = new Match();
                itemMatchHeader.setId("-1");
                itemMatchHeader.setType(6);
                matchs.add(0, itemMatchHeader);
                Match itemMatchFooter = new Match();
                itemMatchFooter.setType(2);
                matchs.add(itemMatchFooter);
            }
            adapter.notifyDataSetChanged();
            recyclerView.scheduleLayoutAnimation();
            recyclerView.invalidate();
            mCustomLinearLayoutManager.scrollToPosition(0);

        }
    }

    /**
     * The adapter is bound to the matchs field, which is why every other method clears and refills
     * that list in place.
     */
    private void setAdapter() {
        if (adapter == null) {
            adapter = new SearchMatchesAdapter(this, matchs, new SearchMatchesAdapter.OnItemClickListener() {
                @Override
                public void activateMap() {}

                @Override
                public void addMatch() {}

                // All four of camera, audio, read and write storage must be granted. Otherwise the
                // row position is stored and request 6 is made on API 23 and above, and its result
                // clicks the row again.
                @Override
                public void startMatch(SearchMatchesAdapter.ViewHolder holder, int position, Match match) {
                    if (ContextCompat.checkSelfPermission(AddMatchActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(AddMatchActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(AddMatchActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(AddMatchActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        AddMatchActivity.this.position = position;
                        if (Build.VERSION.SDK_INT >= 23)
                            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 6);
                    } else {
                        // Transition names carry the row position, so row 4 sends
                        // logo1Transition4. The shared-element pairs use the holder logos' current
                        // transition names.
                        String logo1T = "logo1Transition" + position;
                        String logo2T = "logo2Transition" + position;
                        String eclairT = "eclairTransition" + position;
                        Intent intent = new Intent(AddMatchActivity.this, MatchConfirmationActivity.class);
                        intent.putExtra("match", match);
                        intent.putExtra("transition1", logo1T);
                        intent.putExtra("transition2", logo2T);
                        intent.putExtra("transition3", eclairT);
                        Pair p1 = Pair.create((View) holder.logo1, holder.logo1.getTransitionName());
                        Pair p2 = Pair.create((View) holder.logo2, holder.logo2.getTransitionName());
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(AddMatchActivity.this, p1, p2);
                        startActivity(intent, options.toBundle());
                    }
                }
            });
        }
    }

    /**
     * The hint is visible only while the search is collapsed, so this reports whether the search
     * is inactive.
     */
    public boolean searchCleared() {
        return (hintTextView.getVisibility() == View.VISIBLE);
    }

    /**
     * Back while typing hides the keyboard, and closes the panel only if there are no suggestions.
     * Back with focus but no keyboard closes the panel. Only an unfocused search falls through to
     * clearing clubs.
     */
    public void performBackPressed() {
        if (isKeyboardShowing) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
            if (clubsArray.size() == 0) {
                searchView2.clearFocus();
                hideSearch();
            }
        } else if (searchView2.hasFocus()) {
            searchView2.clearFocus();
            hideSearch();
        } else {
            handleBackPressed();
        }
    }
    /**
     * Each club-clearing branch leaves both clubs null, since the earlier branches already cover
     * the other combinations, so the findMatchByClub call that follows empties the list. With no
     * club set, the back icon's click finishes the activity.
     */
    private void handleBackPressed(){
        if (club1 != null && club2 != null) {
            resetCardClub1();
            resetCardClub2();
            findMatchByClub(club1, club2);
        } else if (club2 != null) {
            resetCardClub2();
            findMatchByClub(club1, club2);
        } else if (club1 != null) {
            resetCardClub1();
            findMatchByClub(club1, club2);
        } else
            backIcon.performClick();
    }
    @Override
    public void onBackPressed() {
        // Back is routed through performBackPressed while the search is active, and straight to
        // club clearing otherwise.
        if (!searchCleared())
            performBackPressed();
        else{
            handleBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {

            // Request 6 comes from startMatch. When all four permissions are granted, the stored
            // row's item view is clicked after a 10 ms delay; a row no longer laid out has no
            // holder and is skipped.
            case 6: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED && grantResults[3] == PackageManager.PERMISSION_GRANTED) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
                            if (holder != null)
                                holder.itemView.performClick();
                        }
                    }, 10);
                } else {
                    Toast.makeText(AddMatchActivity.this, "Permissions manquantes, vérifiez vos paramètres", Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Request 647 comes from addAndStartMatch's response. It repeats that path: save the
            // match, then open the tutorial or the camera.
            case 647:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED && grantResults[3] == PackageManager.PERMISSION_GRANTED) {
                    if (matchId != null && club1 != null && club2 != null){
                        Calendar c = Calendar.getInstance();
                        // The saved match date uses the device's local time in yyyy-MM-dd-HH:mm:ss
                        // form, unlike the UTC dates sent to the server.
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
                        String date = df.format(c.getTime());
                        Match match = new Match();
                        match.setId(matchId);
                        match.setClub1(club1.getClubName());
                        match.setClub2(club2.getClubName());
                        match.setDate(date);
                        match.setSportId(AppSharedPreference.getSportId(this));
                        match.setType(0);
                        AppSharedPreference.saveMatch(this, match);
                        // The tutorial file name comes from the sport name lowercased, with spaces
                        // removed and é replaced by e, so Basket 3x3 gives tutorial_basket3x3.mp4.
                        File tutoFile = new File(getFilesDir().getPath() + "/tutorials/tutorial_" + AppSharedPreference.getSportName(this).toLowerCase().replaceAll(" ", "").replaceAll("é", "e")+".mp4");
                        // The tutorial opens only on the first camera use and only if its video
                        // exists. The camera activity is started with CLEAR_TASK and NEW_TASK, so
                        // it replaces the current task rather than stacking on it.
                        if(AppSharedPreference.firstTimeCamera(AddMatchActivity.this) ) {
                            if (tutoFile.exists()){
                                Intent intent = new Intent(AddMatchActivity.this, TutorialCameraActivity.class);
                                intent.putExtra("match",match);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(AddMatchActivity.this, ContinuousCameraMatchActivity.class);
                                intent.putExtra("match",match);
                                intent.setFlags(FLAG_ACTIVITY_CLEAR_TASK | FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        } else
                        {
                            Intent intent = new Intent(AddMatchActivity.this, ContinuousCameraMatchActivity.class);
                            intent.putExtra("match",match);
                            intent.setFlags(FLAG_ACTIVITY_CLEAR_TASK | FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }

                } else {
                    // Refusal dismisses the loading dialog left non-cancelable by the confirm
                    // click.
                    if (createMatchDialog != null)
                        createMatchDialog.dismiss();
                    Toast.makeText(AddMatchActivity.this, "Permissions manquantes, vérifiez vos paramètres", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Creates a match starting now in UTC between the two clubs. When the switch is on, it sends
     * the id of the tournament named in the spinner and flags the request as a tournament.
     */
    private void addAndStartMatch(final Club club1, final Club club2){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar now = Calendar.getInstance();
        final String dateStartMatch = sdf.format(now.getTime());

        boolean isTournament = false;

        JSONObject params = new JSONObject();
        String competitionId = "";
        if (switchTournoi.isChecked()) {
            isTournament = true;
            for (Competition competition : competitionsArray) {
                if (competition.getCompetitionName().equals(spinnerTournoi.getSelectedItem().toString())) {
                    competitionId = competition.getCompetitionId();
                    break;
                }
            }
            try {
                params.put("club1ID", club1.getClubId());
                params.put("club2ID", club2.getClubId());
                params.put("competitionID", competitionId);
                params.put("date", dateStartMatch);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {

            try {
                params.put("club1ID", club1.getClubId());
                params.put("club2ID", club2.getClubId());
                params.put("date", dateStartMatch);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Failure is posted to the main looper to dismiss the loading dialog and show a toast.
        Match.addMatch(params, this, isTournament, new Match.addtMatchListener() {
            @Override
            public void onError() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (createMatchDialog != null)
                            createMatchDialog.dismiss();
                        Toast.makeText(AddMatchActivity.this, "une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(String matchId) {
                // The id is stored before any permission request, because request 647's result has
                // no other way to recover it.
                AddMatchActivity.this.matchId = matchId;
                if (ContextCompat.checkSelfPermission(AddMatchActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(AddMatchActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(AddMatchActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(AddMatchActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Request 647 is made only on API 23 and above; its result continues from this
                    // point.
                    if (Build.VERSION.SDK_INT >= 23)
                        requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 647);
                } else {
                    // Same save-and-launch sequence as request 647's handler, used when every
                    // permission is already granted.
                    Calendar c = Calendar.getInstance();
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
                    String date = df.format(c.getTime());
                    Match match = new Match();
                    match.setId(matchId);
                    match.setClub1(club1.getClubName());
                    match.setClub2(club2.getClubName());
                    match.setDate(date);
                    match.setSportId(AppSharedPreference.getSportId(AddMatchActivity.this));
                    match.setType(0);
                    AppSharedPreference.saveMatch(AddMatchActivity.this, match);
                    File tutoFile = new File(getFilesDir().getPath() + "/tutorials/tutorial_" + AppSharedPreference.getSportName(AddMatchActivity.this).toLowerCase().replaceAll(" ", "").replaceAll("é", "e")+".mp4");
                    if(AppSharedPreference.firstTimeCamera(AddMatchActivity.this) ) {
                        if (tutoFile.exists()) {
                            Intent intent = new Intent(AddMatchActivity.this, TutorialCameraActivity.class);
                            intent.putExtra("match", match);
                            startActivity(intent);

                        } else {
                            Intent intent = new Intent(AddMatchActivity.this, ContinuousCameraMatchActivity.class);
                            intent.putExtra("match",match);
                            intent.setFlags(FLAG_ACTIVITY_CLEAR_TASK | FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    } else
                    {
                        Intent intent = new Intent(AddMatchActivity.this, ContinuousCameraMatchActivity.class);
                        intent.putExtra("match",match);
                        intent.setFlags(FLAG_ACTIVITY_CLEAR_TASK | FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * On each touch-down outside the focused text field's on-screen rectangle, the keyboard is
     * hidden and the search may close. The event is always passed on to the normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof AutoCompleteTextView || v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    closeSearchIfEmptyOnKeyboardClosing();
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

}
