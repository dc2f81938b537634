/*
 * Binds a list of News items to rows inflated from item_tendances, filling in the subtitle,
 * author, view count, date, cover and the share and comment icons. Each row gets three click
 * handlers built from the item bound at that moment. Share turns the item into a Video and passes
 * it to the InterfaceAdapter listener, and comment starts CommentActivity for a result. A tap on
 * the author fetches that user's details before asking MainActivity to show the user's page. The
 * comment and author handlers cast the constructor's Context to MainActivity, so it must be one,
 * and after onRelease the adapter reports one empty row.
 */
package fr.draroria.Adapters.TendancesAdapter.Adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.error.ANError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import fr.draroria.Activities.Comment.CommentActivity;
import fr.draroria.Activities.MainActivity;
import fr.draroria.Models.News;
import fr.draroria.Models.User;
import fr.draroria.Models.Video;
import fr.draroria.R;

import java.util.ArrayList;
import java.util.List;

public class VideoRecyclerViewAdapter extends RecyclerView.Adapter<VideoRecyclerViewAdapter.ViewHolder> {

    /**
     * Receives the Video built by a share click; it is called without a null check, so it must be
     * set before any row can be shared.
     */
    public InterfaceAdapter listener;
    public interface InterfaceAdapter {
        public void shareVideo(Video news);
    }

    /**
     * Holds the caller's list by reference rather than a copy, so later changes the caller makes
     * to it show up here, and onRelease empties the caller's list too.
     */
    private List<News> news;  //Metadata Array
    private Context c;

    /**
     * Returned for every position while the list has items; a null or empty list gives type 0
     * instead.
     */
    private static final int VIEW_TYPE_NORMAL = 1;

    public VideoRecyclerViewAdapter(Context activity, ArrayList<News> data, InterfaceAdapter adapterListener) {
        // Here, you initialize your Adapter.
        c = activity;
        news = data;    //Assigning the Incoming Metadata array, to the local Array
        listener = adapterListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater layout = LayoutInflater.from(c);

        View v = layout.inflate(R.layout.item_tendances, parent, false);


        ViewHolder rcv = new ViewHolder(v);

        return rcv;

    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Stores the holder as the row view's tag, so code that holds only the view can reach its
        // holder through getTag.
        holder.v.setTag(holder);

        // With a null or empty list, the single row reported by getItemCount is left as inflated,
        // with no text, images or listeners set.
        if (news != null && news.size() > 0) {
            // This local shadows the field, and the click listeners below capture it. Each handler
            // therefore acts on the item bound here, and a recycled row gets fresh listeners on
            // its next bind.
            News news = this.news.get(position);

            //subtitle
            String sub = news.getSubTitle();
            // The double marker must be replaced first: "A~br~brB" becomes "A\nB", whereas running
            // the single-marker pass alone would give "A\n\nB".
            sub = sub.replaceAll("~br~br","\n");
            sub = sub.replaceAll("~br","\n");

            holder.subTitle.setText(sub);
            holder.author.setText(news.getAuthor());
            // A hit count of 42 is shown as "42 vues".
            holder.viewsCount.setText(news.getHitCount() + " vues");

            // The share and comment icons are reloaded from local drawables through Glide on every
            // bind, alongside the remote cover below.
            Glide.with(holder.v.getContext()).load(holder.v.getContext().getResources().getDrawable(R.drawable.ic_share_white)).into(holder.share);
            Glide.with(holder.v.getContext()).load(holder.v.getContext().getResources().getDrawable(R.drawable.ic_comment)).into(holder.comment);
            // optionalCenterCrop crops the cover to fill the view. Unlike centerCrop, it is
            // skipped rather than failing for resource types Glide cannot transform.
            Glide.with(holder.v.getContext()).load(news.getCoverlUri()).apply(new RequestOptions().optionalCenterCrop()).into(holder.cover);


            holder.shareLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the fields copied here reach the listener, and the item's author value
                    // fills both the author id and the username.
                    Video video = new Video();
                    video.setThumbnailUri(news.getThumbnailUri());
                    video.setNode_id(news.getVideo_id());
                    video.setMatch_id(news.getMatch_id());

                    video.setAction(news.getAction());

                    //SportType
                    video.setTypeSport(news.getTypeSport());
                    video.setAuthorId(news.getAuthor());
                    video.setAuthorUsername(news.getAuthor());
                    video.setClub1(news.getClub1());
                    video.setClub2(news.getClub2());
                    video.setDate(news.getDateVideo());

                    listener.shareVideo(video);
                }
            });

            holder.commentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The Video sent to CommentActivity carries only the node id, taken from the
                    // item's video id.
                    Intent intent = new Intent(c, CommentActivity.class);
                    Video video = new Video();
                    video.setNode_id(news.getVideo_id());
                    intent.putExtra("video", video);
                    // Request 800: MainActivity opens the user page of an author tapped there.
                    ((MainActivity) c).startActivityForResult(intent, 800);
                }
            });


            holder.author.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //get user level before go to user fragment
                    User.getUserDetails(news.getAuthor(), new User.getUserDetailsListener() {
                        @Override
                        public void onResponse(User user) {
                            ((MainActivity) c).replaceCurrentFragmentByUsersFragment(news.getAuthor(),news.getAuthor(), user.getUserLevel());
                        }

                        @Override
                        public void onError(ANError error) {
                            Toast.makeText(c, "une erreur est survenue, veuillez r\u00e9essayer plus tard", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            });

            holder.newsDate.setText(news.getDateNews());

        }
    }

    @Override
    public int getItemViewType(int position) {

        if (news != null && news.size() > 0) {
            return VIEW_TYPE_NORMAL;
        }
        return 0;
    }

    @Override
    public int getItemCount() {

        // Returns 1 for a null or empty list, so the recycler still lays out one row, which
        // onBindViewHolder leaves unfilled.
        if (news != null && news.size() > 0) {
            return news.size();
        } else {
            return 1;
        }

    }

    /**
     * Reads straight from the list with no guard, so it needs a valid position on a list that has
     * not been released.
     */
    public News getItem(int position){

        return news.get(position);
    }

    //releases the data held by the adapter
    public void onRelease() {
        // Clearing before dropping the reference empties the list object itself, which the caller
        // that passed it in still holds.
        if (news != null) {
            news.clear();
            news = null;
        }
    }

    /**
     * Looks up each row widget once when the row is inflated, so onBindViewHolder can fill them
     * without searching the view tree again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView subTitle, author, newsDate;
        public FrameLayout videoLayout;
        public ImageView cover, share, comment, authorImg;
        public RelativeLayout shareLayout, commentLayout;
        public TextView viewsCount;
        public ProgressBar progressBar;
        public View v;

        public ViewHolder(View view) {
            super(view);
            v = view;
            // In Constructor, we initialize our widgets
            subTitle = view.findViewById(R.id.textViewSubTitile);
            author = view.findViewById(R.id.author);
            newsDate = view.findViewById(R.id.news_date);
            videoLayout = view.findViewById(R.id.video_layout);
            cover = view.findViewById(R.id.cover);
            progressBar = view.findViewById(R.id.progressBar);
            shareLayout = view.findViewById(R.id.share_video_layout);
            share = view.findViewById(R.id.share_video);
            commentLayout = view.findViewById(R.id.comment_video_layout);
            comment = view.findViewById(R.id.comment_video);
            viewsCount = view.findViewById(R.id.video_views_count);
        }

    }
}
