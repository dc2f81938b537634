package fr.draroria.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import fr.draroria.Models.Club;
import fr.draroria.R;

import java.util.ArrayList;

/**
 * Lists clubs for autocomplete; taps go to the listener with the club and its position.
 */
public class AutocompleteClubAdapter extends RecyclerView.Adapter<AutocompleteClubAdapter.ViewHolder> {

    private Context context;
    private ArrayList<Club> clubs;

    public interface InterfaceAdapter {
        void itemClick(Club club, int position);
    }
    private InterfaceAdapter listener;

    public AutocompleteClubAdapter(Context context, ArrayList<Club> clubs, InterfaceAdapter listener) {
        this.context = context;
        this.clubs = clubs;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.model_card_autocomplete_club, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final Club c = getItem(position);
        holder.clubName.setText(c.getClubName().toUpperCase());

        Glide.with(context).load(c.getLogoUri()).into(holder.logo);

        holder.v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the position captured when this row was bound.
                listener.itemClick(c, position);
            }
        });
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
        // Clears Glide's whole memory cache, not just this row's logo.
        Glide.get(context).clearMemory();
    }

    /**
     * Gets item from specific position
     * @param position = item position
     * @return Item at position
     */
    public Club getItem(int position) {
        return clubs.get(position);
    }

    @Override
    public int getItemCount() {
        return clubs.size();
    }

    /**
     * Add item at last position into adapter
     * @param club = item Club to add
     */
    public void add(Club club) {
        // Appending at clubs.size() is the one index past the end that ArrayList.add accepts.
        insert(club, clubs.size());
    }

    /**
     * Insert item at specific position in adapter and notify change to adapter
     * @param club = item Club to add
     * @param position = position of item
     */
    public void insert(Club club, int position) {
        // Position must be in 0..size(), or ArrayList.add throws. The list is shared with the
        // caller, so edits made there skip this notify.
        clubs.add(position, club);
        notifyItemInserted(position);
    }

    /**
     * Notify to adapter a range of inserted items
     * @param positionStart = Start position
     * @param positionEnd = Number of items inserted
     */
    public void CustomnotifyItemRangeinserted(int positionStart, int positionEnd) {
        // Call only after the items are already in the list.
        notifyItemRangeInserted(positionStart, positionEnd);
    }


    // Provide a reference to the views for each data item
    public class ViewHolder extends RecyclerView.ViewHolder {
        public View v;
        public ImageView logo;
        public TextView clubName;

        public ViewHolder(View v) {
            super(v);
            this.v = v;
            logo = v.findViewById(R.id.logo_club);
            clubName = v.findViewById(R.id.club);
        }
    }
}
