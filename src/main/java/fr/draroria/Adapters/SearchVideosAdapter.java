/*
 * Shows a mixed list of Video items as section titles, match cards, video cards, club cards, "view
 * more" buttons and a loading row, and picks each row's card from the item's own type code.
 * getItemViewType turns an item's type code into a view type, onCreateViewHolder inflates the
 * layout for that view type, and onBindViewHolder fills only the views that belong to it. Taps are
 * passed on to the host through InterfaceAdapter. The isLoading and isMoreDataAvailable flags
 * drive endless scrolling: binding the last row calls OnLoadMoreListener and sets isLoading, and
 * the host must then call CustomnotifyItemRangeinserted, notifyDataChanged or setMoreDataAvailable
 * so that a later load can be triggered.
 */
package fr.draroria.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import fr.draroria.AppSharedPreference;
import fr.draroria.Extensions.AppUtils;
import fr.draroria.Models.Club;
import fr.draroria.Models.User;
import fr.draroria.Models.Video;
import fr.draroria.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchVideosAdapter extends RecyclerView.Adapter<SearchVideosAdapter.ViewHolder> {

	/**
	 * View type codes are compared directly with Video.getType() in getItemViewType, so each value
	 * must match the code the data layer puts on an item; all fourteen values are distinct.
	 */
	private final int TYPE_VIDEO = 0;
	private final int TYPE_LOAD = 1;
	private final int TYPE_TITLE_VIDEO = 2;
	private final int TYPE_TITLE_MATCH = 4;
	private final int TYPE_TITLE_MATCH_CLUB = 12;
	private final int TYPE_TITLE_TENDANCES_CLUB = 11;
	private final int TYPE_TITLE_SEARCH = 13;
	private final int TYPE_MATCH = 3;
	private final int TYPE_MATCHCLUB = 9;
	private final int TYPE_VIEWMOREVIDEO = 5;
	private final int TYPE_VIEWMOREMATCH = 6;
	private final int TYPE_TITLE_CLUB = 7;
	private final int TYPE_CLUB = 8;
	private final int TYPE_VIDEOCLUB = 10;
	private OnLoadMoreListener loadMoreListener;
	/**
	 * isLoading blocks repeated load-more calls while a page is in flight; isMoreDataAvailable
	 * stops load-more calls entirely once set to false.
	 */
	private boolean isLoading = false, isMoreDataAvailable = true;
	/**
	 * The backing list is held by reference, so add and insert change the caller's list too, and
	 * any change the caller makes itself must be followed by one of the notify methods below.
	 */
	private ArrayList<Video> video;
	private Context context;
	private InterfaceAdapter listener;

	public SearchVideosAdapter(Context context, ArrayList<Video> mitems, InterfaceAdapter listener) {
		this.context = context;
		this.video = mitems;
		this.listener = listener;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v;
		if (viewType == TYPE_MATCH) {
			// create a new view
			v = LayoutInflater.from(context).inflate(R.layout.model_card_match, parent, false);
			return new ViewHolder(v);

		} else if (viewType == TYPE_VIDEO) {
			// create a new view
			v = LayoutInflater.from(context).inflate(R.layout.model_card_video, parent, false);
			return new ViewHolder(v);
		} else if (viewType == TYPE_TITLE_SEARCH) {
			// create a new view
			v = LayoutInflater.from(context).inflate(R.layout.card_search_title, parent, false);
			return new ViewHolder(v);
		} else if (viewType == TYPE_TITLE_VIDEO) {
			// create a new view
			v = LayoutInflater.from(context).inflate(R.layout.card_tendances_title, parent, false);
			return new ViewHolder(v);
		} else if (viewType == TYPE_TITLE_MATCH) {
			// create a new view
			v = LayoutInflater.from(context).inflate(R.layout.card_match_title, parent, false);
			return new ViewHolder(v);
		} else if (viewType == TYPE_VIEWMOREVIDEO) {
			// create a new view
			v = LayoutInflater.from(context).inflate(R.layout.card_view_more, parent, false);
			return new ViewHolder(v);
		} else if (viewType == TYPE_TITLE_CLUB) {
			// create a new view
			v = LayoutInflater.from(context).inflate(R.layout.card_club_title, parent, false);
			return new ViewHolder(v);
		} else if (viewType == TYPE_TITLE_TENDANCES_CLUB) {
			// create a new view
			v = LayoutInflater.from(context).inflate(R.layout.card_tendances_club_title, parent, false);
			return new ViewHolder(v);
		} else if (viewType == TYPE_TITLE_MATCH_CLUB) {
			// create a new view
			v = LayoutInflater.from(context).inflate(R.layout.card_match_title, parent, false);
			return new ViewHolder(v);
		} else if (viewType == TYPE_VIEWMOREMATCH) {
			v = LayoutInflater.from(context).inflate(R.layout.card_view_more, parent, false);
			return new ViewHolder(v);
		} else if (viewType == TYPE_CLUB) {
			v = LayoutInflater.from(context).inflate(R.layout.model_card_club, parent, false);
			return new ViewHolder(v);
		} else if (viewType == TYPE_MATCHCLUB) {
			v = LayoutInflater.from(context).inflate(R.layout.model_card_match, parent, false);
			return new ViewHolder(v);
		} else if (viewType == TYPE_VIDEOCLUB) {
			v = LayoutInflater.from(context).inflate(R.layout.model_card_video, parent, false);
			return new ViewHolder(v);
		} else {
			// create a new view
			v = LayoutInflater.from(context).inflate(R.layout.row_load, parent, false);
			return new ViewHolder(v);
		}
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		// Fires when the last row is bound. Setting isLoading before the call means that rebinding
		// the last row, for example while scrolling back and forth, does not request the same page
		// twice.
		if (position >= getItemCount() - 1 && isMoreDataAvailable && !isLoading && loadMoreListener != null) {
			isLoading = true;
			loadMoreListener.onLoadMore();
		}

		// requestOptions4 is used for thumbnails and is disk-cached with the memory cache skipped;
		// requestOptions7 is used for logos and author badges and is cached neither on disk nor in
		// memory.
		RequestOptions requestOptions = new RequestOptions();
		requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL);
		requestOptions.skipMemoryCache(true);
		requestOptions.centerCrop();
		RequestOptions requestOptions4 = new RequestOptions();
		requestOptions4.diskCacheStrategy(DiskCacheStrategy.ALL);
		requestOptions4.skipMemoryCache(true);

		RequestOptions requestOptions7 = new RequestOptions();
		requestOptions7.diskCacheStrategy(DiskCacheStrategy.NONE);
		requestOptions7.skipMemoryCache(true);

		RequestOptions requestOptions10 = new RequestOptions();
		requestOptions10.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
		requestOptions10.skipMemoryCache(true);

		// One item per position serves every branch; title rows also read club1 from it to name
		// the club in their subtitle.
		final Video item = video.get(position);

		// Subtitles for general sections use the sport name stored in preferences, lower-cased;
		// the club section titles use the item's club1 instead.
		if (getItemViewType(position) == TYPE_TITLE_VIDEO) {
			holder.subTitleVideo.setText("Les highlights du moment en " + AppSharedPreference.getSportName(context).toLowerCase() + " amateur");
		}

		if (getItemViewType(position) == TYPE_TITLE_MATCH) {
			holder.subTitleMatch.setText("Les derniers matchs de " + AppSharedPreference.getSportName(context).toLowerCase() + " amateur");
		}
		if (getItemViewType(position) == TYPE_TITLE_MATCH_CLUB) {
			holder.subTitleMatch.setText("Les derniers matchs de " + item.getClub1());

		}
		if (getItemViewType(position) == TYPE_TITLE_CLUB) {
			holder.subTitleClub.setText("La TV du club de " + item.getClub1());
		}
		if (getItemViewType(position) == TYPE_TITLE_TENDANCES_CLUB) {
			holder.subTitleTendancesClub.setText("Les tendances de " + item.getClub1());

		}

		if (getItemViewType(position) == TYPE_MATCH) {
			holder.club1.setText(item.getClub1());

			holder.club2.setText(item.getClub2());

			holder.competition.setText(item.getCompetiton());

			holder.date.setText(AppUtils.getServerDateToLocaleDate(item.getDate()));

			Glide.with(context).load(item.getLogo1Uri()).apply(requestOptions7).into(holder.logo1);

			Glide.with(context).load(item.getLogo2Uri()).apply(requestOptions7).into(holder.logo2);

			holder.duration.setText(item.getVideoDuration());

			JSONObject jsonObject;
			JSONArray jsonArray;
			try {
				// matchAuthors is a JSON array string, and only its first entry's
				// preferredUsername and level are shown. On an empty array or a malformed string
				// the JSONException is caught and the remaining author views are left unset for
				// this bind, while the count and thumbnail below are still filled.
				jsonArray = new JSONArray(item.getMatchAuthors());
				jsonObject = jsonArray.getJSONObject(0);
				holder.authorMatch.setText(jsonObject.getString("preferredUsername"));

				Glide.with(context)
						.load(User.getSmallUserCardDrawable(jsonObject.getInt("level"), context))
						.apply(requestOptions7)
						.into(holder.authorCardMatch);

				// The extra-author label counts everyone after the first: three authors give "+ 2
				// auteurs", two give "+ 1 auteur", and a single author hides the label.
				if (jsonArray.length() > 1) {
					holder.moreAuthorMatch.setVisibility(View.VISIBLE);
					if (jsonArray.length() > 2) {

						holder.moreAuthorMatch.setText("+ " + String.valueOf(jsonArray.length() - 1) + " auteurs");
					} else {
						holder.moreAuthorMatch.setText("+ " + String.valueOf(jsonArray.length() - 1) + " auteur");
					}
				} else {
					holder.moreAuthorMatch.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// getVideoCount must be a decimal integer string, because Integer.valueOf is not
			// guarded here; "1" gives "vidéo" and "3" gives "vidéos".
			holder.countVideoMatchNumber.setText(item.getVideoCount());
			if (Integer.valueOf(item.getVideoCount()) > 1) {
				holder.countVideoMatchText.setText("vidéos");
			} else {
				holder.countVideoMatchText.setText("vidéo");
			}

			// thumbnail(0.5f) first shows a half-resolution version of the same image while the
			// full one loads.
			Glide.with(context).load(item.getThumbnailUri()).apply(requestOptions4)
					.thumbnail(0.5f)
					.into(holder.img);

			holder.v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					// The item's action string is passed through so the host can decide what the
					// tap opens.
					listener.startVideoMatchActivity(holder, position, item, item.getAction());
				}
			});

		}


		// Club match cards are bound exactly like TYPE_MATCH cards, so a change to either block
		// must be made in both.
		if (getItemViewType(position) == TYPE_MATCHCLUB) {
			holder.club1.setText(item.getClub1());

			holder.club2.setText(item.getClub2());

			holder.competition.setText(item.getCompetiton());

			holder.date.setText(AppUtils.getServerDateToLocaleDate(item.getDate()));

			Glide.with(context).load(item.getLogo1Uri()).apply(requestOptions7).into(holder.logo1);

			Glide.with(context).load(item.getLogo2Uri()).apply(requestOptions7).into(holder.logo2);

			holder.duration.setText(item.getVideoDuration());

			JSONObject jsonObject;
			JSONArray jsonArray;
			try {
				jsonArray = new JSONArray(item.getMatchAuthors());
				jsonObject = jsonArray.getJSONObject(0);
				holder.authorMatch.setText(jsonObject.getString("preferredUsername"));

				Glide.with(context)
						.load(User.getSmallUserCardDrawable(jsonObject.getInt("level"), context))
						.apply(requestOptions7)
						.into(holder.authorCardMatch);

				if (jsonArray.length() > 1) {
					holder.moreAuthorMatch.setVisibility(View.VISIBLE);
					if (jsonArray.length() > 2) {

						holder.moreAuthorMatch.setText("+ " + String.valueOf(jsonArray.length() - 1) + " auteurs");
					} else {
						holder.moreAuthorMatch.setText("+ " + String.valueOf(jsonArray.length() - 1) + " auteur");
					}
				} else {
					holder.moreAuthorMatch.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			holder.countVideoMatchNumber.setText(item.getVideoCount());
			if (Integer.valueOf(item.getVideoCount()) > 1) {
				holder.countVideoMatchText.setText("vidéos");
			} else {
				holder.countVideoMatchText.setText("vidéo");
			}

			Glide.with(context).load(item.getThumbnailUri()).apply(requestOptions4)
					.thumbnail(0.5f)
					.into(holder.img);

			holder.v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					listener.startVideoMatchActivity(holder, position, item, item.getAction());
				}
			});

		}

		// Plain and club video cards share one layout and one binding.
		if (getItemViewType(position) == TYPE_VIDEO || getItemViewType(position) == TYPE_VIDEOCLUB) {

			holder.club1.setText(item.getClub1());

			holder.club2.setText(item.getClub2());

			holder.author.setText(item.getAuthorUserName());

			Glide.with(context).load(User.getSmallUserCardDrawable(item.getAuthorLevel(), context)).apply(requestOptions7)
					.into(holder.authorCardVideo);

			holder.date.setText(AppUtils.getServerDateToLocaleDate(item.getDate()));

			// An empty or null hit count leaves the view's previous text. Counts above 1 are
			// formatted with %,d, which uses the default locale's grouping separator, so "1234"
			// becomes "1,234 vues" in an English locale; 0 or 1 is shown as the raw string with
			// "vue".
			if (item.getHitCount() != null && !item.getHitCount().equals("")) {

				if (Integer.parseInt(item.getHitCount()) > 1) {
					holder.hitCountVideo.setText(String.format("%,d", Integer.parseInt(item.getHitCount())) + " vues");
				} else {
					holder.hitCountVideo.setText(item.getHitCount() + " vue");

				}

			}

			holder.duration.setText(item.getVideoDuration());

			Glide.with(context).load(item.getThumbnailUri()).apply(requestOptions4)
					.thumbnail(0.5f)
					.into(holder.img);

			holder.v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					listener.startVideoActivity(holder, position, item);
				}
			});

		}
		if (getItemViewType(position) == TYPE_VIEWMOREVIDEO) {
			holder.viewmore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					// The row's chevron and progress bar are handed to the host so it can show
					// loading state on the button itself.
					listener.loadMore(position, holder.chevronMore, holder.progressMore);
				}
			});
		}
		if (getItemViewType(position) == TYPE_VIEWMOREMATCH) {

			holder.viewmore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					listener.loadMoreMatch(position, holder.chevronMore, holder.progressMore);
				}
			});
		}

		if (getItemViewType(position) == TYPE_CLUB) {
			// Follow Button
			User.setFollowClub(context, holder.followLayout, item.getNode_id());
			holder.followLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The follow area stays unclickable until one of the three response callbacks
					// re-enables it, so a second tap cannot send a request while one is pending.
					holder.followLayout.setClickable(false);

					Club.followClub(context, item.getNode_id(), new Club.followClubListener() {
						@Override
						public void goFollow() {
							// On follow, the button is replaced with the unfollow layout and the
							// shown count is read back from the TextView and incremented, so "1"
							// becomes "2" with "abonnés"; this depends on numberFollower already
							// holding a number.
							LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							View inflatedLayout = inflater.inflate(R.layout.unfollow_button, holder.followLayout, false);
							holder.followLayout.removeAllViews();
							holder.followLayout.addView(inflatedLayout);

							holder.numberFollower.setText(String.valueOf(Integer.parseInt(holder.numberFollower.getText().toString()) + 1));

							if (Integer.parseInt(holder.numberFollower.getText().toString()) < 2) {
								holder.followersText.setText("abonné");
							} else {
								holder.followersText.setText("abonnés");
							}
						}

						@Override
						public void goUnfollow() {
							LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							View inflatedLayout = inflater.inflate(R.layout.follow_button, holder.followLayout, false);
							holder.followLayout.removeAllViews();
							holder.followLayout.addView(inflatedLayout);

							// Decrements only while the result stays at or above zero, so "0"
							// stays "0", and "2" becomes "1" with the singular "abonné".
							if ((Integer.parseInt(holder.numberFollower.getText().toString()) - 1) >= 0) {
								holder.numberFollower.setText(String.valueOf(Integer.parseInt(holder.numberFollower.getText().toString()) - 1));
								if (Integer.parseInt(holder.numberFollower.getText().toString()) < 2) {
									holder.followersText.setText("abonné");
								} else {
									holder.followersText.setText("abonnés");
								}
							}

						}

						@Override
						public void followOnResponse() {
							// Each response path, including errors, restores clickability, so the
							// button is never left disabled after a reply.
							holder.followLayout.setClickable(true);
						}

						@Override
						public void unfollowOnResponse() {
							holder.followLayout.setClickable(true);
						}

						@Override
						public void onError() {
							holder.followLayout.setClickable(true);
						}
					});

				}
			});

			Glide.with(context).load(item.getLogo1Uri()).apply(requestOptions7).into(holder.clubLogo);

			holder.clubName.setText(item.getClub1());

			// The follower label is plural only above 1, so "0" and "1" both read "abonné"; an
			// empty count leaves the text as it was.
			if (item.getNbFollowers() != null && !item.getNbFollowers().equals("")) {

				holder.numberFollower.setText(item.getNbFollowers());

				if (Integer.parseInt(item.getNbFollowers()) > 1) {
					holder.followersText.setText("abonnés");
				} else {
					holder.followersText.setText("abonné");
				}

			}


			try {

				// Stored sports are a JSON array of objects with an "id" and a "labels.default"
				// name. The first id equal to the item's sport type wins, and if none matches, the
				// sport text is not changed.
				String sports = AppSharedPreference.retreiveSports(context);

				JSONArray jsonArray = new JSONArray(sports);

				if (jsonArray.length() > 0) {
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject;

						jsonObject = jsonArray.getJSONObject(i);

						if (jsonObject.getString("id").equals(item.getTypeSport())) {
							String sportName = jsonObject.getJSONObject("labels").getString("default");
							holder.sport.setText(sportName);
							break;
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Tapping the sport label, the club name or the logo all open the same club screen.
			holder.sport.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					listener.startClubActivity(holder, position, item);
				}
			});
			holder.clubName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					listener.startClubActivity(holder, position, item);
				}
			});
			holder.clubLogo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					listener.startClubActivity(holder, position, item);
				}
			});

		}

	}

	@Override
	public int getItemViewType(int position) {

		Video item = video.get(position);

		if (item.getType() == TYPE_VIDEO) {
			return TYPE_VIDEO;
		} else if (item.getType() == TYPE_TITLE_VIDEO) {
			return TYPE_TITLE_VIDEO;
		} else if (item.getType() == TYPE_MATCH) {
			return TYPE_MATCH;
		} else if (item.getType() == TYPE_TITLE_MATCH) {
			return TYPE_TITLE_MATCH;
		} else if (item.getType() == TYPE_VIEWMOREVIDEO) {
			return TYPE_VIEWMOREVIDEO;
		} else if (item.getType() == TYPE_CLUB) {
			return TYPE_CLUB;
		} else if (item.getType() == TYPE_TITLE_CLUB) {
			return TYPE_TITLE_CLUB;
		} else if (item.getType() == TYPE_VIEWMOREMATCH) {
			return TYPE_VIEWMOREMATCH;
		} else if (item.getType() == TYPE_MATCHCLUB) {
			return TYPE_MATCHCLUB;
		} else if (item.getType() == TYPE_VIDEOCLUB) {
			return TYPE_VIDEOCLUB;
		} else if (item.getType() == TYPE_TITLE_TENDANCES_CLUB) {
			return TYPE_TITLE_TENDANCES_CLUB;
		} else if (item.getType() == TYPE_TITLE_MATCH_CLUB) {
			return TYPE_TITLE_MATCH_CLUB;
		} else if (item.getType() == TYPE_TITLE_SEARCH) {
			return TYPE_TITLE_SEARCH;
		} else if (item.getType() == TYPE_LOAD) {
			return TYPE_LOAD;
		} else {
			return TYPE_VIDEO;
		}

	}

	@Override
	public void onViewRecycled(ViewHolder holder) {
		super.onViewRecycled(holder);

		// Clears Glide's whole in-memory cache on every recycle, not just this holder's images.
		Glide.get(context).clearMemory();

	}

	/**
	 * Returns the raw list element as an Object, so callers must cast it to Video.
	 */
	public Object getItem(int location) {
		return video.get(location);
	}

	// get the size of the video ArrayList
	@Override
	public int getItemCount() {
		return video.size();
	}


	public void add(Video item) {
		// Appending is an insert at the current size, so the new row is announced as a single
		// insertion at the end.
		insert(item, video.size());
	}

	public void insert(Video item, int position) {
		// The list is changed before the notify so the RecyclerView reads the new size; the
		// position must lie between 0 and the list size inclusive, or ArrayList throws.
		video.add(position, item);
		notifyItemInserted(position);
	}

	/**
	 * Intended for a page the caller has already appended to the list; besides notifying the
	 * range, it clears isLoading so the next bind of the last row can request another page.
	 */
	public void CustomnotifyItemRangeinserted(int start, int numberofItems) {
		notifyItemRangeInserted(start, numberofItems);

		isLoading = false;
	}

	public void setMoreDataAvailable(boolean moreDataAvailable) {
		isMoreDataAvailable = moreDataAvailable;
		// Turning more data off also clears isLoading, so no flag is left set; while it stays
		// false, onBindViewHolder never calls onLoadMore.
		if (!isMoreDataAvailable) isLoading = false;
	}

	public void notifyDataChanged() {
		// A full refresh that also re-arms load-more by clearing isLoading.
		notifyDataSetChanged();
		isLoading = false;
	}

	public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
		this.loadMoreListener = loadMoreListener;
	}

	/**
	 * One holder serves every layout. findViewById returns null for ids the inflated layout lacks,
	 * so each field is only usable for the view types whose layout contains it, and
	 * onBindViewHolder touches only those fields for the matching type.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder {

		public View v;
		public TextView subTitleVideo;
		public TextView subTitleMatch;
		public TextView subTitleClub;
		public TextView subTitleTendancesClub;
		public TextView club1;
		public TextView club2;
		public ImageView logo1;
		public ImageView logo2;
		public TextView competition;
		public TextView date;
		public ImageView img;
		public TextView countVideoMatchNumber;
		public TextView countVideoMatchText;
		public ImageView authorCardVideo;
		public ImageView authorCardMatch;
		public TextView authorMatch;
		public TextView moreAuthorMatch;
		public TextView author;
		public ImageView more;
		public RelativeLayout viewmore;
		public TextView duration;
		public ImageView clubLogo;
		public TextView clubName;
		public TextView sport;
		public TextView numberFollower;
		public RelativeLayout followLayout;
		public TextView followersText;
		public TextView hitCountVideo;
		public ImageView chevronMore;
		public ProgressBar progressMore;

		public ViewHolder(View v) {
			super(v);

			// The root view is kept as the click target for whole match and video cards.
			this.v = v;
			subTitleVideo = (TextView) v.findViewById(R.id.sub_title_video);
			subTitleMatch = (TextView) v.findViewById(R.id.sub_title_match);
			subTitleClub = (TextView) v.findViewById(R.id.sub_title_club);
			subTitleTendancesClub = (TextView) v.findViewById(R.id.sub_title_tendances_club);
			club1 = (TextView) v.findViewById(R.id.club1);
			club2 = (TextView) v.findViewById(R.id.club2);
			logo1 = (ImageView) v.findViewById(R.id.logo1);
			logo2 = (ImageView) v.findViewById(R.id.logo2);
			competition = (TextView) v.findViewById(R.id.competition);
			date = (TextView) v.findViewById(R.id.date);
			img = (ImageView) v.findViewById(R.id.thumbnail);
			countVideoMatchNumber = (TextView) v.findViewById(R.id.match_video_number);
			countVideoMatchText = (TextView) v.findViewById(R.id.match_video_number_text);
			authorCardVideo = (ImageView) v.findViewById(R.id.user_card_video_small);
			authorCardMatch = (ImageView) v.findViewById(R.id.authorCardMatch);
			authorMatch = (TextView) v.findViewById(R.id.authorMatch);
			moreAuthorMatch = (TextView) v.findViewById(R.id.moreAuthorsMatch);
			author = (TextView) v.findViewById(R.id.author);
			more = (ImageView) v.findViewById(R.id.MenuButton);
			viewmore = (RelativeLayout) v.findViewById(R.id.viewMore);
			duration = (TextView) v.findViewById(R.id.duration);
			clubLogo = (ImageView) v.findViewById(R.id.logoClub);
			clubName = (TextView) v.findViewById(R.id.clubName);
			sport = (TextView) v.findViewById(R.id.sport);
			numberFollower = (TextView) v.findViewById(R.id.numberFollower);
			followLayout = (RelativeLayout) v.findViewById(R.id.layout_follow);
			followersText = (TextView) v.findViewById(R.id.followersText);
			hitCountVideo = (TextView) v.findViewById(R.id.hitCountVideo);
			chevronMore = (ImageView) v.findViewById(R.id.chevron_more);
			progressMore = (ProgressBar) v.findViewById(R.id.progress_more);

		}
	}


	/**
	 * Called at most once each time isLoading goes from false to true, from onBindViewHolder when
	 * the last row is bound.
	 */
	public interface OnLoadMoreListener {

		void onLoadMore();

	}

	public interface InterfaceAdapter {

		void reportVideo(String idVideo);

		void shareMatch(Video model);

		void shareVideo(Video model);

		void startVideoActivity(ViewHolder holder, final int position, final Video module);

		/**
		 * btnAction receives the item's getAction() value from the match card tap.
		 */
		void startVideoMatchActivity(ViewHolder holder, final int position, final Video module, String btnAction);

		/**
		 * Called with the same arguments from each of the club card's three tap targets.
		 */
		void startClubActivity(ViewHolder holder, final int position, final Video module);

		/**
		 * loadMore comes from the video view-more row and loadMoreMatch from the match one; both
		 * receive the tapped row's position and its chevron and progress views.
		 */
		void loadMore(int position, ImageView chevronMore, ProgressBar progressMore);

		void loadMoreMatch(int position, ImageView chevronMore, ProgressBar progressMore);

	}

}
