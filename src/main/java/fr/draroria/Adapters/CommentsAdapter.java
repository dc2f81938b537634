/*
 * Feeds a RecyclerView with comment rows and loading rows from a list it shares with the caller,
 * picking each row's layout from the item's type field. When the last position is bound, no load
 * is pending and more data is available, it calls the load-more listener once and marks itself
 * loading. The caller then appends items and calls CustomnotifyItemRangeinserted or
 * notifyDataChanged, which clear that flag, or calls setMoreDataAvailable(false) to stop further
 * requests. Tapping a user card passes the author's name, id and level to the InterfaceAdapter
 * listener.
 */
package fr.draroria.Adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import fr.draroria.Extensions.AppUtils;
import fr.draroria.Models.Comment;
import fr.draroria.Models.User;
import fr.draroria.R;

import java.util.ArrayList;

public class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.ViewHolder>{

    /**
     * View type codes returned by getItemViewType; onCreateViewHolder inflates model_card_comment
     * for TYPE_COMMENT and row_load for any other value.
     */
    private final int TYPE_COMMENT = 0;
    private final int TYPE_LOAD = 1;

    public interface InterfaceAdapter {
        void startUserActivity(String text, String id, int level);
    }
    private InterfaceAdapter listener;

    private Context c;
    private ArrayList<Comment> comments;

    public CommentsAdapter(Context context, ArrayList<Comment> arrayList, InterfaceAdapter listener) {
        this.c = context;
        this.comments = arrayList;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

        if (viewType == TYPE_COMMENT) {
            View view = LayoutInflater.from(c).inflate(R.layout.model_card_comment, parent, false);
            return new ViewHolder(view);
        }

        View view = LayoutInflater.from(c).inflate(R.layout.row_load, parent, false);
        return new ViewHolder(view);
    }

    /**
     * isLoading blocks repeated onLoadMore calls while a page is pending; only
     * CustomnotifyItemRangeinserted, notifyDataChanged and setMoreDataAvailable(false) clear it.
     */
    private boolean isLoading = false;
    private boolean isMoreDataAvailable = true;

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // here check the index of current item is equal to last index of arraylist
        if (!isLoading && position >= getItemCount() - 1 && isMoreDataAvailable) {
            // The flag is set before the callback, so binding the last row again before new items
            // arrive does nothing; with 20 items, binding position 19 requests once.
            if(loadMoreListener!=null){
                isLoading = true;
                loadMoreListener.onLoadMore();
            }
        }
        // Turns off disk and memory caching for the level drawable, so each bind loads it again.
        RequestOptions mRequestOption = new RequestOptions();
        mRequestOption.diskCacheStrategy(DiskCacheStrategy.NONE);
        mRequestOption.skipMemoryCache(true);

        // getItem returns Object, so the item is cast back to Comment.
        final Comment s = (Comment) getItem(position);

        if (getItemViewType(position) == TYPE_COMMENT) {
            holder.numberLike.setText(s.getNumber_like());
            // The author name and text are joined by two spaces, and only the first
            // getAuthorName().length() characters are bolded, so "Ana  hi" shows "Ana" in bold.
            SpannableStringBuilder str_clubName = new SpannableStringBuilder(s.getAuthorName()+"  "+s.getComment());
            str_clubName.setSpan(new StyleSpan(Typeface.BOLD), 0, s.getAuthorName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.comment.setText(str_clubName);

            Drawable smalluserCard = User.getSmallUserCardDrawable(s.getAuthorLevel(), c);
            Glide.with(c).load(smalluserCard).apply(mRequestOption).into(holder.usersCard);

            holder.date.setText(AppUtils.compareDate(s.getDate()));

            // Each position gets its own transition name, so a shared-element transition started
            // from this card can find it.
            final String transitionName = "thumbnailTransition"+position;
            holder.usersCard.setTransitionName(transitionName);

            holder.usersCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.startUserActivity(s.getAuthorName(), s.getAuthorId(), s.getAuthorLevel());
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {

        // Comment
        if (((Comment) getItem(position)).getType() == 0) {
            return TYPE_COMMENT;
        }

        // Loading row
        return TYPE_LOAD;
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
        // Clears Glide's whole in-memory cache each time any row is recycled.
        Glide.get(c).clearMemory();
    }

    /**
     * Gets item from specific position
     * @param position = item position
     * @return Item at position
     */
    public Object getItem(int position) {
        return comments.get(position);
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    /**
     * Add item at last position into adapter
     * @param s = Comment item to add
     */
    public void add(Comment s) {
        insert(s, comments.size());
    }

    /**
     * Insert item at specific position in adapter and notify change to adapter
     * @param item = Comment item to add
     * @param position = position of item
     */
    public void insert(Comment item, int position) {
        comments.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * Notify to adapter a range of inserted items
     * @param positionStart = Start position
     * @param positionEnd = Number of items inserted
     */
    public void CustomnotifyItemRangeinserted(int positionStart, int positionEnd) {
        notifyItemRangeInserted(positionStart, positionEnd);
        // Clearing the flag here lets the next bind of the new last row request another page.
        isLoading = false;
    }

    public void setMoreDataAvailable(boolean moreDataAvailable) {
        isMoreDataAvailable = moreDataAvailable;

        // Stopping loads also clears a pending flag; passing true leaves isLoading unchanged.
        if (!isMoreDataAvailable) {
            isLoading = false;
        }
    }

    /* notifyDataSetChanged is final method so we can't override it
         call adapter.notifyDataChanged(); after update the list
         */
    public void notifyDataChanged(){
        // Use this instead of notifyDataSetChanged, which cannot be overridden, so the loading
        // flag is reset after a full refresh.
        notifyDataSetChanged();
        isLoading = false;
    }

    private OnLoadMoreListener loadMoreListener;

    /**
     * With no listener set, reaching the end never marks the adapter as loading.
     */
    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }


    // Provide a reference to the views for each data item
    public class ViewHolder extends RecyclerView.ViewHolder {
        public View v;
        public TextView comment, date, numberLike;
        public ImageView usersCard;

        public ViewHolder(View v) {
            super(v);
            this.v = v;
            comment = v.findViewById(R.id.commentText);
            date = v.findViewById(R.id.time_comment);
            numberLike = v.findViewById(R.id.number_like_comment);
            usersCard = v.findViewById(R.id.user_card);
        }
    }
}
