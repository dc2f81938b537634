/*
 * Shows share targets in a list with two kinds of row. App rows show an icon and a name and call
 * the listener's share method when tapped; thumbnail rows only display an image, a title and a
 * subtitle. getItemViewType reads each Share's type, onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder fills only that kind's views. Images are loaded through Glide with
 * its disk and memory caches both turned off for these requests.
 */
package fr.draroria.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import fr.draroria.Extensions.AppGlide.GlideApp;
import fr.draroria.Models.Share;
import fr.draroria.R;

import java.util.ArrayList;

public class ShareAdapter extends RecyclerView.Adapter<ShareAdapter.ViewHolder>  {

    /*

    :::::::::::::::::::  VARIABLES  :::::::::::::::::::
                                                                                                                        */
    private Context c;
    /**
     * The caller's list, kept by reference; add and insert write into it.
     */
    private ArrayList<Share> shares;
    /**
     * These type codes are compared with Share.getType(): 0 means an app row, and every other
     * value is treated as a thumbnail row.
     */
    private final int TYPE_SHAREAPP = 0;
    private final int TYPE_SHARETHUMBNAIL = 1;


    // INTERFCE
    private InterfaceAdapter listener;


    /*

    :::::::::::::::::::  ADAPTER CONSTRUCTOR  :::::::::::::::::::
                                                                                                                        */
    public ShareAdapter(Context c, ArrayList<Share> shares, InterfaceAdapter listener) {
        this.c = c;
        this.shares = shares;
        this.listener = listener;
    }


    /*

    :::::::::::::::::::  INTERFACES  :::::::::::::::::::
                                                                                                                        */
    public interface InterfaceAdapter {
        /**
         * Receives the Share object of the app row the user tapped.
         */
        void share(Share share);
    }



    /*

    :::::::::::::::::::  ONCREATE VIEWHOLDER  :::::::::::::::::::
                                                                                                                        */
    @Override
    public ShareAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // viewType comes from getItemViewType, so here it is always 0 or 1.
        if(viewType == TYPE_SHAREAPP){
            // INFLATE THE ITEM_SHARE_APP
            View v = LayoutInflater.from(c).inflate(R.layout.item_share_app, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }else{
            // INFLATE THE ITEM_THUMBNAIL_SHARE
            View v = LayoutInflater.from(c).inflate(R.layout.item_thumbnail_share, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

    }



    /*

    :::::::::::::::::::  VIEWHOLDER CLASS  :::::::::::::::::::
                                                                                                                        */
    public class ViewHolder extends RecyclerView.ViewHolder {
        // VIEWS
        public View v;

        // SHARE APP
        public ImageView appIcon;
        public TextView appName;


        // SHARE THUMBNAIL
        public ImageView thumbnail;


        public TextView th_title;
        public TextView th_subtitle;

        /**
         * The holder looks up the views of both layouts. An id that is not in the inflated layout
         * gives null, so only the fields for the row's own kind may be used.
         */
        public ViewHolder(View v) {
            super(v);
            this.v = v;
            appIcon = (ImageView) v.findViewById(R.id.app_icon);
            appName = (TextView) v.findViewById(R.id.app_title);

            thumbnail = (ImageView) v.findViewById(R.id.img);

            th_title = (TextView) v.findViewById(R.id.thumbnail_title);
            th_subtitle = (TextView) v.findViewById(R.id.thumbnail_subtitle);

        }
    }



    /*

    :::::::::::::::::::  ONBIND VIEWHOLDER  :::::::::::::::::::
                                                                                                                        */
    @Override
    public void onBindViewHolder(@NonNull final ShareAdapter.ViewHolder holder, int pos) {

        // REQUEST OPTIONS
        RequestOptions requestOptions = new RequestOptions();
        // With no disk caching and the memory cache skipped, each bind loads the image again
        // instead of reusing a cached copy.
        requestOptions.diskCacheStrategy(DiskCacheStrategy.NONE);
        requestOptions.skipMemoryCache(true);


        // GET THE SHARE
        final Share share = (Share) getItem(pos);


        /* IF TYPE = SHARE APP */
        if(getItemViewType(pos) == TYPE_SHAREAPP){

            // App icons go through the GlideApp generated API, while thumbnails use Glide
            // directly; both use the same options.
            GlideApp.with(c)
                .load(share.getAppIcon())
                .apply(requestOptions)
                .into(holder.appIcon);
            holder.appName.setText(share.getAppName());


            /*
            ::::::::: Push on the app */
            holder.v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The item is looked up by the position captured at bind time. This is the
                    // same Share as the final share variable unless the list changed after
                    // binding.
                    listener.share(shares.get(pos));

                }
            });
        }


        /* IF TYPE = SHARE THUMBNAIL */
        if(getItemViewType(pos) == TYPE_SHARETHUMBNAIL){

            // Thumbnail rows set no click listener. Holders are reused only within their view
            // type, so tapping a thumbnail row never calls share.
            Glide.with(c)
                .load(share.getThumbnailUri())
                .apply(requestOptions)
                .into(holder.thumbnail);

            holder.th_title.setText(share.getThumbnailTitle());
            holder.th_subtitle.setText(share.getThumbnailSubTitle());
        }



    }



    /*

    :::::::::::::::::::  VIEW TYPE  :::::::::::::::::::
                                                                                                                        */
    @Override
    public int getItemViewType(int position) {
        Share share = (Share)getItem(position);
        // For example, a Share with type 0 becomes an app row, while type 1 or 7 both become
        // thumbnail rows.
        if (share.getType() == TYPE_SHAREAPP) {
            return TYPE_SHAREAPP;
        }else{
            return TYPE_SHARETHUMBNAIL;
        }

    }




    /*

    :::::::::::::::::::  VIEWHOLDER RECYCLED  :::::::::::::::::::
                                                                                                                        */
    @Override
    public void onViewRecycled(ShareAdapter.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Clears Glide's entire memory cache on every recycle.
        Glide.get(c).clearMemory();
    }


    /*

    :::::::::::::::::::  GET ITEM  :::::::::::::::::::
                                                                                                                        */
    public Object getItem(int position) {
        // Returns Object, so callers cast to Share, as onBindViewHolder and getItemViewType do.
        return shares.get(position);
    }


    /*

    :::::::::::::::::::  ITEM COUNT  :::::::::::::::::::
                                                                                                                        */
    @Override
    public int getItemCount() {
        return shares.size();
    }


    /*

    :::::::::::::::::::  ADD  :::::::::::::::::::
                                                                                                                        */
    public void add(Share share) {
        // Appends at the end; for example, the new share goes to index 3 when the list holds 3
        // shares.
        insert(share, shares.size());
    }


    /*

    :::::::::::::::::::  INSERT  :::::::::::::::::::
                                                                                                                        */
    public void insert(Share share, int position) {
        shares.add(position, share);
        // Called after the list change so RecyclerView sees the new count; position must be in
        // 0..size, or ArrayList.add throws.
        notifyItemInserted(position);
    }




}
