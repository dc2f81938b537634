/*
 * Shows a searchable list of videos and matches for the sport stored in preferences, switching
 * between a default list and a list for one club picked from autocomplete suggestions. Typed text
 * is debounced and sent as a club-name query. Picking a suggestion pushes the club onto a history
 * stack and rebuilds the main list, and the back arrow pops that stack. Each list is built by
 * chained network calls that append marker rows and data rows, in order, to one shared row list,
 * and the last call in each chain creates the adapter. Paging then works two ways: scrolling
 * appends a progress row that the next page replaces, and "more" taps inside rows insert results
 * at a given position.
 */
package fr.draroria.Activities.MainScreens.SearchVideos;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidnetworking.AndroidNetworking;
import com.bumptech.glide.Glide;
import com.github.pwittchen.reactivenetwork.library.rx2.Connectivity;
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork;

import fr.draroria.Activities.MainActivity;
import fr.draroria.Adapters.AutocompleteClubAdapter;
import fr.draroria.Adapters.SearchVideosAdapter;
import fr.draroria.AppSharedPreference;
import fr.draroria.Extensions.AppUtils;
import fr.draroria.Extensions.CustomSearchView;
import fr.draroria.Models.Club;
import fr.draroria.Models.Match;
import fr.draroria.Models.Share;
import fr.draroria.Models.Video;
import fr.draroria.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

public class SearchVideosFragment extends Fragment {
	private View view;
	private Activity mActivity;
	private RecyclerView.LayoutManager mLayoutManager, mLayoutManagerAutocomplete;
	private RecyclerView mRecyclerView, autoCompleteRecyclerView;
	private SearchVideosAdapter mAdapter;
	private AutocompleteClubAdapter autocompleteClubAdapter;
	/**
	 * Rows of the main list in display order. Real videos and matches are mixed with Video objects
	 * that carry only a type number and act as marker rows; per the paging code, type 1 is the
	 * bottom progress row.
	 */
	private ArrayList<Video> items = new ArrayList<>();
	private TextView noResultText, noResultAutoComplete;
	private CustomSearchView searchView2;
	private Handler mHandler;
	/**
	 * pageVideo and pageMatch hold the last page requested for each kind of paging. A value of -1
	 * makes the next increment ask for page 0, and a value of 0 makes it ask for page 1.
	 */
	private int offset, pageVideo, pageMatch;
	private ProgressBar progressBarRecyclerView;
	private RelativeLayout noResultLayout;
	private ImageView smiley, searchIcon, backSearch;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * Kept up to date by the global layout listener in onCreateView. Submit and back handling read
	 * it to decide whether the keyboard must be hidden first.
	 */
	private boolean isKeyboardShowing = false;
	/**
	 * Current autocomplete suggestions. Each reply replaces them, and clearing the query empties
	 * them. The code only clears and refills this list and never reassigns it. Its size also
	 * decides whether closing the keyboard drops the search bar's focus.
	 */
	private ArrayList<Club> clubsArray = new ArrayList<>();
	/**
	 * Debounce handler for autocomplete. Pending runs are removed on every keystroke so that only
	 * the latest text is queried.
	 */
	private Handler clubSearchHandler;
	/**
	 * History stack of picked clubs. The last entry is the club whose name the bar shows again
	 * after losing focus, and the back arrow pops it.
	 */
	private ArrayList<Club> clubSearched;
	/**
	 * Club of the current search. The club paging requests read its id. It is reset to null by
	 * clearSuggestionHistorySearch.
	 */
	private Club currentClub;
	private ImageView closeBtn;
	private TextView hintTextView;
	private MaterialTapTargetPrompt mFabPrompt;
	private Disposable networkDisposable;
	/**
	 * True until the first "more" tap after a list is built. It tells the loaders that the start
	 * of that reply is already on screen and must be skipped. Both tap handlers share this flag,
	 * so a tap of either kind clears it for both.
	 */
	private Boolean firstViewmore;
	/**
	 * Incremented for each club search. The match and video replies compare the value they
	 * captured with this field and drop the reply when it differs, so a slow answer for an earlier
	 * club cannot add rows to the new list.
	 */
	private int searchGeneration;

	public SearchVideosFragment() {
		clubSearched = new ArrayList<>();
		// Handler() binds to the looper of the constructing thread, which for a fragment created
		// from UI code is the main thread.
		clubSearchHandler = new Handler();
	}
	
	public static SearchVideosFragment create() {
		return new SearchVideosFragment();
	}
	
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is non-null when this same instance is shown again. The cached view is then
		// reused, so the list, the query and the history survive.
		if (view == null) {
			view = inflater.inflate(R.layout.videowebsite_fragment, container, false);
			offset = 0;
			mHandler = new Handler(Looper.getMainLooper());
			searchView2 = view.findViewById(R.id.searchView);

			//Couleur du close button
			closeBtn = searchView2.findViewById(R.id.search_close_btn);
			// A colour value of 0 is fully transparent ARGB, so only the close icon itself is
			// visible.
			closeBtn.setBackgroundColor(0);

			searchIcon = view.findViewById(R.id.search_icon);
			hintTextView = view.findViewById(R.id.hint);
			backSearch = view.findViewById(R.id.back_search);

			noResultAutoComplete = view.findViewById(R.id.no_result_autocomplete);

			autoCompleteRecyclerView = view.findViewById(R.id.autocompleteList);
			mLayoutManagerAutocomplete = new LinearLayoutManager(getContext());

			autoCompleteRecyclerView.setLayoutManager(mLayoutManagerAutocomplete);
			autoCompleteRecyclerView.setHasFixedSize(true);
			autoCompleteRecyclerView.setItemViewCacheSize(20);
			autoCompleteRecyclerView.setDrawingCacheEnabled(true);
			autoCompleteRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

			noResultAutoComplete.setVisibility(View.GONE);
			autoCompleteRecyclerView.setVisibility(View.GONE);
			backSearch.setVisibility(View.GONE);
			//On enleve la loupe à droite de la barre de recherche
			ImageView searchButton = searchView2.findViewById(R.id.search_button);
			ViewGroup viewGroup = (ViewGroup) searchButton.getParent();
			viewGroup.removeView(searchButton);

			//Listener sur les view de la searchBar
			searchView2.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// On focus gain, the hint and magnifier are swapped for the suggestion list
					// and back arrow. The close button is only shown and clickable when there is
					// text to clear.
					if (hasFocus) {
						hintTextView.setVisibility(View.GONE);
						searchIcon.setVisibility(View.GONE);
						autoCompleteRecyclerView.setVisibility(View.VISIBLE);
						backSearch.setVisibility(View.VISIBLE);

						//Si le search est vide
						if (searchView2.getQuery().length() == 0) {
							closeBtn.setImageDrawable(null);
							closeBtn.setClickable(false);
						} else {
							//On met le close button
							closeBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_close_24dp));
							closeBtn.setClickable(true);
						}

					} else {
						// On focus loss with history, the last picked club's name is put back. For
						// example, if club A was picked and the user then typed other letters and
						// left the field, the bar shows A again. Without history, the bar goes
						// back to its hint and collapsed state.
						if (clubSearched.size() > 0) {
							if (!(searchView2.getQuery().toString().equals(clubSearched.get(clubSearched.size() - 1).getClubName())) || searchView2.getQuery().length() == 0) {
								searchView2.setQuery(clubSearched.get(clubSearched.size() - 1).getClubName(), false);
							}
						} else if (searchView2.getQuery().length() == 0) {
							hintTextView.setVisibility(View.VISIBLE);
							searchIcon.setVisibility(View.VISIBLE);
							backSearch.setVisibility(View.GONE);
							searchView2.setIconified(true);
						} else if (clubSearched.size() == 0 && searchView2.getQuery().length() != 0) {
							searchView2.setQuery("", false);
							hintTextView.setVisibility(View.VISIBLE);
							searchIcon.setVisibility(View.VISIBLE);
							backSearch.setVisibility(View.GONE);
							searchView2.setIconified(true);
						}
						// Suggestions are hidden in every focus-loss case, whichever branch ran
						// above.
						autoCompleteRecyclerView.setVisibility(View.GONE);
						noResultAutoComplete.setVisibility(View.GONE);
					}
				}
			});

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
				public boolean onQueryTextSubmit(String s) {

					//Si le keyboard est ouvert, on ferme
					if (isKeyboardShowing) {
						((InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(view.getWindowToken(), 0);
					}
					// Clearing focus triggers the focus listener above, which restores the last
					// club name or resets the bar.
					searchView2.clearFocus();

					//Si le champ est vide, on reinitialise la searchbar
					if (searchView2.getQuery().length() == 0) {
						hintTextView.setVisibility(View.VISIBLE);
						backSearch.setVisibility(View.GONE);
						searchView2.setIconified(true);
					}
					// Returning false leaves the default SearchView submit handling in place.
					return false;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					// On attend 300 ms avant d'aller chercher
					if (newText.length() == 0) {
						AndroidNetworking.forceCancel("autoCompleteClubs");
						clubSearchHandler.removeCallbacksAndMessages(null);
						clubsArray.clear();
						if (autocompleteClubAdapter != null)
							autocompleteClubAdapter.notifyDataSetChanged();
						closeBtn.setImageDrawable(null);
						closeBtn.setClickable(false);
					} else {
						// Each keystroke cancels the previous request and pending run, then
						// schedules a new one. Only text left unchanged for 300 ms is queried. For
						// example, three letters typed 100 ms apart give one request, sent 300 ms
						// after the third letter, for all three letters.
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

			//Action sur la fleche gauche de la search bar
			backSearch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//On teste si la recherche est vide
					if (hintTextView.getVisibility() == View.GONE) {
						//Si l'historique de recherche contient plus d'un club
						if (clubSearched.size() > 1) {
							currentClub = clubSearched.get(clubSearched.size() - 2);
							doSearch(currentClub);
							// Submitting true runs onQueryTextSubmit, which hides the keyboard and
							// clears focus. The focus listener then sees B as the last entry and
							// keeps or restores its name.
							searchView2.setQuery(currentClub.getClubName().toUpperCase(), true);
							clubSearched.remove(clubSearched.size() - 1);
						} else if (clubSearched.size() == 1) {
							// With the last club popped, the history is emptied, the bar is reset
							// and the default list is rebuilt from the network.
							clubSearched.clear();
							searchView2.setQuery("", true);

							if (searchView2.getQuery().length() == 0) {
								hintTextView.setVisibility(View.VISIBLE);
								backSearch.setVisibility(View.GONE);
								searchView2.setIconified(true);
							}
							loadRecyclerView();
						}//Cas ou l'historique de recherche est vide
						else {
							// With no history, only the bar is reset and the main list is left as
							// it is.
							searchView2.setQuery("", true);
							if (searchView2.getQuery().length() == 0) {
								hintTextView.setVisibility(View.VISIBLE);
								backSearch.setVisibility(View.GONE);
								searchView2.setIconified(true);
							}
						}
					}
				}
			});

			//On detecte ici le keyboard ouvert
			view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					Rect r = new Rect();
					//r will be populated with the coordinates of your view that area still visible.
					view.getWindowVisibleDisplayFrame(r);

					// heightDiff is the part of the root view hidden below the visible window
					// frame. For example, a root height of 2000 px with a visible bottom at 1300
					// gives 700, which is over 300 (15 %), so the keyboard counts as showing; a
					// bottom at 1900 gives 100, so it does not.
					int heightDiff = view.getRootView().getHeight() - (r.bottom);
					if (heightDiff > view.getRootView().getHeight() * 0.15) {
						if (!isKeyboardShowing) {
							isKeyboardShowing = true;
						}
					} else {
						if (isKeyboardShowing) {
							isKeyboardShowing = false;
						}
					}
				}
			});

			mRecyclerView = view.findViewById(R.id.my_recycler_view);
			mLayoutManager = new LinearLayoutManager(getContext());

			mRecyclerView.setLayoutManager(mLayoutManager);
			mRecyclerView.setHasFixedSize(true);
			mRecyclerView.setItemViewCacheSize(20);
			mRecyclerView.setDrawingCacheEnabled(true);
			mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

			progressBarRecyclerView = view.findViewById(R.id.progressBarRecyclerView);

			mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
			mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					refresh();
				}
			});

			noResultLayout = view.findViewById(R.id.noResultLayout);
			noResultText = view.findViewById(R.id.noResult1);
			smiley = view.findViewById(R.id.smiley);
			// Glide loads the drawable into the no-result picture, bound to this fragment's
			// lifecycle.
			Glide.with(this).load(R.drawable.smiley_wink).into(smiley);
			noResultText.setText("Aucune vidéo filmée sur le club.\nEt si c’était toi le premier ?");
			// Hidden at start. It is shown only when a load chain ends with nothing to list.
			noResultLayout.setVisibility(View.GONE);
		} else {
			// Do not inflate the layout again.
			// The returned View of onCreateView will become the one we
			// just previously created.
			// However we should remove it from its parent
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null)
				parent.removeView(view);
		}
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for the network callbacks, which need a context and the MainActivity cast even
		// though they run later.
		mActivity = activity;
	}

	@Override
	public void onResume() {
		super.onResume();
		CustomSearchView.setSearchActivity(mActivity);

		((MainActivity) mActivity).showSportSelectionLayoutWithoutShadow();

		// The first-visit prompt waits 300 ms. The isAdded check skips it if the fragment was
		// removed during the delay.
		if (AppSharedPreference.firstTimeTv(mActivity)) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isAdded())
						showSearchPrompt();
				}
			}, 300);
		}

		//On charge les datas uniquement si pas de recycler
		loadDatas();
	}

	public void loadDatas() {
		// Connectivity changes are observed on the main thread. A connected state loads the
		// default list only while no adapter exists, so resuming with a list already built loads
		// nothing, and a screen opened offline loads once the connection comes back.
		networkDisposable = ReactiveNetwork.observeNetworkConnectivity(mActivity)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new Consumer<Connectivity>() {
				@Override
				public void accept(Connectivity connectivity) throws Exception {
					if (connectivity.getState() == NetworkInfo.State.CONNECTED) {
						if (mAdapter == null)
							loadRecyclerView();
					}
				}
			});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops connectivity updates while paused; loadDatas subscribes again on resume.
		AppUtils.safelyDispose(networkDisposable);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 702 with result 0 (Activity.RESULT_CANCELED) only redraws row 1 of the
		// current list.
		if (requestCode == 702) {
			if (resultCode == 0) {
				if (mAdapter != null) {
					mAdapter.notifyItemChanged(1);
				}
			}
		}
	}

	public void loadRecyclerView() {
		// Cancels any request tagged "searchVideos" before starting the default list again.
		AndroidNetworking.forceCancel("searchVideos");
		// The default list is rebuilt from scratch. Rows are emptied and the adapter is detached
		// so that nothing stale shows during the load, and the progress bar stays visible until
		// the chain ends.
		items.clear();
		if (mAdapter != null) {
			mAdapter.notifyDataChanged();
			mAdapter.setMoreDataAvailable(false);
			mAdapter = null;
			mRecyclerView.setAdapter(null);
		}
		progressBarRecyclerView.setVisibility(View.VISIBLE);
		noResultLayout.setVisibility(View.GONE);

		JSONObject jsonObject = new JSONObject();
		JSONArray jsonArrayTypes = new JSONArray();
		jsonArrayTypes.put("wow");
		jsonArrayTypes.put("point");
		jsonArrayTypes.put("fail");

		JSONArray jsonArraySortType = new JSONArray();
		jsonArraySortType.put("popularity:desc");
		try {
			// Asks for the three most popular videos. A later "more" tap asks page 0 with ten per
			// page and skips the first three rows of that reply.
			jsonObject.put("pageSize", 3);
			jsonObject.put("sortBy", jsonArraySortType);
			jsonObject.put("freemode", false);
			jsonObject.put("sportID", AppSharedPreference.getSportId(mActivity));
			jsonObject.put("types", jsonArrayTypes);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Video.getVideos(jsonObject, new Video.getVideosListener() {
			@Override
			public void onResponse(ArrayList<Video> datas) {
				if (isAdded()) {
					mSwipeRefreshLayout.setRefreshing(false);

					// An empty reply ends the chain without an adapter. The match request is not
					// sent, and refresh stays allowed because the progress bar is hidden.
					if (datas.size() == 0) {
						//Afficher le widget NO RESULTS
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								noResultLayout.setVisibility(View.VISIBLE);
								progressBarRecyclerView.setVisibility(View.GONE);
								mSwipeRefreshLayout.setRefreshing(false);
							}
						});
					} else {
						// Rows are added in this order: a type 2 row, the videos, a type 5 row,
						// then whatever loadRecyclerViewMatches appends. With three videos, five
						// rows exist before the matches.
						Video headerLastestVidsVideos = new Video();
						headerLastestVidsVideos.setType(2);
						items.add(0, headerLastestVidsVideos);
						items.addAll(datas);

						Video headerSinceItWasMatches = new Video();
						headerSinceItWasMatches.setType(5);
						items.add(headerSinceItWasMatches);
						loadRecyclerViewMatches();
					}
				}
			}

			@Override
			public void onError(String error) {
				//Afficher une petite bulle
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// On error no adapter is created, so the list stays empty until a refresh
						// or reconnection.
						Toast.makeText(mActivity, "Une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
						mSwipeRefreshLayout.setRefreshing(false);
						progressBarRecyclerView.setVisibility(View.GONE);
					}
				});
			}
		});
	}

	public void loadRecyclerViewMatches() {
		// Second step of the default list. It asks for the ten most recent matches that have
		// videos for the stored sport.
		JSONArray jsonArraySortType = new JSONArray();
		jsonArraySortType.put("date:desc");
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("hasVideos", true);
			jsonObject.put("sortBy", jsonArraySortType);
			jsonObject.put("pageSize", 10);
			jsonObject.put("sportID", AppSharedPreference.getSportId(mActivity));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Match.getMatchesWithVideos(mActivity, jsonObject, new Match.getMatchesWithVideosListener() {
			@Override
			public void onResponse(ArrayList<Video> matches) {
				if (isAdded()) {
					// With matches, a type 4 row and the matches are appended, and the adapter for
					// the whole default list is created here.
					if (matches.size() > 0) {
						Video headerMatchesWithVideos = new Video();
						headerMatchesWithVideos.setType(4);
						items.add(headerMatchesWithVideos);

						items.addAll(matches);
						//Pagination ici
						pageVideo = -1;
						firstViewmore = true;
						setAdapter();
						pageMatch = 0;
						mAdapter.setLoadMoreListener(new SearchVideosAdapter.OnLoadMoreListener() {
							@Override
							public void onLoadMore() {
								// Posting to the RecyclerView runs the list change after the
								// adapter's own load-more callback returns. pageMatch is raised
								// before the 500 ms wait, and the delayed run reads it then.
								mRecyclerView.post(new Runnable() {
									@Override
									public void run() {
										if (AppUtils.isNetworkAvailable(mActivity)) {
											//add a progress item, so the adapter will check view_type and show progress bar at bottom
											pageMatch++;
											Video progress = new Video();
											progress.setType(1);
											// The progress row goes last. loadMoreMatches later
											// removes the last row on the assumption that it is
											// this one.
											items.add(progress);
											mRecyclerView.getRecycledViewPool().clear();
											if (mAdapter != null)
												mAdapter.notifyItemInserted(items.size() - 1);

											mHandler.postDelayed(new Runnable() {
												@Override
												public void run() {
													loadMoreMatches(pageMatch);
												}
											}, 500);
										} else
											Toast.makeText(mActivity, "Aucune connexion", Toast.LENGTH_LONG).show();
									}
								});


							}
						});
						if (mAdapter != null)
							mRecyclerView.setAdapter(mAdapter);
						// More data is assumed only when a full page of ten arrived; nine or fewer
						// means the end was reached.
						if (matches.size() > 9)
							mAdapter.setMoreDataAvailable(true);
						else
							mAdapter.setMoreDataAvailable(false);

						mSwipeRefreshLayout.setRefreshing(false);
						progressBarRecyclerView.setVisibility(View.GONE);
					} else {
						// With no matches, the rows gathered so far are shown without scroll
						// paging.
						showListWithoutMatches();
					}
				}
			}

			@Override
			public void onError(String error) {
				//Afficher une petite bulle
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mActivity, "Une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
						// An error still shows the videos already gathered, so a failed match
						// request does not hide them.
						showListWithoutMatches();
					}
				});
			}
		});
	}

	/**
	 * Shows the rows gathered so far for the default list, without match paging.
	 */
	private void showListWithoutMatches() {
		// Sets the default-list paging state for "more" taps: the first tap asks page 0 and skips
		// the three rows already shown.
		pageVideo = -1;
		firstViewmore = true;
		setAdapter();
		// No load-more listener is set here and more-data is off, so scrolling to the end never
		// fetches anything.
		mAdapter.setMoreDataAvailable(false);
		mRecyclerView.setAdapter(mAdapter);
		mSwipeRefreshLayout.setRefreshing(false);
		progressBarRecyclerView.setVisibility(View.GONE);
	}

	public void loadMoreMatches(int pageToLoad) {
		//On s'assure qu'il y a plus de données
		if (items.size() > 0 && !mSwipeRefreshLayout.isRefreshing()) {
			JSONArray jsonArraySortType = new JSONArray();
			jsonArraySortType.put("date:desc");
			JSONObject jsonObject = new JSONObject();

			try {
				jsonObject.put("hasVideos", true);
				jsonObject.put("sortBy", jsonArraySortType);
				jsonObject.put("pageSize", 10);
				jsonObject.put("page", pageToLoad);
				jsonObject.put("sportID", AppSharedPreference.getSportId(mActivity));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Match.getMatchesWithVideos(mActivity, jsonObject, new Match.getMatchesWithVideosListener() {
				@Override
				public void onResponse(ArrayList<Video> matches) {
					if (isAdded()) {
						if (items.size() > 0) {
							if (mAdapter != null) {
								// itemKept counts the progress row at index itemKept - 1. For
								// example, 20 rows with the progress row at 19 and 10 matches
								// received: the matches are appended at 20–29, the progress row is
								// removed so they move to 19–28, removal at 19 is notified, then
								// 10 insertions from 19 (29 − 20 + 1).
								int itemKept = items.size();
								if (matches.size() > 0) {
									items.addAll(matches);
									items.remove(itemKept - 1);
									mRecyclerView.getRecycledViewPool().clear();
									if (mAdapter != null)
										mAdapter.notifyItemRemoved(itemKept - 1);
									mRecyclerView.getRecycledViewPool().clear();
									if (mAdapter != null)
										mAdapter.CustomnotifyItemRangeinserted(itemKept - 1, items.size() - itemKept + 1);

								} else {
									// An empty page ends scroll paging, and the progress row is
									// removed so the list ends on data.
									mAdapter.setMoreDataAvailable(false);
									items.remove(itemKept - 1);
									mRecyclerView.getRecycledViewPool().clear();
									if (mAdapter != null)
										mAdapter.notifyItemRemoved(itemKept - 1);
								}
							}
						}
					}
				}

				@Override
				public void onError(String error) {
					//Afficher une petite bulle
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(mActivity, "Une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
							mSwipeRefreshLayout.setRefreshing(false);
							progressBarRecyclerView.setVisibility(View.GONE);
							//On supprime la barre de progression
							if (items.size() > 0) {
								int itemKept = items.size();
								items.remove(itemKept - 1);
								mRecyclerView.getRecycledViewPool().clear();
								if (mAdapter != null)
									mAdapter.notifyItemRemoved(itemKept - 1);
							}
						}
					});
				}
			});
		} else {
			if (mAdapter != null)
				mAdapter.setMoreDataAvailable(false);
		}
	}

	/**
	 * Handles a "more" tap on a video section. The tapped row's chevron is swapped for its
	 * spinner, page pageTologd of ten popular videos is requested, and the results are inserted
	 * starting at position.
	 */
	public void loadMoreVideo(int position, Boolean firstTime, int pageTologd, ImageView chevronMore, ProgressBar progressMore) {
		chevronMore.setVisibility(View.GONE);
		progressMore.setVisibility(View.VISIBLE);

		JSONObject jsonObject = new JSONObject();
		JSONArray jsonArrayTypes = new JSONArray();
		jsonArrayTypes.put("wow");
		jsonArrayTypes.put("point");
		jsonArrayTypes.put("fail");

		JSONArray jsonArraySortType = new JSONArray();
		jsonArraySortType.put("popularity:desc");
		try {
			jsonObject.put("page", pageTologd);
			jsonObject.put("pageSize", 10);
			jsonObject.put("sortBy", jsonArraySortType);
			jsonObject.put("freemode", false);
			jsonObject.put("sportID", AppSharedPreference.getSportId(mActivity));
			jsonObject.put("types", jsonArrayTypes);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Video.getVideos(jsonObject, new Video.getVideosListener() {
			@Override
			public void onResponse(ArrayList<Video> datas) {
				if (isAdded()) {
					if (datas.size() == 0)
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mActivity, "Aucune vidéo supplémentaire", Toast.LENGTH_LONG).show();
							}
						});
					//Si la requete a ramené exactement 3 videos et que c'est la premiere fois, on affiche aucune video supplémentaire
					if (datas.size() == 3 && firstTime) {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mActivity, "Aucune vidéo supplémentaire", Toast.LENGTH_LONG).show();
							}
						});
					} else {
						if (datas.size() > 0) {
							//La premiere fois, les 3 premieres videos sont deja affichees
							int i;
							// The first tap skips the first three rows of the reply, which stand
							// for the videos already on screen.
							if (firstTime)
								i = 3;
							else
								i = 0;
							// Rows are inserted one by one at position, position + 1 and so on,
							// and the row just after the last insert is redrawn. For example,
							// position 5 on a first tap with 10 videos puts reply rows 3–9 at 5–11
							// and refreshes row 12.
							int pos = position - 1;
							for (; i < datas.size(); i++) {
								pos++;
								items.add(pos, datas.get(i));

								if (mAdapter != null)
									mAdapter.notifyItemInserted(pos);//On rajoute les videos une par une à l'affichage
							}
							if (mAdapter != null)
								mAdapter.notifyItemChanged(pos + 1);//On refresh l'affichage en modifiant la cellule
						}
					}
					// The chevron comes back after every successful reply, whatever the row count.
					chevronMore.setVisibility(View.VISIBLE);
					progressMore.setVisibility(View.GONE);
				}
			}

			@Override
			public void onError(String error) {
				//Afficher une petite bulle
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mActivity, "Une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
						mSwipeRefreshLayout.setRefreshing(false);
						progressBarRecyclerView.setVisibility(View.GONE);
						chevronMore.setVisibility(View.VISIBLE);
						progressMore.setVisibility(View.GONE);
					}
				});
			}
		});
	}

	public void doSearch(Club currentClub) {
		// Needs both a connection and a club. A null club also ends in the "Aucune connexion"
		// toast.
		if (AppUtils.isNetworkAvailable(mActivity) && currentClub != null)
			loadSearchRecyclerView(currentClub);
		else
			Toast.makeText(mActivity, "Aucune connexion", Toast.LENGTH_LONG).show();
	}

	public void loadSearchRecyclerView(Club currentClub) {
		items.clear();
		// The generation is bumped before any request, so replies still pending for an earlier
		// club are ignored.
		searchGeneration++;
		if (mAdapter != null) {
			mAdapter.notifyDataChanged();
			mAdapter.setMoreDataAvailable(false);
			mAdapter = null;
			mRecyclerView.setAdapter(null);
		}
		progressBarRecyclerView.setVisibility(View.VISIBLE);
		noResultLayout.setVisibility(View.GONE);

		// Three fixed rows open a club list: a type 13 row, a type 7 row with the club name, and a
		// type 8 row with the club's id, region, sport, logo and follower count. The match request
		// follows.
		Video headerNewVideoOnClub = new Video();
		headerNewVideoOnClub.setType(13);
		items.add(headerNewVideoOnClub);

		Video miniHeader = new Video();
		miniHeader.setClub1(currentClub.getClubName());
		miniHeader.setType(7);
		items.add(miniHeader);
		Video clubVideos = new Video();
		clubVideos.setClub1(currentClub.getClubName());
		clubVideos.setLieu(currentClub.getRegionId());
		clubVideos.setTypeSport(currentClub.getSportId());
		clubVideos.setNode_id(currentClub.getClubId());
		clubVideos.setClub1Id(currentClub.getClubId());
		clubVideos.setLogo1Uri(currentClub.getLogoUri());
		clubVideos.setNbFollowers(currentClub.getNbFollowers());
		clubVideos.setType(8);
		items.add(clubVideos);
		loadSearchRecyclerViewMatch(currentClub);
	}


	public void loadSearchRecyclerViewMatch(Club club) {
		// Captured so that this reply can be compared with searchGeneration when it arrives.
		final int generation = searchGeneration;
		JSONObject jsonObject = new JSONObject();

		JSONArray jsonArraySortType = new JSONArray();
		jsonArraySortType.put("date:desc");
		try {
			jsonObject.put("sortBy", jsonArraySortType);
			jsonObject.put("hasVideos", true);
			jsonObject.put("clubID", club.getClubId());
			jsonObject.put("pageSize", 1); // pagesize = 1 car je veux juste afficher le dernier match joué
			jsonObject.put("sportID", AppSharedPreference.getSportId(mActivity));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Match.getMatchesWithVideos(mActivity, jsonObject, new Match.getMatchesWithVideosListener() {
			@Override
			public void onResponse(ArrayList<Video> datas) {
				if (isAdded() && generation == searchGeneration) {
					// With a match, the list gets a type 12 row with the club name, the match and
					// a type 6 row, then the video request runs. The rows so far are then [13, 7,
					// 8, 12, match, 6].
					if (datas.size() > 0) {
						Video myheaderLastestMatchesVideos = new Video();
						myheaderLastestMatchesVideos.setType(12);
						myheaderLastestMatchesVideos.setClub1(club.getClubName());
						items.add(myheaderLastestMatchesVideos);
						items.addAll(datas);

						//nvx header voir plus de vidéos par match sur ce club
						Video headerViewMoreMatches = new Video();
						headerViewMoreMatches.setType(6);
						items.add(headerViewMoreMatches);
						loadSearchRecyclerViewVideo(club);
					} else {
						// With no match the chain stops here. The adapter shows the three fixed
						// rows under the no-result layout, and videos are not requested.
						noResultLayout.setVisibility(View.VISIBLE);
						progressBarRecyclerView.setVisibility(View.GONE);
						setAdapter();
						mAdapter.setMoreDataAvailable(false);
						mRecyclerView.setAdapter(mAdapter);
						mSwipeRefreshLayout.setRefreshing(false);
					}
				}
			}

			@Override
			public void onError(String error) {
				//Afficher une petite bulle
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// On error no adapter is created, so the list stays detached with the
						// three fixed rows unseen.
						Toast.makeText(mActivity, "Une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
						mSwipeRefreshLayout.setRefreshing(false);
						progressBarRecyclerView.setVisibility(View.GONE);
					}
				});
			}
		});
	}

	public void loadSearchRecyclerViewVideo(Club club) {
		// Last step of the club chain. It asks for the ten most popular videos of the club and
		// builds the adapter whether or not any come back.
		final int generation = searchGeneration;
		JSONObject jsonObject = new JSONObject();

		JSONArray jsonArrayTypes = new JSONArray();
		jsonArrayTypes.put("wow");
		jsonArrayTypes.put("point");
		jsonArrayTypes.put("fail");

		JSONArray jsonArraySortType = new JSONArray();
		jsonArraySortType.put("popularity:desc");
		try {
			jsonObject.put("sortBy", jsonArraySortType);
			jsonObject.put("pageSize", 10);
			jsonObject.put("freemode", false);
			jsonObject.put("sportID", AppSharedPreference.getSportId(mActivity));
			jsonObject.put("types", jsonArrayTypes);
			jsonObject.put("clubID", club.getClubId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Video.getVideos(jsonObject, new Video.getVideosListener() {
			@Override
			public void onResponse(ArrayList<Video> datas) {
				if (isAdded() && generation == searchGeneration) {

					// The type 11 row is added only when videos exist; otherwise the list ends on
					// the type 6 row.
					if (datas.size() > 0) {
						Video headerViewsMatches = new Video();
						headerViewsMatches.setType(11);
						headerViewsMatches.setClub1(club.getClubName());
						items.add(headerViewsMatches);

						items.addAll(datas);
					}
					//Pagination
					pageMatch = -1;
					firstViewmore = true;
					setAdapter();
					pageVideo = 0;
					mAdapter.setLoadMoreListener(new SearchVideosAdapter.OnLoadMoreListener() {
						@Override
						public void onLoadMore() {
							mRecyclerView.post(new Runnable() {
								@Override
								public void run() {
									if (AppUtils.isNetworkAvailable(mActivity)) {
										//add a progress item, so the adapter will check view_type and show progress bar at bottom
										pageVideo++;
										Video progress = new Video();
										progress.setType(1);
										items.add(progress);
										mRecyclerView.getRecycledViewPool().clear();
										if (mAdapter != null)
											mAdapter.notifyItemInserted(items.size() - 1);

										mHandler.postDelayed(new Runnable() {
											@Override
											public void run() {
												loadMoreSearchVideo(pageVideo);
											}
										}, 500);
									} else
										Toast.makeText(mActivity, "Aucune connexion", Toast.LENGTH_LONG).show();

								}
							});


						}
					});
					if (mAdapter != null)
						mRecyclerView.setAdapter(mAdapter);
					// A full page of ten turns scroll paging on; fewer turns it off.
					if (datas.size() > 9) {
						if (mAdapter != null)
							mAdapter.setMoreDataAvailable(true);
					} else {
						if (mAdapter != null)
							mAdapter.setMoreDataAvailable(false);
					}

					mSwipeRefreshLayout.setRefreshing(false);
					progressBarRecyclerView.setVisibility(View.GONE);
				}
			}

			@Override
			public void onError(String error) {
				//Afficher une petite bulle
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


	/**
	 * Handles a "more" tap on the club's match section. It reads currentClub, so a club search
	 * must have set it.
	 */
	public void viewMoreSearchMatches(int position, Boolean firstTime, int pageTologd, ImageView chevronMore, ProgressBar progressMore) {
		chevronMore.setVisibility(View.GONE);
		progressMore.setVisibility(View.VISIBLE);
		JSONObject jsonObject = new JSONObject();


		JSONArray jsonArraySortType = new JSONArray();
		jsonArraySortType.put("date:desc");

		try {
			jsonObject.put("sortBy", jsonArraySortType);
			jsonObject.put("hasVideos", true);
			jsonObject.put("clubID", currentClub.getClubId());
			jsonObject.put("page", pageTologd);
			jsonObject.put("pageSize", 10);
			jsonObject.put("sportID", AppSharedPreference.getSportId(mActivity));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Match.getMatchesWithVideos(mActivity, jsonObject, new Match.getMatchesWithVideosListener() {
			@Override
			public void onResponse(ArrayList<Video> datas) {
				if (isAdded()) {
					if (datas.size() == 0)
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mActivity, "Aucun match supplémentaire", Toast.LENGTH_LONG).show();
							}
						});
					//Si la requete a ramené un seul match et que c'est la premiere fois
					if (datas.size() == 1 && firstTime) {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mActivity, "Aucun match supplémentaire", Toast.LENGTH_LONG).show();
							}
						});
					} else {
						if (datas.size() > 0) {
							//La premiere fois, le premier match est deja affiche
							int i;
							// The first tap skips the first match of the reply, which stands for
							// the one already on screen.
							if (firstTime)
								i = 1;
							else
								i = 0;
							// Insertion works as in loadMoreVideo. For example, position 6 on a
							// first tap with 4 matches puts three of them at 6–8 and refreshes row
							// 9.
							int pos = position - 1;
							for (; i < datas.size(); i++) {
								pos++;
								items.add(pos, datas.get(i));
								if (mAdapter != null)
									mAdapter.notifyItemInserted(pos);
							}
							if (mAdapter != null)
								mAdapter.notifyItemChanged(pos + 1);//On refresh l'affichage en modifiant la cellule
						}
					}
					chevronMore.setVisibility(View.VISIBLE);
					progressMore.setVisibility(View.GONE);
				}
			}

			@Override
			public void onError(String error) {
				//Afficher une petite bulle
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mActivity, "Une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
						mSwipeRefreshLayout.setRefreshing(false);
						progressBarRecyclerView.setVisibility(View.GONE);
						chevronMore.setVisibility(View.VISIBLE);
						progressMore.setVisibility(View.GONE);
					}
				});
			}
		});

	}

	public void loadMoreSearchVideo(int pageToLoad) {

		//On s'assure qu'il y a plus de données
		if (items.size() > 0 && !mSwipeRefreshLayout.isRefreshing()) {
			JSONObject jsonObject = new JSONObject();
			JSONArray jsonArrayTypes = new JSONArray();
			jsonArrayTypes.put("wow");
			jsonArrayTypes.put("point");
			jsonArrayTypes.put("fail");

			JSONArray jsonArraySortType = new JSONArray();
			jsonArraySortType.put("popularity:desc");
			try {
				jsonObject.put("sortBy", jsonArraySortType);
				jsonObject.put("pageSize", 10);
				jsonObject.put("freemode", false);
				jsonObject.put("sportID", AppSharedPreference.getSportId(mActivity));
				jsonObject.put("types", jsonArrayTypes);
				jsonObject.put("clubID", currentClub.getClubId());
				jsonObject.put("page", pageToLoad);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Video.getVideos(jsonObject, new Video.getVideosListener() {
				@Override
				public void onResponse(ArrayList<Video> datas) {
					if (isAdded()) {
						if (items.size() > 0) {
							// itemKept includes the progress row. After appending, that row is
							// removed, so the new rows start at itemKept - 1 and the inserted
							// range has exactly datas.size() rows.
							int itemKept = items.size();
							if (datas.size() > 0) {
								for (int i = 0; i < datas.size(); i++) {
									items.add(datas.get(i));
								}
								items.remove(itemKept - 1);
								mRecyclerView.getRecycledViewPool().clear();
								if (mAdapter != null)
									mAdapter.notifyItemRemoved(itemKept - 1);
								mRecyclerView.getRecycledViewPool().clear();
								if (mAdapter != null)
									mAdapter.CustomnotifyItemRangeinserted(itemKept - 1, items.size() - itemKept + 1);
							} else {
								// An empty page ends scroll paging, and the progress row is taken
								// off the end.
								if (mAdapter != null)
									mAdapter.setMoreDataAvailable(false);
								// On supprime la barre de progression
								items.remove(itemKept - 1);
								mRecyclerView.getRecycledViewPool().clear();
								if (mAdapter != null)
									mAdapter.notifyItemRemoved(itemKept - 1);
							}
						}
					}
				}

				@Override
				public void onError(String error) {
					//Afficher une petite bulle
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(mActivity, "Une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
							mSwipeRefreshLayout.setRefreshing(false);
							progressBarRecyclerView.setVisibility(View.GONE);
							//On supprime la barre de progression
							if (items.size() > 0) {
								int itemKept = items.size();
								// On error the trailing progress row is removed so it does not
								// stay on screen.
								items.remove(itemKept - 1);
								mRecyclerView.getRecycledViewPool().clear();

								if (mAdapter != null)
									mAdapter.notifyItemRemoved(itemKept - 1);
							}
						}
					});
				}
			});
		} else {
			if (mAdapter != null)
				mAdapter.setMoreDataAvailable(false);
		}
	}

	/**
	 * The reload is delayed 500 ms, and nothing is reloaded while no adapter exists and the first
	 * load is still running. A visible
	 * hint means no club is selected, so the default list is rebuilt; otherwise the current club's
	 * list is.
	 */
	private void refresh() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// With a connection, the spinner is stopped later by the load callbacks. Without
				// one, it is stopped here.
				if (AppUtils.isNetworkAvailable(mActivity)) {
					if (mAdapter != null || progressBarRecyclerView.getVisibility() != View.VISIBLE) {
						if (hintTextView.getVisibility() == View.VISIBLE) {
							loadRecyclerView();
						} else {
							doSearch(currentClub);
						}
					}
				} else {
					Toast.makeText(mActivity, "Aucune connexion", Toast.LENGTH_LONG).show();
					mSwipeRefreshLayout.setRefreshing(false);
				}
			}
		}, 500);
	}


	private void setAdapter() {
		// A new adapter is built over items for each list rebuild. Its callbacks route taps to the
		// activity, to the two "more" loaders, and to sharing and reporting.
		mAdapter = new SearchVideosAdapter(mActivity, items, new SearchVideosAdapter.InterfaceAdapter() {
			@Override
			public void startVideoMatchActivity(SearchVideosAdapter.ViewHolder holder, int position, Video video, final String tabname) {
				((MainActivity) mActivity).sendVideo(video, false, false, 1, true);
			}

			@Override
			public void startVideoActivity(SearchVideosAdapter.ViewHolder holder, int position, Video video) {
				((MainActivity) mActivity).sendVideo(video, false, false, 0, true);
			}

			@Override
			public void loadMore(int position, ImageView imgViewMax, ProgressBar progressBar) {
				if (AppUtils.isNetworkAvailable(mActivity)) {
					// The page is raised before the request. firstViewmore is passed and then
					// cleared, so only the first tap skips rows already shown.
					pageVideo++;
					loadMoreVideo(position, firstViewmore, pageVideo, imgViewMax, progressBar);
					firstViewmore = false;
				}
			}

			@Override
			public void loadMoreMatch(int position, ImageView imgViewMax, ProgressBar progressBar) {
				if (AppUtils.isNetworkAvailable(mActivity)) {
					// Same for matches. In a club list pageMatch starts at -1, so the first tap
					// asks page 0.
					pageMatch++;
					viewMoreSearchMatches(position, firstViewmore, pageMatch, imgViewMax, progressBar);
					firstViewmore = false;
				}
			}

			@Override
			public void startClubActivity(SearchVideosAdapter.ViewHolder holder, int position, Video video) {
				((MainActivity) mActivity).replaceCurrentFragmentByClubsFragment(1, video);
			}

			@Override
			public void shareVideo(Video video) {
				// The share view gets a third of the screen height. Videos pass 0 as the last
				// number and matches pass 1.
				Share.shareVideo(mActivity, video, (AppUtils.getScreenHeightWithContext(mActivity)) / 3, null, null, null, null, 0, true);
			}

			@Override
			public void reportVideo(String videoId) {
				Video.reportVideo(mActivity, videoId, new Video.reportVideoListener() {
					@Override
					public void onResponse() {
						// A successful report shows the refresh spinner and reloads the current
						// list, default or club, after refresh's 500 ms delay.
						mSwipeRefreshLayout.setRefreshing(true);
						refresh();
					}

					@Override
					public void onError(String error) {
						Toast.makeText(mActivity, error, Toast.LENGTH_LONG).show();
					}
				});
			}

			@Override
			public void shareMatch(Video matches) {
				Share.shareVideo(mActivity, matches, (AppUtils.getScreenHeightWithContext(mActivity)) / 3, null, null, null, null, 1, true);
			}
		});
	}


	//Recherche des clubs pour l'autocompletion
	private void populateSearchAutocomplete(String autocompleteFilter) {
		// Asks for up to 50 clubs matching the typed name within the stored sport.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("name", autocompleteFilter);
			jsonObject.put("pageSize", 50);
			jsonObject.put("sportID", AppSharedPreference.getSportId(mActivity));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Club.getClubsName(jsonObject, new Club.getClubsNameListener() {
			@Override
			public void onResponse(ArrayList<Club> clubNames) {
				//On construit l'array de clubs
				if (isAdded()) {
					// Suggestions are replaced entirely. The isAdded check avoids touching views
					// after the fragment left. A failed request leaves the previous suggestions in
					// place.
					clubsArray.clear();
					clubsArray.addAll(clubNames);
					//On regarde si l'adapter est null ou pas
					setAutocompleteAdapter();

					// setAutocompleteAdapter has just run, so the adapter exists when it is
					// notified.
					autocompleteClubAdapter.notifyDataSetChanged();

					if (clubNames.size() == 0)
						noResultAutoComplete.setVisibility(View.VISIBLE);
					else
						noResultAutoComplete.setVisibility(View.GONE);
				}
			}

			@Override
			public void onError(String error) {
			}
		});
	}


	private void setAutocompleteAdapter() {
		// The adapter is created and attached only once; later replies just refill clubsArray and
		// notify it.
		if (autocompleteClubAdapter == null) {
			autocompleteClubAdapter = new AutocompleteClubAdapter(mActivity, clubsArray, new AutocompleteClubAdapter.InterfaceAdapter() {

				@Override
				public void itemClick(Club currentClub1, int pos) {
					if (AppUtils.isNetworkAvailable(mActivity)) {
						// The bound check ignores a tap on a position that no longer exists after
						// the suggestions were replaced.
						if (clubsArray.size() > (pos)) {

							// The order is: set the current club, start the search, push the club
							// onto the history, then set the query. Submitting runs
							// onQueryTextSubmit, which hides the keyboard and clears focus. The
							// text change also schedules an autocomplete run for the club name.
							currentClub = currentClub1;
							//Et la recherche
							doSearch(currentClub);
							//On ajoute le club à l'historique de recherche
							clubSearched.add(clubsArray.get(pos));

							//On met le top search à niveau
							searchView2.setQuery(currentClub.getClubName(), true);
						}
					} else {
						Toast.makeText(mActivity, "Aucune connexion", Toast.LENGTH_LONG).show();
					}
				}
			});
			autoCompleteRecyclerView.setAdapter(autocompleteClubAdapter);
		}
	}

	// Fermeture de la recherche vide à la fermeture du keyboard
	public void closeSearchIfEmptyOnKeyboardClosing() {
		// Acts only when the bar has focus and no suggestions exist. The 200 ms delay lets the
		// keyboard finish closing before focus is cleared.
		if (searchView2.hasFocus() && clubsArray.size() == 0)
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					searchView2.clearFocus();
				}
			}, 200);
	}

	public boolean searchCleared() {
		// A visible hint means the bar is reset and no club search is active.
		return hintTextView.getVisibility() == View.VISIBLE;
	}

	// En fonction de l'etat de la barre de recherche, on décide de fermer le clavier, la recherche, ou de revenir en arriere
	public void performBackPressed() {
		//On ferme le clavier ?
		if (isKeyboardShowing) {
			// A shown keyboard is closed first. Focus is kept when suggestions exist, so the list
			// stays usable.
			InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			//Sans suggestion, on enleve aussi le focus de la searchbar
			if (clubsArray.size() == 0)
				searchView2.clearFocus();
		}
		//Sinon on ferme la barre de recherche si elle a le focus
		else if (searchView2.hasFocus()) {
			searchView2.clearFocus();
		}
		//Sinon on click sur back search
		else {
			// The back arrow only acts when the hint is hidden, so with a reset bar this click
			// changes nothing.
			backSearch.performClick();
		}
	}

	//On clear la recherche et l'historique
	public void clearSuggestionHistorySearch() {
		// The null checks let this run before onCreateView has built the views. The main list
		// itself is not reloaded here.
		if (clubSearched != null)
			clubSearched.clear();
		if (searchView2 != null && hintTextView != null) {
			searchView2.setQuery("", false);
			hintTextView.setVisibility(View.VISIBLE);
			backSearch.setVisibility(View.GONE);
			searchView2.setIconified(true);
			// Clearing currentClub makes a later club-mode refresh end in the "Aucune connexion"
			// toast instead of a search.
			currentClub = null;
		}
	}

	public void showSearchPrompt() {
		// Points the prompt at the activity's navVideosLayout. Touches outside it are captured,
		// and touches on the focal area are not.
		mFabPrompt = new MaterialTapTargetPrompt.Builder(mActivity)
			.setTarget(((MainActivity) mActivity).navVideosLayout)
			.setPrimaryText("Ici, retrouve les vidéos filmées par la communauté Rematch !")
			.setAnimationInterpolator(new FastOutSlowInInterpolator())
			.setCaptureTouchEventOutsidePrompt(true)
			.setCaptureTouchEventOnFocal(false)
			.setFocalColour(getResources().getColor(R.color.green_acid))
			.setFocalRadius((float) AppUtils.dptopx(30, mActivity))
			.setBackgroundColour(getResources().getColor(R.color.blue_bolt_transparent))
			.setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
				@Override
				public void onPromptStateChanged(@NonNull MaterialTapTargetPrompt prompt, int state) {

					// A press on the focal area or outside it closes the prompt and stores the
					// first-time flag as false, so onResume stops showing it.
					if (state == MaterialTapTargetPrompt.STATE_FOCAL_PRESSED) {
						prompt.finish();
						mFabPrompt = null;
						AppSharedPreference.setFirstTimeTv(mActivity, false);
					} else if (state == MaterialTapTargetPrompt.STATE_NON_FOCAL_PRESSED) {
						prompt.finish();
						mFabPrompt = null;
						AppSharedPreference.setFirstTimeTv(mActivity, false);
					}
				}
			})
			.show();
	}
}
