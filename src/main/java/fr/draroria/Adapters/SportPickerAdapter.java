/*
 * Lists sports so the user can choose one, mixing title rows with sport rows. Each Sport's type
 * selects the row kind and its layout. Sport rows show an icon and a name, are highlighted when
 * their id equals the sport id stored in AppSharedPreference, and pass their id to the listener
 * when tapped. Title rows are only inflated, and nothing is bound into them. The adapter does not
 * store the choice, so the highlight moves only after the stored id changes and the rows are
 * rebound, for example with notifyDataChanged.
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

import fr.draroria.AppSharedPreference;
import fr.draroria.Models.Sport;
import fr.draroria.R;

import java.util.ArrayList;

public class SportPickerAdapter extends RecyclerView.Adapter<SportPickerAdapter.ViewHolder> {

    /*

    :::::::::::::::::::  VARIABLES  :::::::::::::::::::
                                                                                                                        */
    private Context c;
    /**
     * Kept by reference from the caller; add and insert change it.
     */
    private ArrayList<Sport> sports;
    /**
     * Sport rows use 1 and titles use 0. getItemViewType treats any value other than 1 as a title.
     */
    private final int TYPE_SPORT = 1;
    private final int TYPE_TITLE = 0;


    // INTERFCE
    private InterfaceAdapter listener;


    /*

    :::::::::::::::::::  ADAPTER CONSTRUCTOR  :::::::::::::::::::
                                                                                                                        */
    public SportPickerAdapter(Context c, ArrayList<Sport> sports, InterfaceAdapter listener) {
        this.c = c;
        this.sports = sports;
        this.listener = listener;
    }


    /*

    :::::::::::::::::::  INTERFACES  :::::::::::::::::::
                                                                                                                        */
    public interface InterfaceAdapter {
        /**
         * Called with the tapped sport's id; saving it is left to the listener.
         */
        void selectSport(String sportId);
    }



    /*

    :::::::::::::::::::  ONCREATE VIEWHOLDER  :::::::::::::::::::
                                                                                                                        */
    @Override
    public SportPickerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // viewType is 1 or 0, as produced by getItemViewType.
        if(viewType == TYPE_SPORT){
            // INFLATE THE MODEL_CARD_SPORT_SELECTION
            View v = LayoutInflater.from(c).inflate(R.layout.model_card_sport_selection, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }else{
            // INFLATE THE MODEL_CARD_SPORT_SELECTION_TITLE
            View v = LayoutInflater.from(c).inflate(R.layout.model_card_sport_selection_title, parent, false);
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
        public ImageView sportIcon;
        public TextView sportName;
        public ImageView sportCheck;

        /**
         * Both layouts go through this constructor. Ids missing from the title layout leave those
         * fields null, which is why binding touches them only for sport rows.
         */
        public ViewHolder(View v) {
            super(v);
            this.v = v;
            sportIcon = (ImageView)v.findViewById(R.id.logo_sport);
            sportName = (TextView)v.findViewById(R.id.sport);
            sportCheck = (ImageView)v.findViewById(R.id.sport_check);

        }
    }



    /*

    :::::::::::::::::::  ONBIND VIEWHOLDER  :::::::::::::::::::
                                                                                                                        */
    @Override
    public void onBindViewHolder(@NonNull final SportPickerAdapter.ViewHolder holder, int pos) {

        // GET THE SPORT
        Sport s = getItem(pos);



        /* IF TYPE = WE ARE ON A SPORT VIEW */
        if(getItemViewType(pos) == TYPE_SPORT){

            // IF IT's THE CHECKED SPORT DISPLAY CHECKED
            if(s.getSportId().equals(AppSharedPreference.getSportId(c))) {
                // Each branch sets visibility, text colour and icon tint together, so a recycled
                // row that was highlighted before keeps no part of that look.
                holder.sportCheck.setVisibility(View.VISIBLE);
                holder.sportName.setTextColor(c.getResources().getColor(R.color.dark_blue));;
                // The colour filter stays on the ImageView, so it also tints the icon that Glide
                // loads just below.
                holder.sportIcon.setColorFilter(c.getResources().getColor(R.color.dark_blue));
            }else{
                holder.sportCheck.setVisibility(View.GONE);
                holder.sportName.setTextColor(c.getResources().getColor(R.color.grey));;
                holder.sportIcon.setColorFilter(c.getResources().getColor(R.color.grey));
            }


            // LOAD THE SPORT LOGO
            Glide.with(c).load(s.getIconUri()).into(holder.sportIcon);

            // LOAD THE SPORT NAME
            holder.sportName.setText(s.getName());

            /*
            ::::::::: Push on the text to select the sport */
            holder.v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses this row's bound Sport, so the id sent is the one shown, even when the
                    // tap comes later.
                    listener.selectSport(s.getSportId());

                }
            });
        }


    }



    /*

    :::::::::::::::::::  VIEWHOLDER RECYCLED  :::::::::::::::::::
                                                                                                                        */
    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
        // Clears all of Glide's memory cache whenever a row is recycled.
        Glide.get(c).clearMemory();
    }


    /*

    :::::::::::::::::::  GET ITEM  :::::::::::::::::::
                                                                                                                        */
    public Sport getItem(int position) {
        // An index outside 0..size-1 throws IndexOutOfBoundsException.
        return sports.get(position);
    }



    /*

    :::::::::::::::::::  VIEW TYPE  :::::::::::::::::::
                                                                                                                        */
    @Override
    public int getItemViewType(int position) {
        Sport s = getItem(position);
        // For example, getType() 1 gives a sport row, while 0, 2 or any other value gives a title
        // row.
        if (s.getType() == TYPE_SPORT) {
            return TYPE_SPORT;
        }else{
            return TYPE_TITLE;
        }

    }




    /*

    :::::::::::::::::::  ITEM COUNT  :::::::::::::::::::
                                                                                                                        */
    @Override
    public int getItemCount() {
        return sports.size();
    }


    /*

    :::::::::::::::::::  ADD  :::::::::::::::::::
                                                                                                                        */
    public void add(Sport sport) {
        // Inserting at size appends; with 4 entries, the new sport becomes position 4.
        insert(sport, sports.size());
    }


    /*

    :::::::::::::::::::  INSERT  :::::::::::::::::::
                                                                                                                        */
    public void insert(Sport sport, int position) {
        sports.add(position, sport);
        // The list is updated first so that getItemCount already includes the new sport when
        // RecyclerView reacts.
        notifyItemInserted(position);
    }


    /*

    :::::::::::::::::::  NOTIFY RANGE INSERT  :::::::::::::::::::
                                                                                                                        */
    public void CustomnotifyItemRangeinserted(int positionStart, int itemCount) {
        // This only notifies; the caller must already have put itemCount sports into the list
        // starting at positionStart.
        notifyItemRangeInserted(positionStart, itemCount);
    }


    /*

    :::::::::::::::::::  NOTIFY DATA CHANGED  :::::::::::::::::::
                                                                                                                        */
    public void notifyDataChanged(){
        // Rebinds every row. This re-reads the stored sport id, so after a selection the highlight
        // moves to the new sport.
        notifyDataSetChanged();
    }
}
