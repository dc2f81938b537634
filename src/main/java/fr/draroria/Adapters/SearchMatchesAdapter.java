/*
 * Turns a list of Match items into a mixed search-results list where each item's type code picks
 * the row: match cards, title rows, add-match prompts, "no match" text, or a map. Binding fills
 * French text and loads club logos, and click handlers forward to the OnItemClickListener supplied
 * by the host. A map row's ViewHolder waits for its GoogleMap, takes the first location fix into
 * the adapter's shared latitude, longitude and locationKnown fields, then fetches nearby matches
 * and drops a marker for each. Attaching and detaching a map row switches its map display on and
 * off, and later map binds reuse the shared fix.
 */
package fr.draroria.Adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import fr.draroria.AppSharedPreference;
import fr.draroria.Extensions.AppUtils;
import fr.draroria.Extensions.CustomTypefaceSpan;
import fr.draroria.Models.Match;
import fr.draroria.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One adapter drives every row kind, because getItemViewType maps each Match's getType value to a
 * layout and onCreateViewHolder and onBindViewHolder branch on that result.
 */
public class SearchMatchesAdapter extends RecyclerView.Adapter<SearchMatchesAdapter.ViewHolder> {
    private ArrayList<Match> matches;
    private Context context;
    private LayoutInflater layoutInflater;
    private final OnItemClickListener listener;
    /**
     * The type constants use the same numbers as Match.getType, so getItemViewType hands code 5
     * back as TYPE_MAP (5); TYPE_TEST (1) also catches every unlisted code.
     */
    private final int TYPE_MATCH = 0;
    private final int TYPE_MATCH_TRANSPARENT = 2;
    private final int TYPE_TEST = 1;
    private final int TYPE_TITLESUGG = 3;
    private final int TYPE_TITLESUGG_ADDMATCH = 6;
    private final int TYPE_ADDMATCH = 4;
    private final int TYPE_MAP = 5;
    private final int TYPE_MAP_NOPERM = 9;
    private final int TYPE_NOMATCH_ADDMATCH = 7;
    private final int TYPE_NOMATCH_TEXT = 11;
    private RecyclerView mRecyclerView;
    /**
     * Overwritten on each onCreateViewHolder call, so it only ever refers to the most recently
     * created holder.
     */
    private ViewHolder vh;
    /**
     * Shared by all holders: a map holder's first location fix writes these three fields, and map
     * binding and map reattachment read them.
     */
    private double latitude;
    private double longitude;
    private boolean locationKnown;

    /**
     * The host reacts here: startMatch comes from match cards, addMatch from the add-match
     * buttons, and activateMap from the no-permission map row.
     */
    public interface OnItemClickListener {
        void startMatch(ViewHolder holder, int position, Match match);
        void addMatch();
        void activateMap();
    }

    public SearchMatchesAdapter(Context context, ArrayList<Match> matches, OnItemClickListener listener) {
        layoutInflater = LayoutInflater.from(context);
        this.context = context;
        this.matches = matches;
        this.listener = listener;
    }

    /**
     * Every branch uses the same two-argument ViewHolder, so only the layout differs.
     * TYPE_TITLESUGG and TYPE_TITLESUGG_ADDMATCH share the title layout, and TYPE_TEST has no
     * branch of its own, so it falls to the final else and gets the addmatch2 layout.
     */
    @Override
    public SearchMatchesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        if (type == TYPE_MATCH) {
            View view = layoutInflater.inflate(R.layout.item_recycler_view_match, parent, false);
            vh = new SearchMatchesAdapter.ViewHolder(view, context);
        } else if (type == TYPE_MATCH_TRANSPARENT) {
            View view = layoutInflater.inflate(R.layout.item_recycler_view_match_transparent, parent, false);
            vh = new SearchMatchesAdapter.ViewHolder(view, context);
        } else if (type == TYPE_TITLESUGG) {
            View view = layoutInflater.inflate(R.layout.card_suggestion_title, parent, false);
            vh = new SearchMatchesAdapter.ViewHolder(view, context);
        } else if (type == TYPE_TITLESUGG_ADDMATCH) {
            View view = layoutInflater.inflate(R.layout.card_suggestion_title, parent, false);
            vh = new SearchMatchesAdapter.ViewHolder(view, context);
        } else if (type == TYPE_ADDMATCH) {
            View view = layoutInflater.inflate(R.layout.item_recycler_view_nomatch_addmatch2, parent, false);
            vh = new SearchMatchesAdapter.ViewHolder(view, context);
        } else if (type == TYPE_MAP) {
            View view = layoutInflater.inflate(R.layout.match_map, parent, false);
            vh = new SearchMatchesAdapter.ViewHolder(view, context);
        } else if (type == TYPE_MAP_NOPERM) {
            View view = layoutInflater.inflate(R.layout.match_map_nopermission, parent, false);
            vh = new SearchMatchesAdapter.ViewHolder(view, context);
        } else if (type == TYPE_NOMATCH_ADDMATCH) {
            View view = layoutInflater.inflate(R.layout.item_recycler_view_nomatch_addmatch, parent, false);
            vh = new SearchMatchesAdapter.ViewHolder(view, context);
        } else if (type == TYPE_NOMATCH_TEXT) {
            View view = layoutInflater.inflate(R.layout.item_recycler_view_nomatch_text, parent, false);
            vh = new SearchMatchesAdapter.ViewHolder(view, context);
        } else {
            View view = layoutInflater.inflate(R.layout.item_recycler_view_nomatch_addmatch2, parent, false);
            vh = new SearchMatchesAdapter.ViewHolder(view, context);
        }
        return vh;
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
    }

    @Override
    public void onBindViewHolder(final SearchMatchesAdapter.ViewHolder holder, final int position) {
        final Match match = matches.get(position);
        // Options for the club logos: no disk or memory caching, fit-centred into the ImageView.
        RequestOptions requestOptions = new RequestOptions();
        requestOptions.diskCacheStrategy(DiskCacheStrategy.NONE);
        requestOptions.fitCenter();
        requestOptions.skipMemoryCache(true);

        RequestOptions requestOption = new RequestOptions();
        requestOption.diskCacheStrategy(DiskCacheStrategy.NONE);
        requestOption.skipMemoryCache(true);

        // TYPE_MAP and TYPE_MATCH_TRANSPARENT rows show no data from their Match, and
        // TYPE_MATCH_TRANSPARENT and TYPE_TEST fall through every branch unbound.
        if (getItemViewType(position) == TYPE_MAP) {
            // mapCurrent stays null until onMapReady runs, so a bind before then leaves the camera
            // alone. With a known fix the camera zooms to 13.2, otherwise to a fixed default point
            // at zoom 10.
            if (holder.mapCurrent != null) {
                if (locationKnown) {
                    holder.mapCurrent.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 13.2f));
                } else {
                    LatLng defaultPosition = new LatLng(43.1, -87.9);
                    holder.mapCurrent.animateCamera(CameraUpdateFactory.newLatLngZoom(defaultPosition, 10.0f));
                }
            }

        } else if (getItemViewType(position) == TYPE_TITLESUGG) {
            Typeface typeface = ResourcesCompat.getFont(context, R.font.robotobold);
            CustomTypefaceSpan robotoBold = new CustomTypefaceSpan("", typeface);
            // the title item carries the number of matches found in its id
            String count;
            String found;
            // parseInt throws NumberFormatException if the id is not numeric. With id "3", count
            // becomes "3 matchs" and found "trouvés"; with "1" or "0", it is "1 match" or "0
            // match" and "trouvé".
            if (Integer.parseInt(match.getId()) > 1) {
                count = match.getId() + " matchs";
                found = "trouvés";
            } else {
                count = match.getId() + " match";
                found = "trouvé";
            }
            SpannableString txt;
            // A sport name containing "volley" leaves out the word "amateur" from the sentence.
            if (AppSharedPreference.getSportName(context).toLowerCase().contains("volley")) {
                txt = new SpannableString(count + " de " + AppSharedPreference.getSportName(context).toLowerCase() + " "+found+"\nautour de toi à cette heure-ci :");
            } else {
                txt = new SpannableString(count + " de " + AppSharedPreference.getSportName(context).toLowerCase() + " amateur "+found+"\nautour de toi à cette heure-ci :");
            }
            // The count text is compiled as a regex and matched against the sentence, so every
            // occurrence of, say, "3 matchs" gets the bold span.
            Pattern robotoboldPattern = Pattern.compile(count);
            Matcher matcher = robotoboldPattern.matcher(txt);
            while (matcher.find()) {
                txt.setSpan(robotoBold, matcher.start(), matcher.end(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            holder.matchFindedText.setText(txt);

        } else if (getItemViewType(position) == TYPE_TITLESUGG_ADDMATCH) {
            Typeface typeface = ResourcesCompat.getFont(context, R.font.robotomedium);
            holder.matchFindedText.setTypeface(typeface);
            holder.matchFindedText.setTextSize(2, 17);

            // The size counts every row in the list, title and map rows included, not only match
            // rows.
            if (matches.size() > 3) {
                holder.matchFindedText.setText("Suggestions de matchs :");
            } else {
                holder.matchFindedText.setText("Suggestion de match :");
            }
        } else if (getItemViewType(position) == TYPE_MAP_NOPERM) {
            // The whole prompt is underlined from index 0 to its length. Tapping anywhere on the
            // row calls activateMap.
            SpannableString content = new SpannableString("Active la géolocalisation ici\npour trouver ton match");
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            holder.activateGelocText.setText(content);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.activateMap();
                }
            });
        } else if (getItemViewType(position) == TYPE_MATCH) {
            holder.club1.setText(match.getClub1());
            holder.club2.setText(match.getClub2());
            holder.categorie.setText(match.getCompetition());
            holder.location.setText(match.getLocation());
            // The server date goes through AppUtils.getServerDateToLocaleHour, and each ':'
            // becomes 'h', so "18:30" shows as "18h30".
            holder.date.setText(AppUtils.getServerDateToLocaleHour(match.getDate()).replace(":", "h"));

            Glide.with(context).load(match.getLogo1()).apply(requestOptions).into(holder.logo1);
            Glide.with(context).load(match.getLogo2()).apply(requestOptions).into(holder.logo2);
            // The position suffix gives each row's logos distinct transition names, for example
            // "logo1Transition4" for position 4. startMatch receives the holder so it can reach
            // these views.
            String transitionName1 = "logo1Transition" + position;
            holder.logo1.setTransitionName(transitionName1);
            String transitionName2 = "logo2Transition" + position;
            holder.logo2.setTransitionName(transitionName2);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View itemView) {
                    // position and match are captured at bind time, so a click reports the values
                    // from this bind.
                    listener.startMatch(holder, position, match);
                }
            });

        } else if (getItemViewType(position) == TYPE_ADDMATCH) {
            holder.buttonSearchByClub.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.addMatch();
                }
            });
        } else if (getItemViewType(position) == TYPE_NOMATCH_ADDMATCH) {
            // stretch the item so it fills the rest of the list height
            if (holder.stretchListener != null) {
                // A recycled holder may still carry the listener from its last bind; removing it
                // first keeps listeners from piling up on the same view.
                holder.itemView.getViewTreeObserver().removeOnGlobalLayoutListener(holder.stretchListener);
            }
            holder.stretchListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // mRecyclerView is set in onAttachedToRecyclerView before any layout runs.
                    // Example: list height 1800 px, item bottom 1200 px and item height 400 px
                    // give a diff of 600, so the item grows to 1000 px. The next layout finds the
                    // bottom at 1800, the diff is 0, and nothing changes.
                    int heightDiff = mRecyclerView.getHeight() - holder.itemView.getBottom();
                    if (heightDiff > 0) {
                        holder.itemView.getLayoutParams().height = holder.itemView.getHeight() + heightDiff;
                        holder.itemView.requestLayout();
                    }
                }
            };
            holder.itemView.getViewTreeObserver().addOnGlobalLayoutListener(holder.stretchListener);

            holder.buttonSearchByClub.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.addMatch();
                }
            });
        } else if (getItemViewType(position) == TYPE_NOMATCH_TEXT) {
            // Same rule as the title row: "amateur" is added only when the sport name lacks
            // "volley".
            if (AppSharedPreference.getSportName(context).toLowerCase().contains("volley")) {
                holder.noMatchText.setText("Aucun match de " + AppSharedPreference.getSportName(context).toLowerCase() + "\nautour de toi à cette heure-ci...");
            } else {
                holder.noMatchText.setText("Aucun match de " + AppSharedPreference.getSportName(context).toLowerCase() + " amateur\nautour de toi à cette heure-ci...");
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so the stretch listener can measure the list height.
        mRecyclerView = recyclerView;
    }

    @Override
    public int getItemViewType(int position) {
        // The cast is safe because getItem always returns an element of the Match list.
        final Match item = (Match) getItem(position);
        if (item.getType() == 0) {      // match
            return TYPE_MATCH;
        } else if (item.getType() == 2) {
            return TYPE_MATCH_TRANSPARENT;
        } else if (item.getType() == 3) {
            return TYPE_TITLESUGG;
        } else if (item.getType() == 4) {
            return TYPE_ADDMATCH;
        } else if (item.getType() == 5) {
            return TYPE_MAP;
        } else if (item.getType() == 6) {
            return TYPE_TITLESUGG_ADDMATCH;
        } else if (item.getType() == 9) {
            return TYPE_MAP_NOPERM;
        } else if (item.getType() == 7) {
            return TYPE_NOMATCH_ADDMATCH;
        } else if (item.getType() == 11) {
            return TYPE_NOMATCH_TEXT;
        } else {
            return TYPE_TEST;
        }
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        // Turning off the location layer and setting MAP_TYPE_NONE stops the map drawing while its
        // row is off screen; onViewAttachedToWindow undoes both.
        if (holder.mapCurrent != null) {
            holder.mapCurrent.setMyLocationEnabled(false);
            holder.mapCurrent.setMapType(GoogleMap.MAP_TYPE_NONE);
        }
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        // After restoring the display, the camera recentres on the shared latitude and longitude
        // at zoom 13.2. Unlike onBindViewHolder, it does not check locationKnown first.
        if (holder.mapCurrent != null) {
            holder.mapCurrent.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            holder.mapCurrent.setMyLocationEnabled(true);

            CameraUpdate camera;

            LatLng latLng = new LatLng(latitude, longitude);
            camera = CameraUpdateFactory.newLatLngZoom(latLng, 13.2f);
            holder.mapCurrent.animateCamera(camera);
        }
    }

    public Object getItem(int position) {
        return matches.get(position);
    }

    @Override
    public int getItemCount() {
        return matches.size();
    }

    /**
     * Binds whichever views exist in the inflated layout: findViewById returns null for ids the
     * layout lacks, and each bind branch only touches the views for its own row type. The holder
     * also acts as the map-ready callback.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements OnMapReadyCallback {
        public ImageView logo1;
        public ImageView logo2;
        public TextView club1;
        public TextView club2;
        public TextView categorie;
        public TextView location;
        public TextView date;
        public TextView matchFindedText;
        public TextView noMatchText;
        public AppCompatButton buttonSearchByClub;
        public AppCompatButton buttonAddMatch;
        public ImageView logoClub;
        public TextView clubName;
        public TextView searchSubTitle;
        public MapView map;
        private Context context;
        public GoogleMap mapCurrent;
        public TextView activateGelocText;
        /**
         * Only set for TYPE_NOMATCH_ADDMATCH rows; it is kept so the next bind can unregister it.
         */
        private ViewTreeObserver.OnGlobalLayoutListener stretchListener;

        public ViewHolder(View view, Context context) {
            super(view);
            this.context = context;
            logo1 = (ImageView) view.findViewById(R.id.logo1);
            logo2 = (ImageView) view.findViewById(R.id.logo2);
            club1 = (TextView) view.findViewById(R.id.club1);
            club2 = (TextView) view.findViewById(R.id.club2);
            categorie = (TextView) view.findViewById(R.id.categorie);
            location = (TextView) view.findViewById(R.id.location);
            date = (TextView) view.findViewById(R.id.date);

            matchFindedText = (TextView) view.findViewById(R.id.text_match_finded);

            noMatchText = (TextView) view.findViewById(R.id.textsearch);

            buttonSearchByClub = (AppCompatButton) view.findViewById(R.id.buttonSearch);
            buttonAddMatch = (AppCompatButton) view.findViewById(R.id.buttonAddMatch);

            logoClub = (ImageView) view.findViewById(R.id.logoClub);
            clubName = (TextView) view.findViewById(R.id.clubName);

            // Only the map layouts contain this id. The MapView is created with no saved state and
            // resumed at once, and getMapAsync later calls onMapReady on this holder.
            map = (MapView) view.findViewById(R.id.MapView);
            if (map != null) {
                map.onCreate(null);
                map.onResume();
                map.getMapAsync(this);
            }
            activateGelocText = view.findViewById(R.id.activate_geoloc);


        }

        @Override
        public void onMapReady(GoogleMap mMap) {
            // Location is enabled only when both fine and coarse permissions are granted. The
            // built-in my-location button is hidden either way.
            MapsInitializer.initialize(context);
            mapCurrent = mMap;
            mapCurrent.getUiSettings().setMyLocationButtonEnabled(false);

            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // permission déjà attribuée
                mapCurrent.setMyLocationEnabled(true);
            }
            // The listener clears itself after the first fix, so the location is saved, the camera
            // moved, matches searched and the circle drawn once per map.
            mapCurrent.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                @Override
                public void onMyLocationChange(Location location) {
                    // These assignments write the adapter's fields, not the holder's, so every
                    // holder sees this fix later.
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    locationKnown = true;

                    CameraUpdate camera;
                    LatLng latLng = new LatLng(latitude, longitude);
                    camera = CameraUpdateFactory.newLatLngZoom(latLng, 13.2f);
                    mapCurrent.animateCamera(camera);
                    mapCurrent.setOnMyLocationChangeListener(null);

                    try {
                        // The location comes from the callback argument rather than the fields, so
                        // the search uses exactly this fix.
                        showMatchsAround(location.getLatitude(), location.getLongitude());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    LatLng circle = new LatLng(location.getLatitude(), location.getLongitude());
                    // A circle of 1000 metres (the Maps API radius is in metres) around the fix,
                    // outlined 5 px wide in dark_blue.
                    mapCurrent.addCircle(new CircleOptions()
                            .center(circle)
                            .radius(1000)
                            .strokeWidth(5)
                            .strokeColor(context.getResources().getColor(R.color.dark_blue)));
                }
            });
        }

        /**
         * Searches a time window from three hours ago to two hours ahead, both formatted as UTC
         * with a literal 'Z'. For example, at 15:00 UTC the window runs from 12:00:00Z to
         * 17:00:00Z.
         */
        public void showMatchsAround(double latitude, double longitude) throws IOException {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.HOUR, -3);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            String OutputStartDate = formatter.format(calendar.getTime());

            Calendar calendar2 = Calendar.getInstance();
            calendar2.add(Calendar.HOUR, 2);
            SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            formatter2.setTimeZone(TimeZone.getTimeZone("UTC"));
            String OutputEndDate = formatter2.format(calendar2.getTime());

            // The request asks for matches within 10 km, in the sport from AppSharedPreference,
            // with a page size of 25. A JSONException is only printed, which leaves the body
            // without the keys after the failing put.
            JSONObject body = new JSONObject();
            try {
                body.put("latitude", latitude);
                body.put("longitude", longitude);
                body.put("maxDistanceKm", 10);
                body.put("startDate", OutputStartDate);
                body.put("endDate", OutputEndDate);
                body.put("sportID", AppSharedPreference.getSportId(context));
                body.put("pageSize", 25);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The results only add markers to this holder's map; the adapter's list and rows are
            // not changed.
            Match.getMatches(body, new Match.getMatchesListener() {
                @Override
                public void onResponse(ArrayList<Match> matches) {
                    if (matches.size() > 0) {
                        for (Match match : matches) {
                            // mapCurrent is checked for each match before adding a marker. Each
                            // marker uses the blue location drawable scaled to 40×40 dp.
                            if (mapCurrent != null) {
                                int height = AppUtils.dptopx(40, context);
                                int width = AppUtils.dptopx(40, context);
                                BitmapDrawable bitmapdraw = (BitmapDrawable) SearchMatchesAdapter.this.context.getResources().getDrawable(R.drawable.ic_location_blue);
                                Bitmap b = bitmapdraw.getBitmap();
                                Bitmap smallMarker = Bitmap.createScaledBitmap(b, width, height, false);
                                // Latitude and longitude arrive as strings, and parseDouble throws
                                // NumberFormatException for any non-numeric value. The title is
                                // "CLUB1 - CLUB2" in upper case; the snippet is the location and
                                // the hour in the same "18h30" form as the match cards.
                                mapCurrent.addMarker(new MarkerOptions()
                                        .position(new LatLng(Double.parseDouble(match.getLatitude()), Double.parseDouble(match.getLongitude())))
                                        .icon(BitmapDescriptorFactory.fromBitmap(smallMarker))
                                        .title(match.getClub1().toUpperCase() + " - " + match.getClub2().toUpperCase())
                                        .snippet(match.getLocation() + " - " + AppUtils.getServerDateToLocaleHour(match.getDate()).replace(":", "h")));
                            }
                        }
                    }
                }

                // Failures are ignored, so the map keeps only the location circle and adds no
                // markers.
                @Override
                public void onError(String errorMessage) {
                }
            });
        }
    }
}
