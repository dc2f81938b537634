/*
 * Renders a mixed account-page feed from one list of Video items in a RecyclerView: match cards,
 * private and in-progress videos, public user videos, section headers, and followed club and
 * author rows. getItemViewType maps each item's numeric type to a view type, and
 * onCreateViewHolder inflates the matching layout into a single all-purpose ViewHolder.
 * onBindViewHolder then fills only the views that layout has. Taps that open a video, club or
 * profile, share or delete are handed to the InterfaceAdapter supplied by the owner, while follow
 * toggles call Club and User directly. Paging runs on shared flags: binding the last row calls the
 * OnLoadMoreListener once, and isLoading stays set until the owner reports new rows or the end of
 * data.
 */
package fr.draroria.Adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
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

public class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.ViewHolder>{
    /**
     * The view-type constants carry the same numbers as the Video.getType values they stand for,
     * so getItemViewType maps each known type to an equal number; TYPE_MATCHCLUB_NOTUPLOADED (8)
     * and TYPE_MATCHCLUB (9) share the match card layout with TYPE_MATCH.
     */
    private final int TYPE_MATCH = 3;
    private final int TYPE_MATCHCLUB_NOTUPLOADED = 8;
    private final int TYPE_MATCHCLUB = 9;
    private final int TYPE_VIDEOPRIVATE = 11;
    private final int TYPE_VIDEOPRIVATEINP = 12;
    /**
     * TYPE_LOAD has no branch of its own in onCreateViewHolder; it falls through to the row_load
     * layout, as does any unknown type.
     */
    private final int TYPE_LOAD = 1;
    private final int TYPE_VIDEOUSER = 10;
    private final int TYPE_CLUBTITLE = 20;
    private final int TYPE_CLUB = 21;
    private final int TYPE_AUTHORTITLE = 22;
    private final int TYPE_AUTHOR = 23;


    private InterfaceAdapter listener;
    private AccountAdapter.OnLoadMoreListener loadMoreListener;
    /**
     * isLoading blocks a second page request while one is pending; isMoreDataAvailable stops
     * requests altogether once the owner calls setMoreDataAvailable(false).
     */
    private boolean isLoading = false, isMoreDataAvailable = true;

    /**
     * The constructor replaces this empty list with the caller's list reference, so add and insert
     * change the owner's list as well. The owner may also append to that list directly and then
     * call CustomnotifyItemRangeinserted.
     */
    private ArrayList<Video> video = new ArrayList<>();
    private Context c;

    /**
     * One holder class serves every layout: it looks up every known id, and findViewById returns
     * null for ids the inflated layout lacks. Each bind branch must therefore touch only the
     * fields present in its own layout.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView club1;
        public TextView club2;
        public ImageView logo1;
        public ImageView logo2;
        public TextView competition;
        public TextView date;
        public ImageView img;
        public ImageView authorCardMatch;
        public TextView authorMatch;
        public TextView moreAuthorMatch;
        public TextView countVideoMatchNumber;
        public TextView countVideoMatchText;
        public TextView hitCountVideo;
        public ImageView authorCardVideo;
        public TextView author;
        public ImageView more;
        public RelativeLayout viewmore;
        public TextView duration;
        public TextView day;
        public TextView hour;
        public TextView title;
        public TextView subTitle;
        public ImageView clubLogo;
        public TextView clubName;
        public TextView sport;
        public TextView numberFollower;
        public RelativeLayout followLayout;
        public TextView followersText;
        public ImageView authorCardFollowed;
        /**
         * Root view of the row; whole-card click listeners are attached to it.
         */
        public View v;
        public ViewHolder(View v) {
            super(v);
            this.v = v;
            club1 = (TextView) v.findViewById(R.id.club1);
            club2 = (TextView) v.findViewById(R.id.club2);
            logo1 = (ImageView) v.findViewById(R.id.logo1);
            logo2 = (ImageView) v.findViewById(R.id.logo2);
            competition = (TextView) v.findViewById(R.id.competition);
            date = (TextView) v.findViewById(R.id.date);
            img = (ImageView) v.findViewById(R.id.thumbnail);
            authorCardMatch = (ImageView) v.findViewById(R.id.authorCardMatch);
            authorMatch = (TextView) v.findViewById(R.id.authorMatch);
            moreAuthorMatch = (TextView) v.findViewById(R.id.moreAuthorsMatch);
            countVideoMatchNumber = (TextView) v.findViewById(R.id.match_video_number);
            countVideoMatchText = (TextView) v.findViewById(R.id.match_video_number_text);
            hitCountVideo = (TextView) v.findViewById(R.id.hitCountVideo);
            authorCardVideo = (ImageView) v.findViewById(R.id.user_card_video_small);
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
            authorCardFollowed = (ImageView) v.findViewById(R.id.author_card);
            day = (TextView) v.findViewById(R.id.day);
            hour = (TextView) v.findViewById(R.id.hour);
            title = (TextView) v.findViewById(R.id.title);
            subTitle = (TextView) v.findViewById(R.id.subtitle);
        }
    }

    /**
     * The Context is used for inflation, Glide and shared preferences, and the listener receives
     * action callbacks; the load-more listener is set separately through setLoadMoreListener.
     */
    public AccountAdapter(Context c, ArrayList<Video> video, AccountAdapter.InterfaceAdapter listener){
        this.c = c;
        this.video = video;
        this.listener = listener;
    }

    @Override
    public AccountAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int t) {
        if(t == TYPE_MATCH){
            View v = LayoutInflater.from(c).inflate(R.layout.model_card_match, parent, false);
            return new AccountAdapter.ViewHolder(v);
        }
        if(t == TYPE_MATCHCLUB){
            View v = LayoutInflater.from(c).inflate(R.layout.model_card_match, parent, false);
            return new AccountAdapter.ViewHolder(v);
        }
        if(t == TYPE_MATCHCLUB_NOTUPLOADED){
            View v = LayoutInflater.from(c).inflate(R.layout.model_card_match, parent, false);
            return new AccountAdapter.ViewHolder(v);
        }
        if(t == TYPE_VIDEOPRIVATE){
            View v = LayoutInflater.from(c).inflate(R.layout.model_card_videoprivate_account, parent, false);
            return new AccountAdapter.ViewHolder(v);
        }
        if(t == TYPE_VIDEOPRIVATEINP){
            View v = LayoutInflater.from(c).inflate(R.layout.model_card_videoprivate_account_uploading, parent, false);
            return new AccountAdapter.ViewHolder(v);
        }
        if(t == TYPE_VIDEOUSER){
            View v = LayoutInflater.from(c).inflate(R.layout.model_card_video, parent, false);
            return new AccountAdapter.ViewHolder(v);
        }
        if(t == TYPE_CLUBTITLE) {
            View v = LayoutInflater.from(c).inflate(R.layout.card_follow_title, parent, false);
            return new AccountAdapter.ViewHolder(v);
        }
        if(t == TYPE_CLUB) {
            View v = LayoutInflater.from(c).inflate(R.layout.model_card_club, parent, false);
            return new AccountAdapter.ViewHolder(v);
        }
        if(t == TYPE_AUTHORTITLE) {
            View v = LayoutInflater.from(c).inflate(R.layout.card_follow_title, parent, false);
            return new AccountAdapter.ViewHolder(v);
        }
        if(t == TYPE_AUTHOR) {
            View v = LayoutInflater.from(c).inflate(R.layout.model_card_author, parent, false);
            return new AccountAdapter.ViewHolder(v);
        }
        View v = LayoutInflater.from(c).inflate(R.layout.row_load, parent, false);
        return new AccountAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final AccountAdapter.ViewHolder holder, final int position) {
        // Paging trigger: with 20 items, binding position 19 calls onLoadMore once. isLoading then
        // blocks repeats until CustomnotifyItemRangeinserted, notifyDataChanged or
        // setMoreDataAvailable(false) clears it; add and insert leave it set.
        if (position >= getItemCount() - 1 && isMoreDataAvailable && !isLoading && loadMoreListener != null) {
            isLoading = true;
            loadMoreListener.onLoadMore();
        }
        // Option sets are rebuilt on every bind and all skip Glide's memory cache. Disk caching
        // differs: ALL is used for server thumbnails, NONE for logos and level cards, and the
        // center-crop set for local media of items still uploading.
        RequestOptions optionsCenterCrop = new RequestOptions();
        optionsCenterCrop.diskCacheStrategy(DiskCacheStrategy.ALL);
        optionsCenterCrop.skipMemoryCache(true);
        optionsCenterCrop.centerCrop();
        RequestOptions optionsAllCache = new RequestOptions();
        optionsAllCache.diskCacheStrategy(DiskCacheStrategy.ALL);
        optionsAllCache.skipMemoryCache(true);
        RequestOptions optionsNoCache = new RequestOptions();
        optionsNoCache.diskCacheStrategy(DiskCacheStrategy.NONE);
        optionsNoCache.skipMemoryCache(true);
        RequestOptions optionsAutomaticCache = new RequestOptions();
        optionsAutomaticCache.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
        optionsAutomaticCache.skipMemoryCache(true);

        // Every branch below reads this same Video; which getters carry meaningful data depends on
        // the item's type.
        final Video videoItem = (Video) getItem(position);

        // Uploaded match card: clubs, competition, localized date, both logos, video count,
        // duration, first author and thumbnail.
        if(getItemViewType(position) == TYPE_MATCHCLUB){
            holder.club1.setText(videoItem.getClub1());
            holder.club2.setText(videoItem.getClub2());
            holder.competition.setText(videoItem.getCompetiton());
            holder.date.setText(AppUtils.getServerDateToLocaleDate(videoItem.getDate()));
            Glide.with(c)
                    .load(videoItem.getLogo1Uri())
                    .apply(optionsNoCache)
                    .into(holder.logo1);
            Glide.with(c)
                    .load(videoItem.getLogo2Uri())
                    .apply(optionsNoCache)
                    .into(holder.logo2);
            // The count text is shown as given and parsed only to pick the noun: "1" gives
            // "vidéo", "3" gives "vidéos".
            holder.countVideoMatchNumber.setText(videoItem.getVideoCount());
            if(Integer.valueOf(videoItem.getVideoCount()) > 1){
                holder.countVideoMatchText.setText("vidéos");
            } else {
                holder.countVideoMatchText.setText("vidéo");
            }
            holder.duration.setText(videoItem.getVideoDuration());
            try {
                // getMatchAuthors is a JSON array string whose first element supplies the shown
                // username and the level for the card image. If parsing fails, including on an
                // empty array where getJSONObject(0) throws, the exception is printed and the rest
                // of the author block is skipped.
                JSONArray authors = new JSONArray(videoItem.getMatchAuthors());
                JSONObject jsonObject = authors.getJSONObject(0);
                holder.authorMatch.setText(jsonObject.getString("preferredUsername"));
                Glide.with(c)
                        .load(User.getSmallUserCardDrawable(jsonObject.getInt("level"), c))
                        .apply(optionsNoCache)
                        .into(holder.authorCardMatch);
                // Extra-author label: a length of 3 gives "+ 2 auteurs", 2 gives "+ 1 auteur", and
                // 1 hides the label. Visibility is set in both directions because holders are
                // reused across items.
                holder.moreAuthorMatch.setVisibility(View.VISIBLE);
                if(authors.length() > 1){
                    if(authors.length() > 2) {
                        holder.moreAuthorMatch.setText("+ " + String.valueOf(authors.length() - 1) + " auteurs");
                    } else {
                        holder.moreAuthorMatch.setText("+ " + String.valueOf(authors.length() - 1) + " auteur");
                    }
                } else {
                    holder.moreAuthorMatch.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // thumbnail(0.5f) first shows the same image at half resolution while the full one
            // loads.
            Glide.with(c)
                    .load(videoItem.getThumbnailUri())
                    .apply(optionsAllCache)
                    .thumbnail(0.5f)
                    .into(holder.img);

            // Each bound image gets a transition name built from its position, e.g. position 5
            // gives "thumbnailTransition5"; the holder and position are then passed to the
            // listener on click.
            final String transitionName = "thumbnailTransition" + position;
            holder.img.setTransitionName(transitionName);

            holder.v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Besides the holder and position, the match click forwards the item's action
                    // string.
                    listener.startVideoMatchActivity(holder, position, videoItem, videoItem.getAction());
                }
            });
        }

        // Match still uploading: a fixed italic message at text size 10 replaces the count, and
        // the noun and extra-author labels are hidden. The author card uses the level stored by
        // AppSharedPreference, and the image comes from getUri with center crop instead of a
        // server thumbnail.
        if(getItemViewType(position) == TYPE_MATCHCLUB_NOTUPLOADED){
            holder.club1.setText(videoItem.getClub1());
            holder.club2.setText(videoItem.getClub2());
            holder.competition.setText(videoItem.getCompetiton());
            holder.date.setText(AppUtils.getServerDateToLocaleDate(videoItem.getDate()));
            Glide.with(c)
                    .load(videoItem.getLogo1Uri())
                    .apply(optionsNoCache)
                    .into(holder.logo1);
            Glide.with(c)
                    .load(videoItem.getLogo2Uri())
                    .apply(optionsNoCache)
                    .into(holder.logo2);
            holder.countVideoMatchNumber.setTextSize(10);
            holder.countVideoMatchNumber.setTypeface(null, Typeface.ITALIC);
            holder.countVideoMatchNumber.setText("Vidéos en cours d'envoi...");
            holder.countVideoMatchText.setVisibility(View.GONE);
            holder.authorMatch.setText(videoItem.getAuthorUserName());
            Glide.with(c)
                    .load(User.getSmallUserCardDrawable(AppSharedPreference.retreiveLevelUser(c), c))
                    .apply(optionsNoCache)
                    .into(holder.authorCardMatch);
            holder.moreAuthorMatch.setVisibility(View.GONE);
            holder.duration.setText(videoItem.getVideoDuration());
           Glide.with(c)
                    .load(videoItem.getUri())
                    .apply(optionsCenterCrop)
                    .thumbnail(0.5f)
                    .into(holder.img);

            final String transitionName = "thumbnailTransition" + position;
            holder.img.setTransitionName(transitionName);

            holder.v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.startVideoMatchActivity(holder, position, videoItem, videoItem.getAction());
                }
            });
        }

        // Private uploaded video: day and hour come from the server-date helpers, and any colon in
        // the hour is replaced by "h", so "14:30" becomes "14h30".
        if(getItemViewType(position) == TYPE_VIDEOPRIVATE){
            holder.day.setText(AppUtils.getServerDateToLocaleDate(videoItem.getDate()));
            holder.hour.setText(AppUtils.getServerDateToLocaleHour(videoItem.getDate()).replace(":", "h"));
            Glide.with(c)
                    .load(videoItem.getThumbnailUri())
                    .apply(optionsAllCache)
                    .thumbnail(0.5f)
                    .into(holder.img);
            final String transitionName = "thumbnailTransition" + position;
            holder.img.setTransitionName(transitionName);
            holder.v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.startVideoPrivateActivity(holder, position, videoItem);
                }
            });
            holder.duration.setText(videoItem.getVideoDuration());
            // The overflow menu is anchored at the end of the menu button. Download passes the
            // match id, node id, author id, date and Context with true; share and delete are
            // forwarded to the listener, and onMenuItemClick returns false for every item.
            holder.more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu morePopup = new PopupMenu(c, holder.more, Gravity.END, R.attr.actionOverflowMenuStyle, 0);
                    morePopup.inflate(R.menu.options_menu_video_user);
                    morePopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.download_menu:
                                    Video.downloadVideo(videoItem.getMatch_id(), videoItem.getNode_id(), videoItem.getAuthorId(), videoItem.getDate(), c, true);
                                    break;
                                case R.id.share_menu:
                                    listener.shareVideoSmall(videoItem);
                                    break;
                                case R.id.delete_menu:
                                    listener.deleteVideo(videoItem);
                                    break;
                            }
                            return false;
                        }
                    });
                    morePopup.show();
                }
            });
        }

        // In-progress private video: the date is read with the time-millis helpers rather than the
        // server-date ones, the media comes from getUri with center crop, and the menu offers only
        // delete.
        if(getItemViewType(position) == TYPE_VIDEOPRIVATEINP){
            holder.day.setText(AppUtils.getTimeMillisToLocaleDate(videoItem.getDate()));
            holder.hour.setText(AppUtils.getTimeMillisToLocaleHour(videoItem.getDate()).replace(":", "h"));
            Glide.with(c)
                    .load(videoItem.getUri())
                    .apply(optionsCenterCrop)
                    .thumbnail(0.5f)
                    .into(holder.img);
            final String transitionName = "thumbnailTransition" + position;
            holder.img.setTransitionName(transitionName);
            holder.duration.setText(videoItem.getVideoDuration());
            holder.v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.startVideoPrivateActivity(holder, position, videoItem);
                }
            });
            holder.more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu morePopup = new PopupMenu(c, holder.more, Gravity.END, R.attr.actionOverflowMenuStyle, 0);
                    morePopup.inflate(R.menu.options_menu_video_user_inprogress);
                    morePopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.delete_menu:
                                    listener.deleteVideo(videoItem);
                                    break;
                            }
                            return false;
                        }
                    });
                    morePopup.show();
                }
            });
        }

        // Public video of a user: both clubs, author name and level card, date, view count,
        // duration and thumbnail; a tap opens the video through the listener.
        if(getItemViewType(position) == TYPE_VIDEOUSER){
            holder.club1.setText(videoItem.getClub1());
            holder.club2.setText(videoItem.getClub2());
            holder.author.setText(videoItem.getAuthorUserName());
            holder.date.setText(AppUtils.getServerDateToLocaleDate(videoItem.getDate()));
            Glide.with(c)
                    .load(User.getSmallUserCardDrawable(videoItem.getAuthorLevel(), c))
                    .apply(optionsNoCache)
                    .into(holder.authorCardVideo);
            // View count: null hides the label; an empty string makes it visible without setting
            // text. "1500" is grouped with the default locale's separator, e.g. "1,500 vues",
            // while "1" or "0" is shown raw with "vue".
            if(videoItem.getHitCount() != null){
                holder.hitCountVideo.setVisibility(View.VISIBLE);
                if(!videoItem.getHitCount().equals("")){
                    if(Integer.parseInt(videoItem.getHitCount()) > 1) {
                        holder.hitCountVideo.setText(String.format("%,d", Integer.parseInt(videoItem.getHitCount())) + " vues");
                    } else {
                        holder.hitCountVideo.setText(videoItem.getHitCount() + " vue");
                    }
                }
            } else {
                holder.hitCountVideo.setVisibility(View.GONE);
            }
            holder.duration.setText(videoItem.getVideoDuration());
            Glide.with(c)
                    .load(videoItem.getThumbnailUri())
                    .apply(optionsAllCache)
                    .thumbnail(0.5f)
                    .into(holder.img);
            final String transitionName = "thumbnailTransition" + position;
            holder.img.setTransitionName(transitionName);
            holder.v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.startVideoActivity(holder, position, videoItem);
                }
            });
        }
        // Header rows: the item's author name identifies the profile owner. When it equals the
        // stored user name the subtitle uses the second-person wording; otherwise it names that
        // user.
        if(getItemViewType(position) == TYPE_AUTHORTITLE){
            holder.title.setText("Auteurs");
            if(AppSharedPreference.getUserName(c).equals(videoItem.getAuthorUserName())) {
                holder.subTitle.setText("Auteurs auxquels tu es abonné");
            } else {
                holder.subTitle.setText("Auteurs auxquels " + videoItem.getAuthorUserName() + " est abonné");
            }
        }
        if(getItemViewType(position) == TYPE_CLUBTITLE){
            holder.title.setText("Clubs");
            if(AppSharedPreference.getUserName(c).equals(videoItem.getAuthorUserName())) {
                holder.subTitle.setText("Clubs auxquels tu es abonné");
            } else {
                holder.subTitle.setText("Clubs auxquels " + videoItem.getAuthorUserName() + " est abonné");
            }
        }

        // Followed club row: logo, name, follow button, follower count and sport label, with logo,
        // name and sport each opening the club.
        if(getItemViewType(position) == TYPE_CLUB) {
            Glide.with(c)
                    .load(videoItem.getLogo1Uri())
                    .apply(optionsNoCache)
                    .into(holder.clubLogo);
            holder.clubName.setText(videoItem.getClub1());
            // User.setFollowClub prepares the follow button for this club's node id before the
            // click handler is attached.
            User.setFollowClub(c, holder.followLayout, videoItem.getNode_id());
            holder.followLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button stays unclickable until followOnResponse, unfollowOnResponse or
                    // onError re-enables it, so a second tap cannot start a parallel request.
                    holder.followLayout.setClickable(false);
                    Club.followClub(c, videoItem.getNode_id(), new Club.followClubListener() {
                        @Override
                        public void goFollow() {
                            String service = Context.LAYOUT_INFLATER_SERVICE;
                            LayoutInflater li = (LayoutInflater)c.getSystemService(service);
                            View inflatedLayout= li.inflate(R.layout.unfollow_button, holder.followLayout, false);
                            holder.followLayout.removeAllViews();
                            holder.followLayout.addView(inflatedLayout);
                            holder.numberFollower.setText(String.valueOf(Integer.parseInt(holder.numberFollower.getText().toString()) + 1));
                            if(Integer.parseInt(holder.numberFollower.getText().toString()) < 2) {
                                holder.followersText.setText("abonné");
                            } else {
                                holder.followersText.setText("abonnés");
                            }
                        }

                        @Override
                        public void goUnfollow() {
                            String service = Context.LAYOUT_INFLATER_SERVICE;
                            LayoutInflater li = (LayoutInflater)c.getSystemService(service);
                            View inflatedLayout= li.inflate(R.layout.follow_button, holder.followLayout, false);
                            holder.followLayout.removeAllViews();
                            holder.followLayout.addView(inflatedLayout);
                            // The decrement happens only if the result stays non-negative: "0"
                            // stays "0" and its label is not touched, while "2" becomes "1" with
                            // "abonné".
                            if(Integer.parseInt(holder.numberFollower.getText().toString()) - 1 >= 0) {
                                holder.numberFollower.setText(String.valueOf(Integer.parseInt(holder.numberFollower.getText().toString()) - 1));
                                if(Integer.parseInt(holder.numberFollower.getText().toString()) < 2) {
                                    holder.followersText.setText("abonné");
                                } else {
                                    holder.followersText.setText("abonnés");
                                }
                            }
                        }

                        @Override
                        public void followOnResponse() {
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
            // Server follower count: null or empty leaves the current text. "0" or "1" gives
            // "abonné", and "3" gives "abonnés".
            if(videoItem.getNbFollowers() != null) {
                if(!videoItem.getNbFollowers().equals("")) {
                    holder.numberFollower.setText(videoItem.getNbFollowers());
                    if (Integer.parseInt(videoItem.getNbFollowers()) > 1) {
                        holder.followersText.setText("abonnés");
                    } else {
                        holder.followersText.setText("abonné");
                    }
                }
            }

            // Sport label: the stored sports JSON array is scanned for the first object whose "id"
            // equals the item's sport type, and its labels.default is shown. With no match the
            // field is left unchanged; malformed JSON is printed and otherwise ignored.
            String sports = AppSharedPreference.retreiveSports(c);
            try {
                JSONArray sportsData = new JSONArray(sports);
                if (sportsData.length() > 0) {
                    for (int i = 0; i < sportsData.length(); i++) {
                        JSONObject itemSport = sportsData.getJSONObject(i);
                        String objectId = itemSport.getString("id");
                        if (objectId.equals(videoItem.getTypeSport())) {
                            JSONObject labels = itemSport.getJSONObject("labels");
                            String labelsDefault = labels.getString("default");
                            holder.sport.setText(labelsDefault);
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The club logo carries the position-based transition name, and the same holder and
            // position go to startClubActivity from all three click targets.
            final String transitionName = "thumbnailTransition" + position;
            holder.clubLogo.setTransitionName(transitionName);
            holder.sport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.startClubActivity(holder, position, videoItem);
                }
            });
            holder.clubName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.startClubActivity(holder, position, videoItem);
                }
            });
            holder.clubLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.startClubActivity(holder, position, videoItem);
                }
            });
        }

        // Author row: the username goes into the clubName view. Follow handling follows the club
        // row but is keyed by author id through User.setFollowAuthor and User.followAuthor.
        if(getItemViewType(position) == TYPE_AUTHOR) {
            holder.clubName.setText(videoItem.getAuthorUserName());
            User.setFollowAuthor(c, holder.followLayout, videoItem.getAuthorId());
            holder.followLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.followLayout.setClickable(false);
                    // The callbacks work as in the club row: goFollow and goUnfollow swap the
                    // button and adjust the counter parsed from the displayed text; the three
                    // response callbacks re-enable clicks.
                    User.followAuthor(c, videoItem.getAuthorId(), new User.followAuthorListener() {
                        @Override
                        public void goFollow() {
                            String service = Context.LAYOUT_INFLATER_SERVICE;
                            LayoutInflater li = (LayoutInflater)c.getSystemService(service);
                            View inflatedLayout= li.inflate(R.layout.unfollow_button, holder.followLayout, false);
                            holder.followLayout.removeAllViews();
                            holder.followLayout.addView(inflatedLayout);
                            holder.numberFollower.setText(String.valueOf(Integer.parseInt(holder.numberFollower.getText().toString()) + 1));
                            if(Integer.parseInt(holder.numberFollower.getText().toString()) < 2) {
                                holder.followersText.setText("abonné");
                            } else {
                                holder.followersText.setText("abonnés");
                            }
                        }

                        @Override
                        public void goUnfollow() {
                            String service = Context.LAYOUT_INFLATER_SERVICE;
                            LayoutInflater li = (LayoutInflater)c.getSystemService(service);
                            View inflatedLayout= li.inflate(R.layout.follow_button, holder.followLayout, false);
                            holder.followLayout.removeAllViews();
                            holder.followLayout.addView(inflatedLayout);
                            if(Integer.parseInt(holder.numberFollower.getText().toString()) - 1 >= 0) {
                                holder.numberFollower.setText(String.valueOf(Integer.parseInt(holder.numberFollower.getText().toString()) - 1));
                                if(Integer.parseInt(holder.numberFollower.getText().toString()) < 2) {
                                    holder.followersText.setText("abonné");
                                } else {
                                    holder.followersText.setText("abonnés");
                                }
                            }
                        }

                        @Override
                        public void followOnResponse() {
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
            // Same follower-count rule as the club row: "0" or "1" gives "abonné", larger values
            // give "abonnés", and null or empty leaves the text.
            if(videoItem.getNbFollowers() != null) {
                if(!videoItem.getNbFollowers().equals("")) {
                    holder.numberFollower.setText(videoItem.getNbFollowers());
                    if (Integer.parseInt(videoItem.getNbFollowers()) > 1) {
                        holder.followersText.setText("abonnés");
                    } else {
                        holder.followersText.setText("abonné");
                    }
                }
            }

            // The author's level selects the small card image; tapping it or the name opens the
            // profile with name, id and level.
            Glide.with(c)
                    .load(User.getSmallUserCardDrawable(videoItem.getAuthorLevel(), c))
                    .apply(optionsNoCache)
                    .into(holder.authorCardFollowed);
            holder.authorCardFollowed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.startUserActivity(videoItem.getAuthorUserName(), videoItem.getAuthorId(), videoItem.getAuthorLevel());
                }
            });
            holder.clubName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.startUserActivity(videoItem.getAuthorUserName(), videoItem.getAuthorId(), videoItem.getAuthorLevel());
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        Video item = (Video) getItem(position);
        if (item.getType() == 3){
            return TYPE_MATCH;
        }
        if (item.getType() == 9){
            return TYPE_MATCHCLUB;
        }
        if (item.getType() == 8){
            return TYPE_MATCHCLUB_NOTUPLOADED;
        }
        if (item.getType() == 11){
            return TYPE_VIDEOPRIVATE;
        }
        if (item.getType() == 12){
            return TYPE_VIDEOPRIVATEINP;
        }
        if (item.getType() == 10){
            return TYPE_VIDEOUSER;
        }
        if (item.getType() == 20){
            return TYPE_CLUBTITLE;
        }
        if (item.getType() == 21){
            return TYPE_CLUB;
        }
        if (item.getType() == 22){
            return TYPE_AUTHORTITLE;
        }
        if (item.getType() == 23){
            return TYPE_AUTHOR;
        }
        if (item.getType() == 1){
            return TYPE_LOAD;
        }
        return 0;
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
        Glide.get(this.c).clearMemory();
    }

    /**
     * Returns Object, so callers cast it to Video; a position outside the list throws from
     * ArrayList.get.
     */
    public Object getItem(int location) {
        return video.get(location);
    }

    @Override
    public int getItemCount() {
        return video.size();
    }

    /**
     * Appends at the end and notifies a single insertion; isLoading is left as it is.
     */
    public void add(Video video){
        insert(video, this.video.size());
    }

    /**
     * The position must lie between 0 and the list size inclusive, or ArrayList.add throws before
     * any notification.
     */
    public void insert(Video video, int position){
        this.video.add(position, video);
        notifyItemInserted(position);
    }

    /**
     * For owners that appended straight to the shared list: it notifies the range and ends the
     * current load, so the next bind of the last row can request another page.
     */
    public void CustomnotifyItemRangeinserted(int position, int itemCount){
        notifyItemRangeInserted(position, itemCount);
        isLoading = false;
    }

    /**
     * Passing false also clears isLoading so no pending state lingers; passing true leaves
     * isLoading unchanged.
     */
    public void setMoreDataAvailable(boolean moreDataAvailable) {
        isMoreDataAvailable = moreDataAvailable;
        if(!moreDataAvailable){
            isLoading = false;
        }
    }

    /**
     * Full refresh that also ends the current load.
     */
    public void notifyDataChanged(){
        notifyDataSetChanged();
        isLoading = false;
    }

    /**
     * Called during onBindViewHolder on the main thread when the last row binds. The
     * implementation must finish with CustomnotifyItemRangeinserted, notifyDataChanged or
     * setMoreDataAvailable(false), or isLoading stays true and no later page is requested.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    /**
     * Receives the user actions the adapter forwards. Navigation calls include the holder and
     * position so the receiver can reach the row's views, such as the image carrying the
     * transition name.
     */
    public interface InterfaceAdapter{
        void shareVideoSmall(Video video);
        void startVideoPrivateActivity(AccountAdapter.ViewHolder holder,int position, Video video);
        void deleteVideo(Video video);
        void reportVideo(String node_id);
        void startVideoActivity(AccountAdapter.ViewHolder holder, int position, Video video);
        void startVideoMatchActivity(AccountAdapter.ViewHolder holder, int position, Video video, String action);
        void shareMatch(Video video);
        /**
         * Every call from this adapter passes the author id as content.
         */
        void startUserActivity(String username, String content, int level);
        void startClubActivity(AccountAdapter.ViewHolder holder,int position, Video video);
    }
}
