/*
 * Shows the user's videos in a list with three kinds of row: finished videos, videos still in
 * progress, and a loading row. getItemViewType maps each Video's type to a layout.
 * onBindViewHolder loads a thumbnail with Glide and wires the play, share and delete buttons to
 * the listener. It also pages data in: binding the last position calls the OnLoadMoreListener
 * once. isLoading then stays set until the caller reports new rows through
 * CustomnotifyItemRangeinserted or notifyDataChanged, or calls setMoreDataAvailable(false).
 */
package fr.draroria.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import fr.draroria.Models.Video;
import fr.draroria.R;

import java.util.ArrayList;

public class VideoCameraAdapter extends RecyclerView.Adapter<VideoCameraAdapter.ViewHolder>{

    /*

    :::::::::::::::::::  VARIABLES  :::::::::::::::::::
                                                                                                                        */
    private Context c;
    /**
     * The caller's list, kept by reference; add and insert write to it.
     */
    private ArrayList<Video> video;

    /**
     * These type codes are compared with Video.getType(); any value other than 0 or 2 gives a
     * loading row.
     */
    private final int TYPE_VIDEO = 0;
    private final int TYPE_INPROGRESS = 2;
    private final int TYPE_LOADING = 3;


    // INTERFACES
    private InterfaceAdapter listener;

    // AUTOLOAD
    private OnLoadMoreListener loadMoreListener;
    /**
     * True from the moment a load is requested until one of the calls that clear it. This stops
     * the last row, when bound again, from requesting the same page twice.
     */
    private boolean isLoading = false;
    /**
     * While this is false, reaching the end of the list no longer triggers a load.
     */
    private boolean isMoreDataAvailable = true;



    /*

    :::::::::::::::::::  ADAPTER CONSTRUCTOR  :::::::::::::::::::
                                                                                                                        */

    public VideoCameraAdapter(Context c,  ArrayList<Video> video, InterfaceAdapter listener) {
        this.c = c;
        this.video = video;
        this.listener = listener;

    }


    /* INTERFACE */
    public interface InterfaceAdapter {
        /**
         * Receives the thumbnail view and its bound position along with the video, so the receiver
         * can use the view's transition name.
         */
        void playVideo(ImageView imageView, int pos, Video video);
        void deleteVideo(Video video);
        void shareVideoServer(Video video);

    }



    /*

    :::::::::::::::::::  ONCREATE VIEWHOLDER  :::::::::::::::::::
                                                                                                                        */
    @Override
    public VideoCameraAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // INFLATE THE UPLOADED, IN PROGRESS OR LOADING ROW


        if(viewType == TYPE_VIDEO){
            // viewType is 0, 2 or 3, as returned by getItemViewType; any other value falls to the
            // loading layout.
            View v = LayoutInflater.from(c).inflate(R.layout.model_card_uploaded_camera, parent, false);
            VideoCameraAdapter.ViewHolder vh = new VideoCameraAdapter.ViewHolder(v);
            return vh;

        }else if(viewType == TYPE_INPROGRESS){
            View v = LayoutInflater.from(c).inflate(R.layout.model_card_uploadinprogress_camera, parent, false);
            VideoCameraAdapter.ViewHolder vh = new VideoCameraAdapter.ViewHolder(v);
            return vh;

        }else{
            View v = LayoutInflater.from(c).inflate(R.layout.row_load_camera, parent, false);
            VideoCameraAdapter.ViewHolder vh = new VideoCameraAdapter.ViewHolder(v);
            return vh;
        }


    }


    /*

    :::::::::::::::::::  VIEWHOLDER CLASS  :::::::::::::::::::
                                                                                                                        */
    class ViewHolder extends RecyclerView.ViewHolder {
        // VIEWS
        public  View v;
        private ImageView img;
        private ImageView btnShare;
        private ImageView delete;

        /**
         * All three layouts go through this constructor. Ids absent from a layout leave their
         * fields null, and binding uses the fields only for video and in-progress rows.
         */
        private ViewHolder(View v) {
            super(v);
            this.v = v;


            delete = (ImageView)v.findViewById(R.id.deleteButton);
            img = (ImageView)v.findViewById(R.id.thumbnail);
            btnShare = (ImageView)v.findViewById(R.id.shareButton);

        }
    }



    /*

    :::::::::::::::::::  ONBIND VIEWHOLDER  :::::::::::::::::::
                                                                                                                        */
    @Override
    public void onBindViewHolder(@NonNull final VideoCameraAdapter.ViewHolder holder, final int pos) {


        /*
        ::::::::: AUTOLOAD */
        if (pos >= getItemCount() - 1 && isMoreDataAvailable && !isLoading && loadMoreListener != null) {
            // The flag is set before onLoadMore is called, so a bind that happens while the
            // listener runs cannot start a second load. For example, with 10 items, binding
            // position 9 requests more, but binding 8 does not.
            isLoading = true;
            loadMoreListener.onLoadMore();
        }


        // GET THE VIDEO
        final Video s = (Video) getItem(pos);


        // REQUEST OPTIONS
        RequestOptions requestOptions = new RequestOptions();
        // Thumbnails are cached on disk but not in memory, and are center-cropped to fill the
        // view.
        requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL);
        requestOptions.skipMemoryCache(true);
        requestOptions.centerCrop();

        RequestOptions requestOptions2 = new RequestOptions();
        requestOptions2.diskCacheStrategy(DiskCacheStrategy.NONE);
        requestOptions2.skipMemoryCache(true);

        RequestOptions requestOptions3 = new RequestOptions();
        requestOptions3.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
        requestOptions3.skipMemoryCache(true);


        // ::: IF TYPE = VIDEO
        if(getItemViewType(pos) == TYPE_VIDEO){


            // thumbnail(0.5f) first shows the same image at half size while the full one loads.
            Glide.with(c).load(s.getThumbnailUri())
                    .apply(requestOptions)
                    .thumbnail(0.5f)
                    .into(holder.img);

            // IMG TRANSITION
            String transitionName = "thumbnailTransition" + pos;
            // Each row gets a distinct name, for example "thumbnailTransition4" for position 4,
            // and the view carrying it is passed on in playVideo.
            holder.img.setTransitionName(transitionName);

            // IMG CLICK
            holder.img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // pos and s are the values from this bind, captured by the listener.
                    listener.playVideo(holder.img, pos, s);
                }
            });


            // SHARE BTN CLICK
            holder.btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.shareVideoServer(s);
                }
            });


            // DELETE BTN CLICK
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.deleteVideo(s);
                }
            });

        }



        // ::: IF TYPE = INPROGRESS
        if(getItemViewType(pos) == TYPE_INPROGRESS){

            // In-progress rows load from getUri rather than getThumbnailUri. They offer delete and
            // play, but no share listener is set.
            Glide.with(c).load(s.getUri())
                .apply(requestOptions)
                .thumbnail(0.5f)
                .into(holder.img);

            // IMG TRANSITION
            String transitionName = "thumbnailTransition" + pos;
            holder.img.setTransitionName(transitionName);

            // DELETE BTN CLICK
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.deleteVideo(s);
                }
            });

            // IMG CLICK
            holder.img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.playVideo(holder.img, pos, s);
                }
            });

        }



    }



    /*

    :::::::::::::::::::  VIEW TYPE  :::::::::::::::::::
                                                                                                                        */
    @Override
    public int getItemViewType(int position) {
        Video video = (Video) getItem(position);
        // For example, type 0 gives a video row, 2 gives an in-progress row, and 1 or 3 give a
        // loading row.
        if (video.getType() == TYPE_VIDEO) {
            return TYPE_VIDEO;
        }else if(video.getType() == TYPE_INPROGRESS){
            return TYPE_INPROGRESS;
        }else{
            return TYPE_LOADING;
        }

    }



    /*

    :::::::::::::::::::  VIEWHOLDER RECYCLED  :::::::::::::::::::
                                                                                                                        */
    @Override
    public void onViewRecycled(VideoCameraAdapter.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Empties Glide's whole memory cache on each recycle.
        Glide.get(c).clearMemory();
    }


    /*

    :::::::::::::::::::  GET ITEM  :::::::::::::::::::
                                                                                                                        */
    public Object getItem(int position) {
        // Returns Object, so callers cast to Video.
        return video.get(position);
    }


    /*

    :::::::::::::::::::  ITEM COUNT  :::::::::::::::::::
                                                                                                                        */
    @Override
    public int getItemCount() {
        return video.size();
    }


    /*

    :::::::::::::::::::  ADD  :::::::::::::::::::
                                                                                                                        */
    public void add(Video video) {
        // Appends at index size. Unlike the range notify, add and insert leave isLoading
        // unchanged.
        insert(video, this.video.size());
    }


    /*

    :::::::::::::::::::  INSERT  :::::::::::::::::::
                                                                                                                        */
    public void insert(Video video, int position) {
        this.video.add(position, video);
        // position must be in 0..size; RecyclerView is told only after the list changes.
        notifyItemInserted(position);
    }


    /*

    :::::::::::::::::::  NOTIFY RANGE INSERT  :::::::::::::::::::
                                                                                                                        */
    public void CustomnotifyItemRangeinserted(int positionStart, int itemCount) {
        // The caller must already have added itemCount videos starting at positionStart. Clearing
        // isLoading here lets the next bind of the last row request another page.
        notifyItemRangeInserted(positionStart, itemCount);
        isLoading = false;
    }


    /*

    :::::::::::::::::::  SET MORE AVAILABLE  :::::::::::::::::::
                                                                                                                        */
    public void setMoreDataAvailable(boolean moreDataAvailable) {
        isMoreDataAvailable = moreDataAvailable;
        // Clearing isLoading when no more data remains leaves the adapter idle, since autoload
        // stays off while isMoreDataAvailable is false.
        if(!moreDataAvailable){
            isLoading = false;
        }
    }


    /*

   :::::::::::::::::::  NOTIFY DATA CHANGED  :::::::::::::::::::
                                                                                                                       */
    public void notifyDataChanged(){
        notifyDataSetChanged();
        // Also ends the current load, so binding the last row after a full refresh can trigger
        // autoload again.
        isLoading=false;
    }


    /*

    :::::::::::::::::::  AUTOLOAD  :::::::::::::::::::
                                                                                                                        */
    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        // Until this is set, reaching the end of the list requests nothing.
        this.loadMoreListener = loadMoreListener;
    }

    /**
     * The caller implements this to fetch the next page. It must then call
     * CustomnotifyItemRangeinserted, notifyDataChanged or setMoreDataAvailable(false); otherwise
     * isLoading stays true and no further loads start.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

}
