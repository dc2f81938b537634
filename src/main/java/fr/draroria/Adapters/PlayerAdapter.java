/*
 * Feeds a RecyclerView with a mixed list of Video rows: plain video cards, match and extract
 * timelines, summaries, private recordings, uploads in progress, section titles, "view more" rows
 * and a loading row. Each Video's getType() code picks both the layout inflated in
 * onCreateViewHolder and the branch in onBindViewHolder that fills it. User actions are not
 * handled here; they are forwarded to the InterfaceAdapter callbacks. The adapter keeps one
 * highlighted row through selectItem and the selectedItems map. It also asks an OnLoadMoreListener
 * for the next page once the last row binds, guarded by the isLoading and isMoreDataAvailable
 * flags.
 */
package fr.draroria.Adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import fr.draroria.Activities.MainActivity;
import fr.draroria.AppSharedPreference;
import fr.draroria.Extensions.AppUtils;
import fr.draroria.Models.Sport;
import fr.draroria.Models.User;
import fr.draroria.Models.Video;
import fr.draroria.R;

import java.util.ArrayList;

public class PlayerAdapter extends RecyclerView.Adapter<PlayerAdapter.ViewHolder> {

    /**
     * View type constants. Each one equals the Video.getType() code that getItemViewType maps to
     * it, so changing a value here also changes which data code selects it.
     */
    private final int TYPE_VIDEO = 0;
    private final int TYPE_PRIVATE_TITLE = 4;
    private final int TYPE_MATCH_TITLE = 7;
    private final int TYPE_EXTRACT_MATCH_TITLE = 8;
    private final int TYPE_SUMMARY_MATCH_TITLE = 9;
    private final int TYPE_SUMMARY_MATCH_TITLE_MARGIN = 13;
    private final int TYPE_SUGGESTION_TITLE = 10;
    private final int TYPE_SUGGESTION_VIEW_MORE = 3;
    private final int TYPE_MATCH_VIEW_MORE = 2;
    private final int TYPE_END_MATCH = 18;
    private final int TYPE_VIDEO_EXTRACT_MATCH = 5;
    private final int TYPE_FIRST_VIDEO_EXTRACT_MATCH = 15;
    private final int TYPE_LAST_VIDEO_EXTRACT_MATCH = 16;
    private final int TYPE_FIRST_AND_LAST_VIDEO_EXTRACT_MATCH = 19;
    private final int TYPE_VIDEO_SUMMARY_MATCH = 6;
    private final int TYPE_VIDEO_EXTRACT_MATCH_USER_UPLOADING = 23;
    private final int TYPE_FIRST_VIDEO_EXTRACT_MATCH_USER_UPLOADING = 20;
    private final int TYPE_LAST_VIDEO_EXTRACT_MATCH_USER_UPLOADING = 21;
    private final int TYPE_FIRST_AND_LAST_VIDEO_EXTRACT_MATCH_USER_UPLOADING = 22;
    private final int TYPE_VIDEOPRIVATE = 11;
    private final int TYPE_VIDEOPRIVATE_UPLOADING = 12;
    private final int TYPE_VIDEO_BANNER = 14;
    private final int TYPE_VIDEO_BANNER_UPLOADING = 24;
    private final int TYPE_VIDEO_BANNER_PRIVATE = 17;
    private final int TYPE_VIDEO_BANNER_PRIVATE_UPLOADING = 25;
    /**
     * Shown for type code 1 and for any unknown code. onCreateViewHolder inflates row_load for it,
     * and onBindViewHolder binds nothing.
     */
    private final int TYPE_LOAD = 1;
    /**
     * Also used as the Glide and PopupMenu context. The extract-match menu casts it to
     * MainActivity, so it must be that activity whenever such a row's menu is opened.
     */
    private Context context;
    /**
     * Holds the caller's list itself, not a copy. Changes made through add or insert are visible
     * to the owner, and outside changes need a matching notify call.
     */
    private ArrayList<Video> video;
    private InterfaceAdapter listener;
    /**
     * Position of the currently highlighted row. Its default is 0 until the first selectItem call.
     * Click handlers pass it to the listener as the previous position before selectItem overwrites
     * it.
     */
    private int OldselectedPos;
    /**
     * Highlight flags keyed by adapter position. selectItem keeps at most one true entry. Rows
     * with no entry read as not selected.
     */
    private SparseBooleanArray selectedItems = new SparseBooleanArray();
    /**
     * Set when a page request starts. It is cleared by CustomnotifyItemRangeinserted,
     * notifyDataChanged or setMoreDataAvailable(false), so a second request cannot start before
     * the first page arrives.
     */
    private boolean isLoading = false;
    private OnLoadMoreListener loadMoreListener;
    /**
     * Once set to false, reaching the last row no longer triggers onLoadMore.
     */
    private boolean isMoreDataAvailable = true;

    /**
     * Stores references only. The load-more listener is attached separately through
     * setLoadMoreListener.
     */
    public PlayerAdapter(Context context, ArrayList<Video> _video, InterfaceAdapter listener) {
        this.context = context;
        this.video = _video;
        this.listener = listener;
    }

    /**
     * Picks the layout for a view type. All branches wrap the view in the same ViewHolder class,
     * whose fields stay null for ids the chosen layout lacks.
     */
    @Override
    public PlayerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == TYPE_VIDEO) {
            View v = LayoutInflater.from(context)
                    .inflate(R.layout.model_card_video, parent, false);
            return new PlayerAdapter.ViewHolder(v);
        } else if (viewType == TYPE_PRIVATE_TITLE) {
            View v = LayoutInflater.from(context)
                    .inflate(R.layout.card_player_private_title, parent, false);
            return new PlayerAdapter.ViewHolder(v);
        } else if (viewType == TYPE_MATCH_TITLE) {
            View v = LayoutInflater.from(context)
                    .inflate(R.layout.card_player_match_title, parent, false);
            return new PlayerAdapter.ViewHolder(v);
        } else if (viewType == TYPE_SUMMARY_MATCH_TITLE) {
            View v = LayoutInflater.from(context)
                    .inflate(R.layout.card_player_summary_title, parent, false);
            return new PlayerAdapter.ViewHolder(v);
        } else if (viewType == TYPE_SUMMARY_MATCH_TITLE_MARGIN) {
            View v = LayoutInflater.from(context)
                    .inflate(R.layout.card_player_summary_title_w_margin, parent, false);
            return new PlayerAdapter.ViewHolder(v);
        } else if (viewType == TYPE_EXTRACT_MATCH_TITLE) {
            View v = LayoutInflater.from(context)
                    .inflate(R.layout.card_player_extract_title, parent, false);
            return new PlayerAdapter.ViewHolder(v);
        } else if(viewType == TYPE_SUGGESTION_TITLE) {
            View v = LayoutInflater.from(context)
                    .inflate(R.layout.card_player_suggestion_title, parent, false);
            return new PlayerAdapter.ViewHolder(v);
        } else if(viewType == TYPE_SUGGESTION_VIEW_MORE) {
            View v = LayoutInflater.from(context)
                    .inflate(R.layout.card_player_suggestion_view_more, parent, false);
            return new PlayerAdapter.ViewHolder(v);
        } else if(viewType == TYPE_MATCH_VIEW_MORE) {
            View v = LayoutInflater.from(context)
                    .inflate(R.layout.card_player_match_view_more, parent, false);
            return new PlayerAdapter.ViewHolder(v);
        } else if(viewType == TYPE_END_MATCH) {
            View v = LayoutInflater.from(context)
                    .inflate(R.layout.card_player_end_match, parent, false);
            return new PlayerAdapter.ViewHolder(v);
        } else if(viewType == TYPE_VIDEO_EXTRACT_MATCH || viewType == TYPE_FIRST_VIDEO_EXTRACT_MATCH || viewType == TYPE_LAST_VIDEO_EXTRACT_MATCH || viewType == TYPE_FIRST_AND_LAST_VIDEO_EXTRACT_MATCH) {
            View v = LayoutInflater.from(context)
                    .inflate(R.layout.model_card_video_extract_match, parent, false);
            return new PlayerAdapter.ViewHolder(v);
        } else if(viewType == TYPE_VIDEO_SUMMARY_MATCH) {
            View v = LayoutInflater.from(context)
                    .inflate(R.layout.model_card_video_summary_match, parent, false);
            return new PlayerAdapter.ViewHolder(v);
        } else if(viewType == TYPE_FIRST_VIDEO_EXTRACT_MATCH_USER_UPLOADING || viewType == TYPE_LAST_VIDEO_EXTRACT_MATCH_USER_UPLOADING || viewType == TYPE_FIRST_AND_LAST_VIDEO_EXTRACT_MATCH_USER_UPLOADING || viewType == TYPE_VIDEO_EXTRACT_MATCH_USER_UPLOADING) {
            View v = LayoutInflater.from(context)
                    .inflate(R.layout.model_card_video_extract_match_uploading, parent, false);
            return new PlayerAdapter.ViewHolder(v);
        } else if(viewType == TYPE_VIDEOPRIVATE) {
            View v = LayoutInflater.from(context)
                    .inflate(R.layout.model_card_videoprivate, parent, false);
            return new PlayerAdapter.ViewHolder(v);
        } else if(viewType == TYPE_VIDEOPRIVATE_UPLOADING) {
            View v = LayoutInflater.from(context)
                    .inflate(R.layout.model_card_videoprivate_uploading, parent, false);
            return new PlayerAdapter.ViewHolder(v);
        } else if(viewType == TYPE_VIDEO_BANNER || viewType == TYPE_VIDEO_BANNER_UPLOADING) {
            View v = LayoutInflater.from(context)
                    .inflate(R.layout.model_card_player_interaction, parent, false);
            return new PlayerAdapter.ViewHolder(v);
        } else if(viewType == TYPE_VIDEO_BANNER_PRIVATE || viewType == TYPE_VIDEO_BANNER_PRIVATE_UPLOADING) {
            View v = LayoutInflater.from(context)
                    .inflate(R.layout.model_card_player_interaction_private, parent, false);
            return new PlayerAdapter.ViewHolder(v);
        } else {
            View v = LayoutInflater.from(context)
                    .inflate(R.layout.row_load, parent, false);
            return new PlayerAdapter.ViewHolder(v);
        }
    }

    /**
     * Runs the load-more check, then fills the holder in the branch matching the row's view type.
     * Each branch touches only views its layout contains. Types without a branch, such as the
     * title, end-of-match and loading rows, are left as inflated.
     */
    @Override
    public void onBindViewHolder(final PlayerAdapter.ViewHolder holder, final int position) {
        // Reaching the last item asks the listener for the next page
        if (position >= getItemCount() - 1 && isMoreDataAvailable && !isLoading && loadMoreListener != null) {
            // The flag is raised before the callback runs, so a rebind of the last row during the
            // callback does not request the same page twice.
            isLoading = true;
            loadMoreListener.onLoadMore();
        }

        // getItem returns Object. Every row, including title and loading rows, is expected to be a
        // Video in the list.
        final Video video = (Video) getItem(position);

        // Thumbnail options for plain video cards: cache all versions on disk, bypass the memory
        // cache and crop to fill the view.
        RequestOptions options = new RequestOptions();
        options.diskCacheStrategy(DiskCacheStrategy.ALL);
        options.skipMemoryCache(true);
        options.centerCrop();

        // Used for logos, user cards and sport icons: no disk cache and no memory cache, so each
        // load goes to the source again.
        RequestOptions options4 = new RequestOptions();
        options4.diskCacheStrategy(DiskCacheStrategy.NONE);
        options4.skipMemoryCache(true);

        RequestOptions options7 = new RequestOptions();
        options7.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
        options7.skipMemoryCache(true);

        // Same caching as options but without the crop. Used for timeline thumbnails and the user
        // card on plain cards.
        RequestOptions options10 = new RequestOptions();
        options10.diskCacheStrategy(DiskCacheStrategy.ALL);
        options10.skipMemoryCache(true);

        // Plain video card: clubs, author, date, duration and views. A tap on the whole card plays
        // this video.
        if(getItemViewType(position) == TYPE_VIDEO) {
            holder.club1.setText(video.getClub1());
            holder.club2.setText(video.getClub2());
            holder.author.setText(video.getAuthorUserName());
            Glide.with(context).load(User.getSmallUserCardDrawable(video.getAuthorLevel(), context)).apply(options10).into(holder.authorCard);
            holder.videoDate.setText(AppUtils.getServerDateToLocaleDate(video.getDate()));
            holder.duration.setText(video.getVideoDuration());
            // The count is parsed as an int, so it must be a plain decimal string. Counts above 1
            // get grouping separators from the default locale and the plural suffix; 1234 becomes
            // "1,234 vues" in an English locale. 0 and 1 are shown raw with the singular suffix. A
            // null or empty count leaves the text as it was.
            if(video.getHitCount() != null && !video.getHitCount().equals("")) {
                if (Integer.parseInt(video.getHitCount()) > 1) {
                    String myVueFormatted = String.format("%,d", Integer.parseInt(video.getHitCount())) + " vues";
                    holder.hitCountVideo.setText(myVueFormatted);
                } else {
                    String uneVue = video.getHitCount() + " vue";
                    holder.hitCountVideo.setText(uneVue);
                }
            }

            // thumbnail(0.5f) starts a parallel request at half size, which is shown until the
            // full image arrives.
            Glide.with(context).load(video.getThumbnailUri()).apply(options).thumbnail(0.5f).into(holder.thumbnail);

            // A per-position name, for example "thumbnailTransition3" at position 3, gives each
            // thumbnail a distinct shared-element transition name.
            String transitionName = "thumbnailTransition" + position;
            holder.thumbnail.setTransitionName(transitionName);

            holder.v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.playVideo(video);
                }
            });
        } else if(getItemViewType(position) == TYPE_VIDEO_BANNER || getItemViewType(position) == TYPE_VIDEO_BANNER_UPLOADING) {
            // Banner row for a match video: both club logos and names, author with level,
            // competition, date and place. Taps on clubs and the author open their screens.
            Glide.with(context).load(video.getLogo1Uri()).apply(options4).into(holder.logo1);
            Glide.with(context).load(video.getLogo2Uri()).apply(options4).into(holder.logo2);
            holder.club1.setText(video.getClub1());
            holder.club2.setText(video.getClub2());
            holder.author.setText(video.getAuthorUserName());
            // The level name from User is upper-cased and wrapped in brackets, giving text shaped
            // like "(NAME)".
            holder.authorLevel.setText("(" + User.getApmLevelName(video.getAuthorLevel()).toUpperCase() + ")");
            Glide.with(context).load(User.getSmallUserCardDrawable(video.getAuthorLevel(), context)).apply(options4).into(holder.authorCard);
            holder.competition.setText(video.getCompetiton());

            holder.videoDate.setText(AppUtils.getServerDateToLocaleDate(video.getDate()));
            holder.lieu.setText(video.getLieu());
            // For uploads the view count is replaced with an italic 13sp "sending" message. The
            // hit count is read only for finished videos.
            if(getItemViewType(position) == TYPE_VIDEO_BANNER_UPLOADING) {
                Typeface ibmFont = ResourcesCompat.getFont(context, R.font.robotoitalic);
                holder.hitCountVideo.setTypeface(ibmFont);
                holder.hitCountVideo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                holder.hitCountVideo.setText("En cours d'envoi...");
            } else if(video.getHitCount() != null && !video.getHitCount().equals("")) {
                if (Integer.parseInt(video.getHitCount()) > 1) {
                    String myVueFormatted = String.format("%,d", Integer.parseInt(video.getHitCount())) + " vues";
                    holder.hitCountVideo.setText(myVueFormatted);
                } else {
                    String uneVue = video.getHitCount() + " vue";
                    holder.hitCountVideo.setText(uneVue);
                }
            }

            // Club name and logo share a team number: 1 for the first club and 2 for the second.
            // The listener uses it to know which side was tapped, together with this holder and
            // the bind-time position.
            holder.club1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.startClubActivity(holder, position, video, 1);
                }
            });

            holder.logo1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.startClubActivity(holder, position, video, 1);
                }
            });

            holder.club2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.startClubActivity(holder, position, video, 2);
                }
            });

            holder.logo2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.startClubActivity(holder, position, video, 2);
                }
            });

            // The author name and the user card both open the author's profile with name, id and
            // level.
            holder.author.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.startUserActivity(video.getAuthorUserName(), video.getAuthorId(), video.getAuthorLevel());
                }
            });

            holder.authorCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.startUserActivity(video.getAuthorUserName(), video.getAuthorId(), video.getAuthorLevel());
                }
            });
        } else if(getItemViewType(position) == TYPE_VIDEO_BANNER_PRIVATE || getItemViewType(position) == TYPE_VIDEO_BANNER_PRIVATE_UPLOADING) {
            // Private banner: the author block and view count only. There are no club, competition
            // or place views to fill.
            holder.author.setText(video.getAuthorUserName());
            holder.authorLevel.setText("(" + User.getApmLevelName(video.getAuthorLevel()).toUpperCase() + ")");
            Glide.with(context).load(User.getSmallUserCardDrawable(video.getAuthorLevel(), context)).apply(options4).into(holder.authorCard);
            if(getItemViewType(position) == TYPE_VIDEO_BANNER_PRIVATE_UPLOADING) {
                Typeface ibmFont = ResourcesCompat.getFont(context, R.font.robotoitalic);
                holder.hitCountVideo.setTypeface(ibmFont);
                holder.hitCountVideo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                holder.hitCountVideo.setText("En cours d'envoi...");
            } else if(video.getHitCount() != null && !video.getHitCount().equals("")) {
                if (Integer.parseInt(video.getHitCount()) > 1) {
                    String myVueFormatted = String.format("%,d", Integer.parseInt(video.getHitCount())) + " vues";
                    holder.hitCountVideo.setText(myVueFormatted);
                } else {
                    String uneVue = video.getHitCount() + " vue";
                    holder.hitCountVideo.setText(uneVue);
                }
            }

            holder.author.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.startUserActivity(video.getAuthorUserName(), video.getAuthorId(), video.getAuthorLevel());
                }
            });

            holder.authorCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.startUserActivity(video.getAuthorUserName(), video.getAuthorId(), video.getAuthorLevel());
                }
            });
        } else if(getItemViewType(position) == TYPE_SUGGESTION_VIEW_MORE) {
            // Hands the chevron and progress bar to the listener so it can switch them while it
            // fetches more suggestions.
            holder.v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.viewMoreSuggestionsVideos(position, holder.chevronMore, holder.progressMore);
                }
            });
        } else if(getItemViewType(position) == TYPE_MATCH_VIEW_MORE) {
            // Label shows the Video's video count in brackets, for example "Plus d'actions (12)"
            // for 12. A tap asks the listener to expand the match at this position.
            holder.textMore.setText("Plus d'actions (" + video.getVideoCount() + ")");
            holder.v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.viewMoreMatchVideos(position);
                }
            });
        } else if (getItemViewType(position) == TYPE_MATCH_TITLE) {
            // Match title row: club names and logos with the same team 1 / team 2 click routing as
            // the banner.
            holder.club1.setText(video.getClub1());
            holder.club2.setText(video.getClub2());
            Glide.with(context).load(video.getLogo1Uri()).apply(options4).into(holder.logo1);
            Glide.with(context).load(video.getLogo2Uri()).apply(options4).into(holder.logo2);

            holder.club1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.startClubActivity(holder, position, video, 1);
                }
            });

            holder.logo1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.startClubActivity(holder, position, video, 1);
                }
            });

            holder.club2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.startClubActivity(holder, position, video, 2);
                }
            });

            holder.logo2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.startClubActivity(holder, position, video, 2);
                }
            });
        } else if (getItemViewType(position) == TYPE_VIDEO_EXTRACT_MATCH || getItemViewType(position) == TYPE_FIRST_VIDEO_EXTRACT_MATCH || getItemViewType(position) == TYPE_LAST_VIDEO_EXTRACT_MATCH || getItemViewType(position) == TYPE_FIRST_AND_LAST_VIDEO_EXTRACT_MATCH){

            // Timeline ends. The first row hides the top connector, the last row hides the bottom
            // one, a lone row hides both, and all three hide the timeLine view. A middle row keeps
            // everything visible.
            if(getItemViewType(position) == TYPE_FIRST_VIDEO_EXTRACT_MATCH) {
                holder.hideTopTimeLine.setVisibility(View.GONE);
                holder.timeLine.setVisibility(View.GONE);
            } else if(getItemViewType(position) == TYPE_LAST_VIDEO_EXTRACT_MATCH) {
                holder.hideBottomTimeLine.setVisibility(View.GONE);
                holder.timeLine.setVisibility(View.GONE);
            } else if(getItemViewType(position) == TYPE_FIRST_AND_LAST_VIDEO_EXTRACT_MATCH) {
                holder.hideBottomTimeLine.setVisibility(View.GONE);
                holder.hideTopTimeLine.setVisibility(View.GONE);
                holder.timeLine.setVisibility(View.GONE);
            }

            // Applies the stored highlight to every view that has a selected state, so a recycled
            // holder matches this position's selection.
            holder.background.setSelected(selectedItems.get(position, false));
            holder.frameThumbnail.setSelected(selectedItems.get(position, false));
            holder.hitCountVideo.setSelected(selectedItems.get(position, false));
            holder.actionIcon.setSelected(selectedItems.get(position, false));
            holder.actionPointIcon.setSelected(selectedItems.get(position, false));
            holder.menuVideo.setSelected(selectedItems.get(position, false));
            holder.hideCenterTimeLine.setSelected(selectedItems.get(position, false));

            // Timeline thumbnail: full disk caching, no crop, with a half-size preview first.
            Glide.with(context).load(video.getThumbnailUri()).apply(options10).thumbnail(0.5f).into(holder.thumbnail);
            holder.author.setText(video.getAuthorUserName());
            Glide.with(context).load(User.getSmallUserCardDrawable(video.getAuthorLevel(), context)).apply(options4).into(holder.authorCard);
            holder.duration.setText(video.getVideoDuration());
            // A null count hides the view count entirely. An empty string leaves it as it was. A
            // number is formatted with the same singular and plural rule as the plain card.
            if(video.getHitCount() != null) {
                if(!video.getHitCount().equals("")) {
                    if (Integer.parseInt(video.getHitCount()) > 1) {
                        String myVueFormatted = String.format("%,d", Integer.parseInt(video.getHitCount())) + " vues";
                        holder.hitCountVideo.setText(myVueFormatted);
                    } else {
                        String uneVue = video.getHitCount() + " vue";
                        holder.hitCountVideo.setText(uneVue);
                    }
                }
            } else {
                holder.hitCountVideo.setVisibility(View.GONE);
            }

            // Rows whose action is "point" show the sport's point name upper-cased with " !", swap
            // the generic icon for the sport icon, and show the centre timeline view. Other
            // actions clear the text and restore the generic icon. getAction() must not be null
            // here.
            if(video.getAction().equals("point")) {
                holder.actionText.setText(Sport.getPointNameWithSportId(video.getTypeSport(), context).toUpperCase() + " !");
                holder.hideCenterTimeLine.setVisibility(View.VISIBLE);
                holder.actionIcon.setVisibility(View.GONE);
                holder.actionPointIcon.setVisibility(View.VISIBLE);
                Glide.with(context).load(Sport.getSportIconUriWithSportId(video.getTypeSport(), context)).apply(options4).into(holder.actionPointIcon);
            } else {
                holder.actionText.setText("");
                holder.actionPointIcon.setVisibility(View.GONE);
                holder.actionIcon.setVisibility(View.VISIBLE);
                holder.hideCenterTimeLine.setVisibility(View.GONE);
            }

            // The local hour has each colon turned into "h", so a value of 14:05 would read 14h05.
            holder.actionTime.setText(AppUtils.getServerDateToLocaleHour(video.getDate()).replace(":","h"));

            // The listener runs first and receives the previous highlighted position. The views
            // are then highlighted at once, and selectItem rebinds the old and new rows. Tapping
            // the row that is already selected still plays it but changes no highlight.
            holder.v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.playVideoMatch(position, OldselectedPos, video);
                    if(!selectedItems.get(position, false)) {
                        holder.background.setSelected(true);
                        holder.frameThumbnail.setSelected(true);
                        holder.hitCountVideo.setSelected(true);
                        holder.actionIcon.setSelected(true);
                        holder.actionPointIcon.setSelected(true);
                        holder.menuVideo.setSelected(true);
                        holder.hideCenterTimeLine.setSelected(true);
                        selectItem(position);
                    }
                }
            });

            // The overflow menu for an extract row. Its menu resource depends on ownership, and
            // each chosen item is routed to a listener call or a download.
            holder.menuVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu popup = new PopupMenu(context, holder.menuVideo, Gravity.END, R.attr.actionOverflowMenuStyle, 0);
                    // The owned menu appears only when the author's user name equals the stored
                    // one and MainActivity's player mode is not 0. Otherwise the general menu is
                    // shown.
                    if (video.getAuthorUserName().equals(AppSharedPreference.getUserName(context)) && ((MainActivity) context).getCurrentPlayerMode() != 0) {
                        popup.inflate(R.menu.options_menu_video_small_owned);
                    } else {
                        popup.inflate(R.menu.options_menu_video_small);
                    }
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            // Ids missing from the inflated menu never arrive here. Any unmatched
                            // id falls through and does nothing.
                            switch (item.getItemId()) {
                                case R.id.share_menu:
                                    listener.shareVideo(video, 1);
                                    break;
                                case R.id.download_menu:
                                    Video.downloadVideo(video.getMatch_id(), video.getNode_id(), video.getAuthorId(), video.getDate(), context, false);
                                    break;
                                case R.id.report_menu:
                                    listener.reportVideo(video.getNode_id());
                                    break;
                                case R.id.delete_menu:
                                    listener.deleteVideo(video);
                                    break;
                            }
                            // Returning false reports the click as not consumed. The action has
                            // already been dispatched above.
                            return false;
                        }
                    });
                    popup.show();
                }
            });
        } else if (getItemViewType(position) == TYPE_VIDEO_SUMMARY_MATCH){

            // Summary row: same selection and view-count handling as an extract, but no timeline,
            // action icon or action time.
            holder.background.setSelected(selectedItems.get(position, false));
            holder.frameThumbnail.setSelected(selectedItems.get(position, false));
            holder.hitCountVideo.setSelected(selectedItems.get(position, false));
            holder.menuVideo.setSelected(selectedItems.get(position, false));

            Glide.with(context).load(video.getThumbnailUri()).apply(options10).thumbnail(0.5f).into(holder.thumbnail);
            holder.author.setText(video.getAuthorUserName());
            Glide.with(context).load(User.getSmallUserCardDrawable(video.getAuthorLevel(), context)).apply(options4).into(holder.authorCard);
            holder.duration.setText(video.getVideoDuration());

            if(video.getHitCount() != null) {
                if(!video.getHitCount().equals("")) {
                    if (Integer.parseInt(video.getHitCount()) > 1) {
                        String myVueFormatted = String.format("%,d", Integer.parseInt(video.getHitCount())) + " vues";
                        holder.hitCountVideo.setText(myVueFormatted);
                    } else {
                        String uneVue = video.getHitCount() + " vue";
                        holder.hitCountVideo.setText(uneVue);
                    }
                }
            } else {
                holder.hitCountVideo.setVisibility(View.GONE);
            }

            holder.v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.playVideoMatch(position, OldselectedPos, video);
                    if(!selectedItems.get(position, false)) {
                        holder.background.setSelected(true);
                        holder.frameThumbnail.setSelected(true);
                        holder.hitCountVideo.setSelected(true);
                        holder.menuVideo.setSelected(true);
                        selectItem(position);
                    }
                }
            });

            // The summary menu resource is handled for sharing only.
            holder.menuVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu popup = new PopupMenu(context, holder.menuVideo, Gravity.END, R.attr.actionOverflowMenuStyle, 0);
                    popup.inflate(R.menu.options_menu_video_user_summary);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.share_menu:
                                    listener.shareVideo(video, 1);
                                    break;
                            }
                            return false;
                        }
                    });
                    popup.show();
                }
            });
        } else if(getItemViewType(position) == TYPE_VIDEOPRIVATE) {

            // Private recording: thumbnail, local day and hour, and duration, with the same
            // single-row highlight. Taps go to playVideoPrivate instead of playVideoMatch.
            holder.background.setSelected(selectedItems.get(position, false));
            holder.frameThumbnail.setSelected(selectedItems.get(position, false));
            holder.menuVideo.setSelected(selectedItems.get(position, false));

            Glide.with(context).load(video.getThumbnailUri()).apply(options10).thumbnail(0.5f).into(holder.thumbnail);
            // Date and hour come from the server-date formatters. The hour gets the same
            // colon-to-h rewrite as the timeline.
            holder.day.setText(AppUtils.getServerDateToLocaleDate(video.getDate()));
            holder.hour.setText(AppUtils.getServerDateToLocaleHour(video.getDate()).replace(":", "h"));
            holder.duration.setText(video.getVideoDuration());

            holder.v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.playVideoPrivate(position, OldselectedPos, video);
                    if(!selectedItems.get(position, false)) {
                        holder.background.setSelected(true);
                        holder.frameThumbnail.setSelected(true);
                        holder.menuVideo.setSelected(true);
                        selectItem(position);
                    }
                }
            });

            holder.menuVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu popup = new PopupMenu(context, holder.menuVideo, Gravity.END, R.attr.actionOverflowMenuStyle, 0);
                    // Unlike the extract menu, ownership here depends only on the user name
                    // matching the stored one.
                    if(video.getAuthorUserName().equals(AppSharedPreference.getUserName(context))) {
                        popup.inflate(R.menu.options_menu_video_small_owned);
                    } else {
                        popup.inflate(R.menu.options_menu_video_small);
                    }
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            switch (item.getItemId()) {
                                case R.id.share_menu:
                                    listener.shareVideo(video, 1);
                                    break;
                                case R.id.download_menu:
                                    Video.downloadVideo(video.getMatch_id(), video.getNode_id(), video.getAuthorId(), video.getDate(), context, false);
                                    break;
                                case R.id.report_menu:
                                    listener.reportVideo(video.getNode_id());
                                    break;
                                case R.id.delete_menu:
                                    listener.deleteVideo(video);
                                    break;
                            }
                            return false;
                        }
                    });
                    popup.show();
                }
            });

        } else if(getItemViewType(position) == TYPE_VIDEOPRIVATE_UPLOADING) {

            // Private recording still uploading. Same layout fields as the finished private row,
            // but it uses its own layout and menu.
            holder.background.setSelected(selectedItems.get(position, false));
            holder.frameThumbnail.setSelected(selectedItems.get(position, false));
            holder.menuVideo.setSelected(selectedItems.get(position, false));

            Glide.with(context).load(video.getThumbnailUri()).apply(options10).thumbnail(0.5f).into(holder.thumbnail);
            // Uploading items format their date with the millisecond-based helpers, while uploaded
            // items use the server-date helpers.
            holder.day.setText(AppUtils.getTimeMillisToLocaleDate(video.getDate()));
            holder.hour.setText(AppUtils.getTimeMillisToLocaleHour(video.getDate()).replace(":", "h"));
            holder.duration.setText(video.getVideoDuration());

            holder.v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.playVideoPrivate(position, OldselectedPos, video);
                    if(!selectedItems.get(position, false)) {
                        holder.background.setSelected(true);
                        holder.frameThumbnail.setSelected(true);
                        holder.menuVideo.setSelected(true);
                        selectItem(position);
                    }
                }
            });

            holder.menuVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu popup = new PopupMenu(context, holder.menuVideo, Gravity.END, R.attr.actionOverflowMenuStyle, 0);
                    // The in-progress menu handles only deletion, so an upload can be cancelled
                    // but not shared, downloaded or reported.
                    popup.inflate(R.menu.options_menu_video_user_inprogress);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            switch (item.getItemId()) {
                                case R.id.delete_menu:
                                    listener.deleteVideo(video);
                                    break;
                            }
                            return false;
                        }
                    });
                    popup.show();
                }
            });
        } else if(getItemViewType(position) == TYPE_VIDEO_EXTRACT_MATCH_USER_UPLOADING || getItemViewType(position) == TYPE_FIRST_VIDEO_EXTRACT_MATCH_USER_UPLOADING || getItemViewType(position) == TYPE_LAST_VIDEO_EXTRACT_MATCH_USER_UPLOADING || getItemViewType(position) == TYPE_FIRST_AND_LAST_VIDEO_EXTRACT_MATCH_USER_UPLOADING) {
            // Uploading extract row. It mirrors the finished extract branch with the same timeline
            // trimming, minus the view count.
            if (getItemViewType(position) == TYPE_FIRST_VIDEO_EXTRACT_MATCH_USER_UPLOADING) {
                holder.hideTopTimeLine.setVisibility(View.GONE);
                holder.timeLine.setVisibility(View.GONE);
            } else if(getItemViewType(position) == TYPE_LAST_VIDEO_EXTRACT_MATCH_USER_UPLOADING) {
                holder.hideBottomTimeLine.setVisibility(View.GONE);
                holder.timeLine.setVisibility(View.GONE);
            } else if(getItemViewType(position) == TYPE_FIRST_AND_LAST_VIDEO_EXTRACT_MATCH_USER_UPLOADING) {
                holder.hideBottomTimeLine.setVisibility(View.GONE);
                holder.hideTopTimeLine.setVisibility(View.GONE);
                holder.timeLine.setVisibility(View.GONE);
            }

            // hitCountVideo is not given a selected state here because this branch never fills a
            // view count.
            holder.background.setSelected(selectedItems.get(position, false));
            holder.frameThumbnail.setSelected(selectedItems.get(position, false));
            holder.actionIcon.setSelected(selectedItems.get(position, false));
            holder.actionPointIcon.setSelected(selectedItems.get(position, false));
            holder.menuVideo.setSelected(selectedItems.get(position, false));
            holder.hideCenterTimeLine.setSelected(selectedItems.get(position, false));

            Glide.with(context).load(video.getThumbnailUri()).apply(options10).thumbnail(0.5f).into(holder.thumbnail);
            holder.author.setText(video.getAuthorUserName());
            Glide.with(context).load(User.getSmallUserCardDrawable(video.getAuthorLevel(), context)).apply(options4).into(holder.authorCard);
            holder.duration.setText(video.getVideoDuration());

            if(video.getAction().equals("point")) {
                holder.actionText.setText(Sport.getPointNameWithSportId(video.getTypeSport(), context).toUpperCase() + " !");
                holder.hideCenterTimeLine.setVisibility(View.VISIBLE);
                holder.actionIcon.setVisibility(View.GONE);
                holder.actionPointIcon.setVisibility(View.VISIBLE);
                Glide.with(context).load(Sport.getSportIconUriWithSportId(video.getTypeSport(), context)).apply(options4).into(holder.actionPointIcon);
            } else {
                holder.actionText.setText("");
                holder.actionPointIcon.setVisibility(View.GONE);
                holder.actionIcon.setVisibility(View.VISIBLE);
                holder.hideCenterTimeLine.setVisibility(View.GONE);
            }

            // The action time uses the millisecond-based hour formatter to match the uploading
            // date format.
            holder.actionTime.setText(AppUtils.getTimeMillisToLocaleHour(video.getDate()).replace(":","h"));

            holder.v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.playVideoMatch(position, OldselectedPos, video);
                    if(!selectedItems.get(position, false)) {
                        holder.background.setSelected(true);
                        holder.frameThumbnail.setSelected(true);
                        holder.actionIcon.setSelected(true);
                        holder.actionPointIcon.setSelected(true);
                        holder.menuVideo.setSelected(true);
                        holder.hideCenterTimeLine.setSelected(true);
                        selectItem(position);
                    }
                }
            });

            holder.menuVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu popup = new PopupMenu(context, holder.menuVideo, Gravity.END, R.attr.actionOverflowMenuStyle, 0);
                    popup.inflate(R.menu.options_menu_video_user_inprogress);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            switch (item.getItemId()) {
                                case R.id.delete_menu:
                                    listener.deleteVideo(video);
                                    break;
                            }
                            return false;
                        }
                    });
                    popup.show();
                }
            });
        }
    }

    /**
     * Reads the row's getType() code, and each listed code returns the constant with the same
     * value. Codes outside 0 to 25 fall back to the loading row.
     */
    @Override
    public int getItemViewType(int position) {

        switch (video.get(position).getType()) {
            case 0:
                return TYPE_VIDEO;
            case 2:
                return TYPE_MATCH_VIEW_MORE;
            case 3:
                return TYPE_SUGGESTION_VIEW_MORE;
            case 4:
                return TYPE_PRIVATE_TITLE;
            case 5:
                return TYPE_VIDEO_EXTRACT_MATCH;
            case 6:
                return TYPE_VIDEO_SUMMARY_MATCH;
            case 7:
                return TYPE_MATCH_TITLE;
            case 8:
                return TYPE_EXTRACT_MATCH_TITLE;
            case 9:
                return TYPE_SUMMARY_MATCH_TITLE;
            case 10:
                return TYPE_SUGGESTION_TITLE;
            case 11:
                return TYPE_VIDEOPRIVATE;
            case 12:
                return TYPE_VIDEOPRIVATE_UPLOADING;
            case 13:
                return TYPE_SUMMARY_MATCH_TITLE_MARGIN;
            case 14:
                return TYPE_VIDEO_BANNER;
            case 15:
                return TYPE_FIRST_VIDEO_EXTRACT_MATCH;
            case 16:
                return TYPE_LAST_VIDEO_EXTRACT_MATCH;
            case 17:
                return TYPE_VIDEO_BANNER_PRIVATE;
            case 18:
                return TYPE_END_MATCH;
            case 19:
                return TYPE_FIRST_AND_LAST_VIDEO_EXTRACT_MATCH;
            case 20:
                return TYPE_FIRST_VIDEO_EXTRACT_MATCH_USER_UPLOADING;
            case 21:
                return TYPE_LAST_VIDEO_EXTRACT_MATCH_USER_UPLOADING;
            case 22:
                return TYPE_FIRST_AND_LAST_VIDEO_EXTRACT_MATCH_USER_UPLOADING;
            case 23:
                return TYPE_VIDEO_EXTRACT_MATCH_USER_UPLOADING;
            case 24:
                return TYPE_VIDEO_BANNER_UPLOADING;
            case 25:
                return TYPE_VIDEO_BANNER_PRIVATE_UPLOADING;
            // Code 1 and the default both yield TYPE_LOAD, so unknown codes render as a loading
            // row.
            case 1:
                return TYPE_LOAD;
            default:
                return TYPE_LOAD;
        }
    }

    /**
     * Clears Glide's whole in-memory cache each time a row is recycled, not only this row's
     * images. Glide requires this call on the main thread.
     */
    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
        Glide.get(context).clearMemory();
    }

    /**
     * Reads the list directly with no bounds check. An out-of-range index throws
     * IndexOutOfBoundsException.
     */
    public Object getItem(int location) {
        return video.get(location);
    }

    /**
     * Returns 0 for a null list so RecyclerView shows nothing instead of failing.
     */
    @Override
    public int getItemCount() {
        if (video != null) {
            return video.size();
        } else {
            return 0;
        }
    }

    /**
     * Moves the single highlight. The old entry is cleared and rebound before the new one is set,
     * which keeps at most one true entry. If old and new are equal, the entry is removed and then
     * restored.
     */
    public void selectItem(int position) {
        // Removing a missing key does nothing, so the first call with the default 0 is harmless.
        selectedItems.delete(OldselectedPos);
        notifyItemChanged(OldselectedPos);
        // Recorded before the notify call so that the rebind reads this row as selected.
        selectedItems.put(position, true);
        OldselectedPos = position;
        notifyItemChanged(position);
    }

    /**
     * Drops the highlight flag without notifying or resetting OldselectedPos. Views keep their
     * selected look until the row is next bound.
     */
    public void unSelectItem() {
        selectedItems.delete(OldselectedPos);
    }

    /**
     * Appends at the end by inserting at the current size. For example, a list of 10 gets the new
     * item at index 10.
     */
    public void add(Video obj) {
        int size = video.size();
        insert(obj, size);
    }

    /**
     * The index must be between 0 and the size inclusive. The insert notification keeps
     * RecyclerView's positions in step with the list.
     */
    public void insert(Video obj, int index) {
        video.add(index, obj);
        notifyItemInserted(index);
    }

    /**
     * Call after appending a fetched page. It notifies the range and releases the isLoading guard
     * so the next page can be requested.
     */
    public void CustomnotifyItemRangeinserted(int startIndex, int itemCount) {
        notifyItemRangeInserted(startIndex, itemCount);
        isLoading = false;
    }

    /**
     * Turning more data off also clears isLoading, since no further page will arrive to release
     * it. Turning it on leaves isLoading unchanged.
     */
    public void setMoreDataAvailable(boolean moreDataAvailable) {
        isMoreDataAvailable = moreDataAvailable;
        if(!moreDataAvailable) {
            isLoading = false;
        }
    }

    /**
     * Full refresh. It also releases the isLoading guard, for use when the list is replaced
     * instead of extended.
     */
    public void notifyDataChanged(){
        notifyDataSetChanged();
        isLoading = false;
    }

    /**
     * Called from onBindViewHolder when the last row binds, at most once until isLoading is
     * cleared.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * Without a listener the end-of-list check never fires, even when more data is available.
     */
    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    /**
     * One holder type for every layout. All view references are looked up once at creation, and
     * fields whose ids are absent from the inflated layout stay null.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView club1, club2, author, videoDate, hitCountVideo, day, hour, actionText, actionTime, duration, textMore, authorLevel, competition, lieu;
        public View v, timeLine, hideTopTimeLine, hideBottomTimeLine, hideCenterTimeLine;
        public ImageView thumbnail, authorCard, actionIcon, actionPointIcon, menuVideo, logo1, logo2, chevronMore;
        public ProgressBar progressMore;
        public RelativeLayout background, frameThumbnail;

        private ViewHolder(View _v) {
            super(_v);
            v = _v;
            // findViewById returns null for ids missing from this layout. Bind branches must only
            // use the fields present in their row type's layout.
            thumbnail = (ImageView) v.findViewById(R.id.thumbnail);
            club1 = (TextView) v.findViewById(R.id.club1);
            club2 = (TextView) v.findViewById(R.id.club2);
            authorCard = (ImageView) v.findViewById(R.id.user_card_video_small);
            author = (TextView) v.findViewById(R.id.author);
            videoDate = (TextView) v.findViewById(R.id.date);
            hitCountVideo = (TextView) v.findViewById(R.id.hitCountVideo);
            menuVideo = (ImageView) v.findViewById(R.id.MenuButton);
            duration = (TextView) v.findViewById(R.id.duration);
            frameThumbnail = (RelativeLayout) v.findViewById(R.id.layout_thumbnail);
            background = (RelativeLayout) v.findViewById(R.id.background);
            actionIcon = (ImageView) v.findViewById(R.id.action_icon);
            actionPointIcon = (ImageView) v.findViewById(R.id.action_point_icon);
            actionTime = (TextView) v.findViewById(R.id.action_time);
            actionText = (TextView) v.findViewById(R.id.action_text);
            timeLine = v.findViewById(R.id.time_line);
            hideTopTimeLine = v.findViewById(R.id.hide_top_time_line);
            hideBottomTimeLine = v.findViewById(R.id.hide_bottom_time_line);
            hideCenterTimeLine = v.findViewById(R.id.hide_center_time_line);
            day = (TextView) v.findViewById(R.id.day);
            hour = (TextView) v.findViewById(R.id.hour);
            logo1 = (ImageView) v.findViewById(R.id.logo1);
            logo2 = (ImageView) v.findViewById(R.id.logo2);
            authorLevel = (TextView) v.findViewById(R.id.author_level);
            competition = (TextView) v.findViewById(R.id.competition);
            lieu = (TextView) v.findViewById(R.id.lieu);
            chevronMore = (ImageView) v.findViewById(R.id.chevron_more);
            progressMore = (ProgressBar) v.findViewById(R.id.progress_more);
            textMore = (TextView) v.findViewById(R.id.txt);
        }
    }

    /**
     * Callbacks for every user action the adapter forwards. The hosting screen does the playback,
     * navigation, sharing, deletion and paging work.
     */
    public interface InterfaceAdapter {
        void playVideo(Video video);
        void playVideoMatch(int newPosition, int oldPosition, Video mVideo);
        void playVideoPrivate(int newPosition, int oldPosition, Video mVideo);
        void shareVideo(Video video, int type);
        void deleteVideo(Video video);
        /**
         * team is 1 for the first club and 2 for the second. The holder and position of the tapped
         * row are passed along with the Video.
         */
        void startClubActivity(ViewHolder holder, int position, Video video, int team);
        /**
         * Receives the author's user name, id and level, in that order, from both the name and the
         * user-card taps.
         */
        void startUserActivity(String username, String userId, int id);
        void reportVideo(String node_id);
        void viewMoreSuggestionsVideos(int position, ImageView chevron, ProgressBar progressBar);
        void viewMoreMatchVideos(int position);
    }
}
