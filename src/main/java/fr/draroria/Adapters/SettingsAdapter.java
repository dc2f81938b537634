/*
 * Shows a list of setting labels as rows, each acting either as a switch or as a tappable entry,
 * and passes user actions to the InterfaceAdapter given at construction. onCreateViewHolder
 * inflates the same card layout for every row. onBindViewHolder then chooses each row's behaviour
 * by comparing its label text with fixed French strings, so the labels in the list decide which
 * callback a row fires. Switch rows take their starting state from the system notification setting
 * or from AppSharedPreference, but toggling them only calls the listener; any saving is done on
 * the listener's side. The list passed in is kept and changed by add and insert.
 */
package fr.draroria.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import fr.draroria.AppSharedPreference;
import fr.draroria.R;

import java.util.ArrayList;

public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.ViewHolder> {

    /*

    :::::::::::::::::::  VARIABLES  :::::::::::::::::::
                                                                                                                        */
    private Context c;
    /**
     * Holds the caller's own list, not a copy, so add and insert change the caller's list too, and
     * changes made elsewhere need a notify call before they show up.
     */
    private ArrayList<String> settings;
    /**
     * Receives every row action from the click and checked-change listeners, so it must be
     * non-null before the user can touch a row.
     */
    private InterfaceAdapter listener;



    /*

    :::::::::::::::::::  ADAPTER CONSTRUCTOR  :::::::::::::::::::
                                                                                                                        */
    public SettingsAdapter(Context c, ArrayList<String> settings, InterfaceAdapter listener) {
        this.c = c;
        this.settings = settings;
        this.listener = listener;
    }



    /*

    :::::::::::::::::::  INTERFACES  :::::::::::::::::::
                                                                                                                        */
    public interface InterfaceAdapter {
        /**
         * Switch settings come in True/False pairs, and a row calls one of the two according to
         * the new checked state; tappable rows call a single no-argument method.
         */
        void uploadWifiOnlyTrue();
        void uploadWifiOnlyFalse();
        void updatePassword();
        void updateMail();
        void logOut();
        void deleteAccount();
        void activateNotificationsTrue();
        void activateNotificationsFalse();
        void showCGU();
        void showPolitique();
        void contactUs();
        void rateUs();
    }



    /*

    :::::::::::::::::::  ONCREATE VIEWHOLDER  :::::::::::::::::::
                                                                                                                        */
    @Override
    public SettingsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses this one card layout with the label, the open image and the switch;
        // binding hides whichever of the two controls the row does not use.
        View v = LayoutInflater.from(c).inflate(R.layout.model_card_settings, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }



    /*

    :::::::::::::::::::  VIEWHOLDER CLASS  :::::::::::::::::::
                                                                                                                        */
    public class ViewHolder extends RecyclerView.ViewHolder {
        // VIEWS
        public View v;
        public TextView setting;
        public ImageView openSetting;
        public SwitchCompat activateSetting;

        public ViewHolder(View v) {
            super(v);
            this.v = v;
            setting = (TextView)v.findViewById(R.id.setting);
            openSetting = (ImageView)v.findViewById(R.id.open_setting);
            activateSetting = (SwitchCompat) v.findViewById(R.id.activate_setting);
        }
    }



    /*

    :::::::::::::::::::  ONBIND VIEWHOLDER  :::::::::::::::::::
                                                                                                                        */
    @Override
    public void onBindViewHolder(@NonNull final SettingsAdapter.ViewHolder holder, int pos) {

        // GET THE SETTING
        String setting = getItem(pos);
        holder.setting.setText(setting);
        // Listeners are cleared first because the holder may have been recycled from another row.
        // Without this, the setChecked calls below would fire the previous row's switch listener,
        // for example toggling notifications just by scrolling.
        holder.activateSetting.setOnCheckedChangeListener(null);
        holder.v.setOnClickListener(null);
        holder.activateSetting.setVisibility(View.VISIBLE);
        // Both controls are made visible again so a recycled holder does not keep a GONE left by
        // its previous label; each matching case below hides the control it does not use. A label
        // that matches no case keeps both visible and has no listener, so tapping it does nothing.
        holder.openSetting.setVisibility(View.VISIBLE);

        // ACTIVATE AND DESACTIVATE NOTIFICATIONS CASE
        if(setting.equals("Autoriser les notifications")){

            holder.openSetting.setVisibility(View.GONE);
            // The switch reflects the system-level notification setting for the app, not a stored
            // preference, so it picks up changes made in system settings each time the row is
            // bound.
            if(NotificationManagerCompat.from(c).areNotificationsEnabled()){
                holder.activateSetting.setChecked(true);
            }else{
                holder.activateSetting.setChecked(false);
            }
            // The listener is attached only after setChecked so that showing the current state
            // does not call it; after this, each user toggle calls the True or False callback.
            holder.activateSetting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked){
                        listener.activateNotificationsTrue();
                    }else{
                        listener.activateNotificationsFalse();
                    }
                }
            });

        }

        // UPLOAD WIFI ONLY CASE
        if(setting.equals("Envoyer mes vidéos uniquement en wifi")){

            holder.openSetting.setVisibility(View.GONE);
            // The starting state comes from AppSharedPreference. This adapter never writes that
            // value, so the switch stays in sync only if the listener stores the new one.
            if(AppSharedPreference.UploadOnlyWifi(c)){
                holder.activateSetting.setChecked(true);
            }else{
                holder.activateSetting.setChecked(false);
            }
            holder.activateSetting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked){
                        listener.uploadWifiOnlyTrue();
                    }else{
                        listener.uploadWifiOnlyFalse();
                    }
                }
            });

        }

        // UPDATE MAIL CASE
        if(setting.equals("Modifier mon adresse mail")){
            // The mail row is a plain tap target: the switch is hidden and the whole card view
            // takes the click.
            holder.activateSetting.setVisibility(View.GONE);
            holder.v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.updateMail();
                }
            });
        }

        // UPDATE PASSWORD CASE
        if(setting.equals("Modifier mon mot de passe")){
            holder.activateSetting.setVisibility(View.GONE);
            holder.v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.updatePassword();
                }
            });
        }

        // SHOW POLITIQUE CASE
        if(setting.equals("Politique de confidentialité")){
            holder.activateSetting.setVisibility(View.GONE);
            holder.v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.showPolitique();
                }
            });
        }

        // SHOW CGU CASE
        if(setting.equals("Conditions Générales d'Utilisation")){
            holder.activateSetting.setVisibility(View.GONE);
            holder.v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.showCGU();
                }
            });
        }

        // CONTACT US CASE
        if(setting.equals("Contact")){
            holder.activateSetting.setVisibility(View.GONE);
            holder.v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.contactUs();
                }
            });
        }

        // RATE US CASE
        if(setting.equals("Evaluez-nous")){
            holder.activateSetting.setVisibility(View.GONE);
            holder.v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.rateUs();
                }
            });
        }

        // LOG OUT CASE
        if(setting.equals("Déconnexion")){
            holder.activateSetting.setVisibility(View.GONE);
            holder.v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.logOut();
                }
            });
        }

        // DELETE ACCOUNT CASE
        if(setting.contains("Supprimer")){
            // Unlike the other cases, this one matches any label that contains the word anywhere.
            // The checks are separate ifs, so a label that matched an earlier case and also
            // contained the word would get both setups, and this later click listener would
            // replace the earlier one.
            holder.activateSetting.setVisibility(View.GONE);
            holder.v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.deleteAccount();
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
        // Clears Glide's whole in-memory cache each time any row is recycled, not only images tied
        // to this row; this adapter loads no images itself.
        Glide.get(c).clearMemory();
    }



    /*

    :::::::::::::::::::  GET ITEM  :::::::::::::::::::
                                                                                                                        */
    public String getItem(int position) {
        // A position outside 0..size-1 throws IndexOutOfBoundsException, as ArrayList.get does.
        return settings.get(position);
    }



    /*

    :::::::::::::::::::  ITEM COUNT  :::::::::::::::::::
                                                                                                                        */
    @Override
    public int getItemCount() {
        return settings.size();
    }



    /*

    :::::::::::::::::::  ADD  :::::::::::::::::::
                                                                                                                        */
    public void add(String s) {
        // Appends by inserting at index size. For example, with 5 labels the new one goes to index
        // 5 and is announced as item 5.
        insert(s, settings.size());
    }



    /*

    :::::::::::::::::::  INSERT  :::::::::::::::::::
                                                                                                                        */
    public void insert(String s, int position) {
        // position must be within 0..size. The list changes first and RecyclerView is told
        // afterwards, so the new row binds from the updated list.
        settings.add(position, s);
        notifyItemInserted(position);
    }



    /*

    :::::::::::::::::::  NOTIFY RANGE INSERT  :::::::::::::::::::
                                                                                                                        */
    public void CustomnotifyItemRangeinserted(int positionStart, int itemCount) {
        // This only notifies. The caller must already have added itemCount labels from
        // positionStart in the shared list, or RecyclerView's counts will not match getItemCount.
        notifyItemRangeInserted(positionStart, itemCount);
    }



    /*

    :::::::::::::::::::  NOTIFY DATA CHANGED  :::::::::::::::::::
                                                                                                                        */
    public void notifyDataChanged(){
        // Makes RecyclerView rebind every row, which also re-reads the notification and wifi
        // states for the switches.
        notifyDataSetChanged();
    }
}
