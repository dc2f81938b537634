/*
 * Shows a list of sports matches and rebuilds it from two kinds of search: matches within 1 km of
 * a single location fix, or matches for one club. A refresh tap or swipe first checks location
 * permission and GPS. Without them, the list becomes placeholder rows. With them, refreshMap
 * requests one location update and arms a 5 second error timer. The location listener calls
 * findMatchAround, which queries Match.getMatches and fills the list with a header, a count row,
 * the fetched matches and an add button. matchs is the list given to the adapter, so each rebuild
 * changes it in place and then notifies the adapter. Permission results and the GPS settings
 * dialog loop back through refreshIcon.performClick to restart the flow.
 */
package fr.draroria.Activities.SearchMatch;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import fr.draroria.Adapters.SearchMatchesAdapter;
import fr.draroria.AppSharedPreference;
import fr.draroria.Extensions.AppUtils;
import fr.draroria.Models.Club;
import fr.draroria.Models.Match;
import fr.draroria.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchMatchActivity extends AppCompatActivity {
	private View backIcon;
	/**
	 * Set to false by refreshMap before a location request and to true by the location listener;
	 * the 5 second timeout runnable reads it to decide whether to show its error.
	 */
	private Boolean locationFinded;
	/**
	 * Holds the pending 5 second timeout; its callbacks are removed when a location arrives, when
	 * findMatchAround starts and in onDestroy, so the error toast cannot follow a result.
	 */
	private Handler searchMatchIfErrorHandler;
	private ImageView refreshIcon;
	private RecyclerView recyclerView;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private SearchMatchesAdapter adapter;
	private ProgressBar progressBarRecyclerView;
	private ArrayList<Match> matchs;
	private LinearLayoutManager mCustomLinearLayoutManager;
	private LocationManager locationManager;
	private LocationListener locationListener;
	private Criteria criteria;
	private Looper looper;
	/**
	 * Adapter position of the row whose start action was blocked by missing permissions; after
	 * request code 6 is granted, that row is clicked again.
	 */
	private int position = 0;

	private static final int REQUEST_ENABLE_GPS = 516;
	/**
	 * Request code passed to startResolutionForResult in askForGPSActivation and matched in
	 * onActivityResult.
	 */
	private static final int REQUEST_CHECK_SETTINGS = 214;
	private FirebaseAnalytics mFirebaseAnalytics;
	private SettingsClient mSettingsClient;
	private LocationSettingsRequest mLocationSettingsRequest;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//To set status bar color
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// The status bar is made transparent before super.onCreate, and only on API 21+, where
			// setStatusBarColor exists.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().setStatusBarColor(Color.TRANSPARENT);
		}

		super.onCreate(savedInstanceState);

		setContentView(R.layout.searchmatch_activity);

		//avoid activity rotation
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			// Portrait is locked only below API 26.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		//get matches
		matchs = (ArrayList<Match>) getIntent().getSerializableExtra("matchs");

		//find views
		backIcon = findViewById(R.id.backIcon);

		//Click action
		backIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		// Must run before any refresh, because refreshMap uses the locationManager, criteria and
		// locationListener created here.
		setupLocation();

		refreshIcon = (ImageView)findViewById(R.id.refresh);
		refreshIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				//check if permissions granted
				if (ContextCompat.checkSelfPermission(SearchMatchActivity.this,
						Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						&&  ContextCompat.checkSelfPermission(SearchMatchActivity.this,
						Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

					matchs.clear();

					// Row types are ints read by the adapter; here a type 9 row and a type 7 row,
					// both with id "-1", stand in for results.
					Match match = new Match();
					match.setId("-1");
					match.setType(9);
					matchs.add(match);

					Match sponsor = new Match();
					sponsor.setId("-1");
					sponsor.setType(7);
					matchs.add(sponsor);

					adapter.notifyDataSetChanged();
					recyclerView.scheduleLayoutAnimation();
					recyclerView.invalidate();

				}else{

					if(AppUtils.isGPSEnabled(SearchMatchActivity.this)){

						// Starts the asynchronous location fix; the list is filled later by the
						// listener through findMatchAround.
						refreshMap();

					}else{
						matchs.clear();

						Match match = new Match();
						match.setId("-1");
						match.setType(9);
						matchs.add(match);

						Match sponsor = new Match();
						sponsor.setId("-1");
						sponsor.setType(7);
						matchs.add(sponsor);

						adapter.notifyDataSetChanged();
						recyclerView.scheduleLayoutAnimation();
						recyclerView.invalidate();

					}
				}
			}
		});

		progressBarRecyclerView = (ProgressBar)findViewById(R.id.progressBarRecyclerView);
		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		mCustomLinearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(mCustomLinearLayoutManager);
		// loadRecyclerView sets the adapter, so the layout manager must be attached first.
		recyclerView.setHasFixedSize(true);

		loadRecyclerView();


		//SwipeRefreshLayout
		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
		// Same logic as the refresh icon, but each placeholder path also stops the swipe spinner
		// itself; on the refreshMap path, the spinner is stopped later by findMatchAround's
		// callbacks, the offline branch or the timeout runnable.
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				//check if permissions granted
				if (ContextCompat.checkSelfPermission(SearchMatchActivity.this,
						Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						&&  ContextCompat.checkSelfPermission(SearchMatchActivity.this,
						Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

					matchs.clear();

					Match match = new Match();
					match.setId("-1");
					match.setType(9);
					matchs.add(match);

					Match sponsor = new Match();
					sponsor.setId("-1");
					sponsor.setType(7);
					matchs.add(sponsor);

					adapter.notifyDataSetChanged();
					recyclerView.scheduleLayoutAnimation();
					recyclerView.invalidate();

					mSwipeRefreshLayout.setRefreshing(false);
				}else{

					if(AppUtils.isGPSEnabled(SearchMatchActivity.this)){

						refreshMap();

					}else{
						matchs.clear();

						Match match = new Match();
						match.setId("-1");
						match.setType(9);
						matchs.add(match);

						Match sponsor = new Match();
						sponsor.setId("-1");
						sponsor.setType(7);
						matchs.add(sponsor);

						adapter.notifyDataSetChanged();
						recyclerView.scheduleLayoutAnimation();
						recyclerView.invalidate();

						mSwipeRefreshLayout.setRefreshing(false);
					}
				}
			}
		});

		// A bottom margin equal to the virtual navigation bar height keeps the list's end above
		// that bar.
		if(AppUtils.hasNavBar(getResources())) {
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mSwipeRefreshLayout.getLayoutParams();
			mlp.setMargins(0, 0, 0, AppUtils.virtualNavBarHeight(getResources()));
			mSwipeRefreshLayout.setLayoutParams(mlp);
			mSwipeRefreshLayout.requestLayout();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Detaching the adapter releases its views before the activity is gone.
		recyclerView.setAdapter(null);

		if(searchMatchIfErrorHandler != null){
			searchMatchIfErrorHandler.removeCallbacksAndMessages(null);
		}
		if(locationManager != null && locationListener != null){
			// Stops a pending single update, so the listener cannot start a search after
			// destruction.
			locationManager.removeUpdates(locationListener);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only the settings-resolution result is handled; other request codes fall through
		// untouched.
		switch (requestCode) {
			// If the GPS settings displays and the user has clicked on the OK button
			case REQUEST_CHECK_SETTINGS:
				switch (resultCode) {
					case Activity.RESULT_OK:
						// All required changes were successfully made
						refreshIcon.performClick();
						break;
					case Activity.RESULT_CANCELED:
						// The user was asked to change settings, but chose not to
						Log.e("GPS","User denied to access location");
						break;
				}
				break;
		}
	}

	@Override
	public void finish() {
		super.finish();

		// Called after super.finish so the slide animation applies to this exit, including exits
		// from the back icon and from the settings redirect.
		overridePendingTransition(R.anim.slide_in_up,R.anim.slide_out_up);

	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch(requestCode){
			// Code 6 comes from startMatch, which requests camera, audio, read storage and write
			// storage in that order, so indexes 0 to 3 map to those four.
			case 6:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED && grantResults[3] == PackageManager.PERMISSION_GRANTED) {
					Handler mHandler = new Handler();
					// Clicks the saved row again so startMatch reruns with permissions granted; if
					// that row is not currently bound, the holder is null and nothing happens.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
							if (holder != null)
								holder.itemView.performClick();
						}
					}, 10);
				}
				else
				{
					Toast.makeText(SearchMatchActivity.this, "Permissions manquantes, v\u00e9rifiez vos param\u00e8tres", Toast.LENGTH_LONG).show();
				}
				break;

			// Code 8 comes from activateMap's request for fine then coarse location, at indexes 0
			// and 1.
			case 8:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
				{

					if(AppUtils.isGPSEnabled(SearchMatchActivity.this)){
						// GPS is already on, so a simulated refresh starts the location search
						// directly.
						refreshIcon.performClick();

					}else{
						askForGPSActivation();
					}

				}
				else // permission denied, but check if user checked Never again
				{
					// After a denial, a missing rationale for at least one of the two permissions
					// is taken as the user having blocked further prompts, so the app's system
					// settings page opens and this screen closes.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) || !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						Intent intent = new Intent();
						intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						intent.setData(Uri.fromParts("package", getPackageName(), null));
						// Below API 26 the package and uid go in the "app_package" and "app_uid"
						// extras; from API 26 the package goes in Settings.EXTRA_APP_PACKAGE.
						if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
							intent.putExtra("app_package", getPackageName());
							intent.putExtra("app_uid", getApplicationInfo().uid);
						}else{
							intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
						}
						startActivity(intent);

						finish();
					}
				}

		}
	}

	/**
	 * setAdapter builds the adapter only once, so later calls reattach the same adapter. Setting
	 * it on the RecyclerView again rebinds every row, and the layout animation replays.
	 */
	private void loadRecyclerView() {

		setAdapter();
		progressBarRecyclerView.setVisibility(View.GONE);
		recyclerView.setAdapter(adapter);
		runLayoutAnimation(recyclerView);
	}

	/**
	 * Installs the bottom-up layout animation and schedules it for the next layout pass; it does
	 * not run until the list lays out again.
	 */
	private void runLayoutAnimation(final RecyclerView recyclerView) {
		final Context context = recyclerView.getContext();
		final LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(context, R.anim.anim_recyclerview_from_bottom);

		recyclerView.setLayoutAnimation(controller);
		recyclerView.scheduleLayoutAnimation();
	}


	/**
	 * Replaces the list with matches for one club. The request window starts 3 hours ago and ends
	 * 1 hour from now. Results are sorted by ascending date, with at most 25 matches for the
	 * stored sport ID.
	 */
	public void findMatchByClub(final Club club) {

		// The list is emptied and the adapter told first, so old rows vanish while the request
		// runs.
		if(matchs.size() != 0){
			matchs.clear();
			adapter.notifyDataSetChanged();
		}

		progressBarRecyclerView.setVisibility(View.VISIBLE);

		/*
		 * Sort matches (closest date at first)
		 */

		//minus 3 hours
		Calendar cal1 = Calendar.getInstance();
		// Example: at 14:00 UTC, startDate is "...T11:00:00Z" and endDate below is
		// "...T15:00:00Z", both formatted in UTC.
		cal1.add(Calendar.HOUR, -3);
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));
		String startDate = sdf1.format(cal1.getTime());

		//add 1 hour
		Calendar cal2 = Calendar.getInstance();
		cal2.add(Calendar.HOUR, 1);
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));
		String endDate = sdf2.format(cal2.getTime());

		JSONArray sortBy = new JSONArray();
		sortBy.put("date:asc");

		JSONObject params = new JSONObject();
		try {
			params.put("clubID",club.getClubId());
			params.put("sortBy",sortBy);
			params.put("startDate",startDate);
			params.put("endDate",endDate);
			params.put("pageSize",25);
			params.put("sportID", AppSharedPreference.getSportId(SearchMatchActivity.this));
		} catch (JSONException e) {
			// A JSONException is only printed, and the request still goes out with whatever keys
			// were already set.
			e.printStackTrace();
		}
		Match.getMatches(params, new Match.getMatchesListener() {
			@Override
			public void onResponse(ArrayList<Match> matchesArray) {

				if(matchesArray.size() > 0 ){

					// Non-empty result: a type 6 title, a type 10 row whose id holds the result
					// count and whose club1 holds the club name, the new matches, then a type 2
					// add-match row.
					Match title = new Match();
					title.setId("-1");
					title.setType(6);
					matchs.add(title);

					Match detail = new Match();
					detail.setId(String.valueOf(matchesArray.size()));
					detail.setClub1(club.getClubName());
					detail.setType(10);
					matchs.add(detail);

					//skip matches already in the list
					for (Match match: matchesArray) {
						// matchExist scans the whole current list, so an id repeated in the
						// response is added once; for ids a, b, a only the first a is kept.
						if(!matchExist(match.getId())){
							matchs.add(match);
						}
					}

					Match addMatchButton = new Match();
					addMatchButton.setId("-1");
					addMatchButton.setType(2);
					matchs.add(addMatchButton);

					adapter.notifyDataSetChanged();
					recyclerView.scheduleLayoutAnimation();
					recyclerView.invalidate();

					// Moves the view back to the top after the rebuild, so the new title row is
					// visible.
					mCustomLinearLayoutManager.scrollToPosition(0);

					progressBarRecyclerView.setVisibility(View.GONE);
				}else{

					// Empty result: the list is cleared again and becomes a type 6 title plus a
					// type 8 row carrying the club's name and logo URI.
					matchs.clear();

					Match title = new Match();
					title.setId("-1");
					title.setType(6);
					matchs.add(title);

					Match noMatch = new Match();
					noMatch.setId("-1");
					noMatch.setClub1(club.getClubName());
					noMatch.setLogo1(club.getLogoUri().toString());
					noMatch.setType(8);
					matchs.add(noMatch);

					adapter.notifyDataSetChanged();
					recyclerView.scheduleLayoutAnimation();
					recyclerView.invalidate();

					progressBarRecyclerView.setVisibility(View.GONE);

				}
			}

			@Override
			public void onError(String error) {

				// Only the toast is posted to the main looper; the progress bar below is hidden
				// directly in this callback.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						Toast.makeText(SearchMatchActivity.this, "une erreur est survenue, veuillez r\u00e9essayer plus tard", Toast.LENGTH_LONG).show();
					}
				});

				progressBarRecyclerView.setVisibility(View.GONE);

			}
		});
	}




	/**
	 * Replaces the list with matches within 1 km of the given coordinates. It uses the same time
	 * window, sort, page size and sport filter as findMatchByClub. Rows are shown through
	 * loadRecyclerView, so the adapter is reattached and the animation replays.
	 */
	public void findMatchAround(final double lat, final double lng) throws IOException {

		//remove handler
		if(searchMatchIfErrorHandler != null){
			// Removes any pending 5 second timeout so its error toast cannot follow this search.
			searchMatchIfErrorHandler.removeCallbacksAndMessages(null);
		}

		if(matchs.size() != 0){
			matchs.clear();
			adapter.notifyDataSetChanged();
		}

		progressBarRecyclerView.setVisibility(View.VISIBLE);

		/*
		 * Sort matches (closest date at first)
		 */

		//minus 3 hours
		Calendar cal1 = Calendar.getInstance();
		cal1.add(Calendar.HOUR, -3);
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));
		String startDate = sdf1.format(cal1.getTime());

		//add 1 hour
		Calendar cal2 = Calendar.getInstance();
		cal2.add(Calendar.HOUR, 1);
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));
		String endDate = sdf2.format(cal2.getTime());

		JSONArray sortBy = new JSONArray();
		sortBy.put("date:asc");

		JSONObject params = new JSONObject();
		try {
			params.put("latitude",lat);
			params.put("longitude",lng);
			params.put("maxDistanceKm",1);
			params.put("startDate",startDate);
			params.put("endDate",endDate);
			params.put("sortBy",sortBy);
			params.put("sportID", AppSharedPreference.getSportId(SearchMatchActivity.this));
			params.put("pageSize",25);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Match.getMatches(params, new Match.getMatchesListener() {
			@Override
			public void onResponse(ArrayList<Match> matchesArray) {

				View view = getWindow().getDecorView();
				// If the window's decor view is not shown, the response is dropped and only the
				// loading indicators are stopped, leaving the list empty.
				if (view.isShown()){
				if(matchesArray.size() > 0 ){

					// Non-empty result: a type 5 title, a type 3 row whose id holds the result
					// count, the new matches without repeated ids, then a type 4 add-match row.
					Match title = new Match();
					title.setId("-1");
					title.setType(5);
					matchs.add(title);

					Match detail = new Match();
					detail.setId(String.valueOf(matchesArray.size()));
					detail.setType(3);
					matchs.add(detail);

					//skip matches already in the list
					for (Match match: matchesArray) {
						if(!matchExist(match.getId())){
							matchs.add(match);
						}
					}

					Match addMatchButton = new Match();
					addMatchButton.setId("-1");
					addMatchButton.setType(4);
					matchs.add(addMatchButton);

					loadRecyclerView();
					progressBarRecyclerView.setVisibility(View.GONE);
					mSwipeRefreshLayout.setRefreshing(false);

				}else{

					// Empty result: a type 5 title, a type 11 row and a type 7 row.
					matchs.clear();

					Match title = new Match();
					title.setId("-1");
					title.setType(5);
					matchs.add(title);

					Match noMatch = new Match();
					noMatch.setId("-1");
					noMatch.setType(11);
					matchs.add(noMatch);

					Match sponsor = new Match();
					sponsor.setId("-1");
					sponsor.setType(7);
					matchs.add(sponsor);

					loadRecyclerView();
					progressBarRecyclerView.setVisibility(View.GONE);
					mSwipeRefreshLayout.setRefreshing(false);

				}
				}else{
					progressBarRecyclerView.setVisibility(View.GONE);
					mSwipeRefreshLayout.setRefreshing(false);
				}
			}

			@Override
			public void onError(String error) {

				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						Toast.makeText(SearchMatchActivity.this, "une erreur est survenue, veuillez r\u00e9essayer plus tard", Toast.LENGTH_LONG).show();
					}
				});

				progressBarRecyclerView.setVisibility(View.GONE);
				mSwipeRefreshLayout.setRefreshing(false);
			}
		});
	}

	/**
	 * Linear scan over matchs comparing ids with equals, so every row needs a non-null id; filling
	 * n matches this way costs on the order of n squared comparisons. With a null list, it returns
	 * false.
	 */
	public boolean matchExist(String id){
		if(matchs != null){
			for (Match match: matchs) {
				if(match.getId().equals(id)){
					return true;
				}
			}
		}
		return false;
	}

	private void setupLocation(){
		//define locationListener purpose
		locationListener = new LocationListener() {
			// Called once per refreshMap request, since refreshMap uses requestSingleUpdate; it
			// cancels the timeout before marking the location found and starting the search.
			public void onLocationChanged(Location location) {

				//remove handler
				if(searchMatchIfErrorHandler != null){
					searchMatchIfErrorHandler.removeCallbacksAndMessages(null);
				}

				locationFinded = true;

				// Getting latitude of the current location
				final double latitude = location.getLatitude();

				// Getting longitude of the current location
				final double longitude = location.getLongitude();

				try{
					// Network is checked again here because it may have dropped between the
					// request and the fix.
					if(AppUtils.isNetworkAvailable(SearchMatchActivity.this)){
						findMatchAround(latitude,longitude);
					}else{
						Toast.makeText(SearchMatchActivity.this, "Aucune connexion", Toast.LENGTH_LONG).show();
						progressBarRecyclerView.setVisibility(View.GONE);
						mSwipeRefreshLayout.setRefreshing(false);
					}
				}catch(IOException e){
					// findMatchAround declares IOException, so the call must sit in this try; the
					// exception is only printed.
					e.printStackTrace();
				}


			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
				Log.d("Status Changed", String.valueOf(status));
			}

			public void onProviderEnabled(String provider) {
				Log.d("Provider Enabled", provider);
			}

			public void onProviderDisabled(String provider) {
				Log.d("Provider Disabled", provider);
			}
		};

		// Criteria for provider
		criteria = new Criteria();
		// The criteria ask for a fine, high-accuracy, high-power provider with cost allowed.
		// requestSingleUpdate uses them to choose a provider when both location permissions are
		// granted.
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setPowerRequirement(Criteria.POWER_HIGH);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setSpeedRequired(false);
		criteria.setCostAllowed(true);
		criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
		criteria.setVerticalAccuracy(Criteria.NO_REQUIREMENT);

		// Getting the location manager
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// With a null looper, requestSingleUpdate delivers callbacks on the thread that made the
		// request.
		looper = null;
	}

	/**
	 * Starts one location fix with a five second limit before an error shows. When offline, it
	 * shows a toast and stops the swipe spinner.
	 */
	private void refreshMap(){

		if(AppUtils.isNetworkAvailable(SearchMatchActivity.this)){

			// Reset before the timeout is posted, so a fix from an earlier request cannot suppress
			// this request's error.
			locationFinded = false;

			if(matchs.size() != 0){
				matchs.clear();
				adapter.notifyDataSetChanged();
			}

			progressBarRecyclerView.setVisibility(View.VISIBLE);

			//Show an error if no location was found within 5 seconds
			searchMatchIfErrorHandler = new Handler();
			searchMatchIfErrorHandler.postDelayed(new Runnable(){
				@Override
				public void run(){
					if(!locationFinded){
						Toast.makeText(SearchMatchActivity.this, "une erreur est survenue, veuillez r\u00e9essayer plus tard", Toast.LENGTH_LONG).show();
						mSwipeRefreshLayout.setRefreshing(false);
						progressBarRecyclerView.setVisibility(View.GONE);
					}
				}
			}, 5000);


			//Turn on updater
			if ( ContextCompat.checkSelfPermission(SearchMatchActivity.this,
					Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&&  ContextCompat.checkSelfPermission(SearchMatchActivity.this,
					Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				// With both fine and coarse granted, the update uses the criteria; with coarse
				// only, it uses the network provider.
				locationManager.requestSingleUpdate(criteria, locationListener, looper);
			} else if (ContextCompat.checkSelfPermission(SearchMatchActivity.this,
					Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
				// If neither branch applies, no update is requested, and only the 5 second timeout
				// ends the wait.
				locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, looper);
			}
		}else{
			Toast.makeText(SearchMatchActivity.this, "Aucune connexion", Toast.LENGTH_LONG).show();
			mSwipeRefreshLayout.setRefreshing(false);
		}
	}


	private void setAdapter() {

		if (adapter == null) {

			// The adapter is created once and keeps the same callbacks for the activity's
			// lifetime; its three callbacks start a match, add a match or enable location.
			adapter = new SearchMatchesAdapter(SearchMatchActivity.this, matchs, new SearchMatchesAdapter.OnItemClickListener() {
				@Override
				public void startMatch(SearchMatchesAdapter.ViewHolder holder, int adapterPosition, Match match) {

					//check if permissions granted
					if ( ContextCompat.checkSelfPermission(SearchMatchActivity.this,
							Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
							&&  ContextCompat.checkSelfPermission(SearchMatchActivity.this,
							Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
							&&  ContextCompat.checkSelfPermission(SearchMatchActivity.this,
							Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
							&& ContextCompat.checkSelfPermission(SearchMatchActivity.this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){

						// Transition names are suffixed with the row position; at position 3 they
						// are "logo1Transition3", "logo2Transition3" and "eclairTransition3". The
						// names go as extras to the next screen.
						String logo1Transition = "logo1Transition" + adapterPosition;
						String logo2Transition = "logo2Transition" + adapterPosition;
						String eclairTransition = "eclairTransition" + adapterPosition;

						Intent goToMatchConfirmationActivity;
						goToMatchConfirmationActivity = new Intent(SearchMatchActivity.this, MatchConfirmationActivity.class);

						goToMatchConfirmationActivity.putExtra("match",match);
						goToMatchConfirmationActivity.putExtra("transition1",logo1Transition);
						goToMatchConfirmationActivity.putExtra("transition2",logo2Transition);
						goToMatchConfirmationActivity.putExtra("transition3",eclairTransition);

						// The shared-element pairs use the holder views' own transition names, and
						// only the two logos are animated.
						Pair logo1Pair = Pair.create(holder.logo1,holder.logo1.getTransitionName());
						Pair logo2Pair = Pair.create(holder.logo2,holder.logo2.getTransitionName());

						ActivityOptionsCompat options =
								ActivityOptionsCompat.makeSceneTransitionAnimation(SearchMatchActivity.this
										, logo1Pair,logo2Pair);

						startActivity(goToMatchConfirmationActivity, options.toBundle());

					}else{
						// The position is saved so onRequestPermissionsResult can click this row
						// again after the four permissions are granted. Below API 23 no request is
						// sent.
						position = adapterPosition;
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							requestPermissions(new String[]{android.Manifest.permission.CAMERA,
									android.Manifest.permission.RECORD_AUDIO,
									Manifest.permission.READ_EXTERNAL_STORAGE,
									Manifest.permission.WRITE_EXTERNAL_STORAGE}, 6);
						}
					}
				}

				@Override
				public void addMatch() {

					Intent goToAddEventActivity;
					goToAddEventActivity = new Intent(SearchMatchActivity.this, AddMatchActivity.class);
					startActivity(goToAddEventActivity);
				}

				@Override
				public void activateMap() {

					// Permissions are requested only when both fine and coarse location are
					// denied, and both rationale branches send the same code 8 request.
					if (ContextCompat.checkSelfPermission(SearchMatchActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
							&& ContextCompat.checkSelfPermission(SearchMatchActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

						// Ask permission
						if (!(ActivityCompat.shouldShowRequestPermissionRationale(SearchMatchActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) && ActivityCompat.shouldShowRequestPermissionRationale(SearchMatchActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION))) {

							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
										android.Manifest.permission.ACCESS_COARSE_LOCATION}, 8);

							}

						}else{

							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
										android.Manifest.permission.ACCESS_COARSE_LOCATION}, 8);
							}

						}
					}else{

						// With permission and GPS already on, nothing is done here.
						if(AppUtils.isGPSEnabled(SearchMatchActivity.this)){
							//already done
						}else{
							askForGPSActivation();
						}

					}
				}

			});
		}
	}

	/**
	 * Asks Play services whether high-accuracy location is possible. setAlwaysShow(true) shows the
	 * enable dialog without a "never" choice. Success triggers a refresh, and a resolvable failure
	 * opens the system dialog whose result returns through onActivityResult.
	 */
	private void askForGPSActivation(){
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
		LocationRequest locationRequest = new LocationRequest();
		builder.addLocationRequest(locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY));
		builder.setAlwaysShow(true);


		mLocationSettingsRequest = builder.build();
		mSettingsClient = LocationServices.getSettingsClient(this);

		mSettingsClient.checkLocationSettings(mLocationSettingsRequest)
				.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
					@SuppressLint("MissingPermission")
					@Override
					public void onSuccess(LocationSettingsResponse locationSettingsResponse) {

						//fetch current location
						refreshIcon.performClick();

					}
				})
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(@NonNull Exception e) {
						// The failure is cast to ApiException to read its status code; other
						// exception types would fail this cast.
						int statusCode = ((ApiException) e).getStatusCode();
						switch (statusCode) {
							case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:


								// Show the dialog by calling startResolutionForResult(), and check the
								// result in onActivityResult().
								try {
									ResolvableApiException rae = (ResolvableApiException) e;
									// Opens the system dialog to turn location on; its answer
									// arrives in onActivityResult under REQUEST_CHECK_SETTINGS.
									rae.startResolutionForResult(SearchMatchActivity.this, REQUEST_CHECK_SETTINGS);
								} catch (IntentSender.SendIntentException sie) {
									Log.e("GPS", "Unable to execute request.");
								}
								break;
							case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
								// This status cannot be resolved from the app, so it is only
								// logged and the list stays as it was.
								Log.e("GPS", "Location settings are inadequate, and cannot be fixed here. Fix in Settings.");
						}
					}
				})
				.addOnCanceledListener(new OnCanceledListener() {
					@Override
					public void onCanceled() {

						Log.e("GPS", "checkLocationSettings -> onCanceled");
					}
				});

	}

}
