/*
 * Shows a list of radio stations in a RecyclerView, mixing station cards with ad header rows, and
 * lets each card start playback, toggle a favourite or open a reminder dialog. Favourites and
 * reminders are read from and written to a FavoritesStore on each bind or click, so the row icons
 * follow the store's current state after each notifyDataSetChanged. The reminder dialog edits one
 * Reminder object in place through its checkboxes and time picker. Pressing Set hands that object
 * to ReminderScheduler and then to the store.
 */
package stations;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nodemtech.radiocanada.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import listeners.StationListener;
import models.Reminder;
import models.Station;
import utils.FavoritesStore;
import utils.ReminderScheduler;

public class StationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Kept only from the constructor; reads and writes below go through displayedStations.
     */
    private final ArrayList<Station> stations;
    private final StationListener listener;
    private final Context context;
    /**
     * Cached favourites list, reloaded from the store by isFavorite and by the favourite click
     * handler, so it is never relied on between calls.
     */
    private ArrayList<Station> favoriteStations;
    private final FavoritesStore favoritesStore;
    /**
     * Starts as the very same list object as stations, so addStations appends into the caller's
     * list until updateStations swaps in another one.
     */
    private ArrayList<Station> displayedStations;
    private final FirebaseAnalytics analytics;

    /**
     * Holds the most recently shown reminder dialog so the Cancel and Set buttons can dismiss it;
     * it is assigned by builder.show() before either button can be pressed.
     */
    Dialog reminderDialog;

    public StationAdapter(Context context, ArrayList<Station> stations, StationListener listener) {
        reminderDialog = null;
        this.context = context;
        this.stations = stations;
        this.displayedStations = stations;
        this.listener = listener;
        this.favoritesStore = new FavoritesStore(context);
        this.favoriteStations = this.favoritesStore.getFavorites();
        this.analytics = FirebaseAnalytics.getInstance(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // View type 1 is a station card; every other value, in practice 0 from getItemViewType,
        // gets the ad header layout.
        if (viewType == 1) {
            return new StationAdapter.StationViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_station, viewGroup, false));
        } else {
            return new StationAdapter.AdHeaderViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_station_header, viewGroup, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        // Header rows request a fresh ad on every bind and show the station entry's header text
        // instead of a card.
        if (holder.getItemViewType() == 0) {
            AdHeaderViewHolder headerViewHolder = (AdHeaderViewHolder) holder;

            AdRequest adRequest = new AdRequest.Builder().build();
            headerViewHolder.adView.loadAd(adRequest);

            headerViewHolder.headerText.setText("" + displayedStations.get(position).header);
        }
        else {
            // A null logo URL skips loading, leaving whatever image the recycled view already
            // showed.
            if (displayedStations.get(position).logoUrl != null)
                Glide.with(context).load("" + displayedStations.get(position).logoUrl).into(((StationViewHolder) holder).logoImage);

            ((StationViewHolder) holder).logoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // playStation runs before refreshPlayer so the player UI refresh sees the
                    // newly chosen station.
                    if (listener != null)
                        listener.playStation(displayedStations.get(position));
                    if (listener != null)
                        listener.refreshPlayer();
                }
            });

            ((StationViewHolder) holder).cardContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.playStation(displayedStations.get(position));
                    if (listener != null)
                        listener.refreshPlayer();
                }
            });


            ((StationViewHolder) holder).nameText.setText("" + displayedStations.get(position).name);

            // A missing frequency is shown as a dash rather than the text "null".
            if (displayedStations.get(position).frequency == null)
                ((StationViewHolder) holder).frequencyText.setText("-");
            else
                ((StationViewHolder) holder).frequencyText.setText(displayedStations.get(position).frequency);

            // The reminder icon is tinted with the accent colour when the store has a reminder for
            // this station, grey otherwise; the Set button's notifyDataSetChanged re-runs this
            // check after saving.
            if (favoritesStore.hasReminder(displayedStations.get(position))) {
                ((StationViewHolder) holder).reminderIcon.setColorFilter(context.getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);
            } else{
                ((StationViewHolder) holder).reminderIcon.setColorFilter(context.getResources().getColor(R.color.colorGrey), PorterDuff.Mode.SRC_IN);
            }

            ((StationViewHolder) holder).reminderIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showReminderDialog(displayedStations.get(position));
                }
            });

            if (isFavorite(displayedStations.get(position))) {
                ((StationViewHolder) holder).favoriteIcon.setColorFilter(context.getResources().getColor(R.color.colorRedLove), PorterDuff.Mode.SRC_IN);
            } else
                ((StationViewHolder) holder).favoriteIcon.setColorFilter(context.getResources().getColor(R.color.colorGrey), PorterDuff.Mode.SRC_IN);


            ((StationViewHolder) holder).favoriteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reloads favourites so the check below reflects changes made from other rows
                    // or screens.
                    favoriteStations = favoritesStore.getFavorites();

                    // Toggles the favourite: a station not yet stored is added and tinted red, a
                    // stored one is removed by id and tinted grey, and each branch logs its own
                    // analytics event with the station name.
                    if (!isFavorite(displayedStations.get(position))) {
                        favoritesStore.addFavorite(displayedStations.get(position));
                        ((StationViewHolder) holder).favoriteIcon.setColorFilter(context.getResources().getColor(R.color.colorRedLove), PorterDuff.Mode.SRC_IN);

                        Bundle params = new Bundle();
                        params.putString("station_name", displayedStations.get(position).name);
                        analytics.logEvent("ACTION_ADD_FAV", params);

                        Toast.makeText(context, "Added to Favourites", Toast.LENGTH_SHORT).show();
                    } else {
                        favoritesStore.removeFavorite(displayedStations.get(position).id);
                        ((StationViewHolder) holder).favoriteIcon.setColorFilter(context.getResources().getColor(R.color.colorGrey), PorterDuff.Mode.SRC_IN);

                        Bundle params = new Bundle();
                        params.putString("station_name", displayedStations.get(position).name);
                        analytics.logEvent("ACTION_REMOVE_FAV", params);
                        Toast.makeText(context, "Removed from Favourites!", Toast.LENGTH_SHORT).show();
                    }

                    if (listener != null)
                        listener.refreshPlayer();

                    // Rebinds all rows so every copy of this station and every favourite icon
                    // shows the new state.
                    notifyDataSetChanged();
                }
            });
        }
    }
    /**
     * Builds the reminder dialog around the Reminder the store returns for this station; the
     * checkboxes and time picker edit that object in place, and it is only scheduled and saved
     * when Set is pressed.
     */
    private void showReminderDialog(final Station station) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View dialogView = View.inflate(context, R.layout.dialog_set_reminder, null);

        ((TextView) dialogView.findViewById(R.id.txtStationName)).setText("" + station.name );
        ImageView logoImage = dialogView.findViewById(R.id.imgIco);
        Glide.with(context).load("" + station.logoUrl).into(logoImage);

        final CheckBox oneTime = dialogView.findViewById(R.id.rdOneTime);
        final CheckBox mon = dialogView.findViewById(R.id.rdMon);
        final CheckBox tue = dialogView.findViewById(R.id.rdTue);
        final CheckBox wed = dialogView.findViewById(R.id.rdWed);
        final CheckBox thu = dialogView.findViewById(R.id.rdThu);
        final CheckBox fri = dialogView.findViewById(R.id.rdFri);
        final CheckBox sat = dialogView.findViewById(R.id.rdSat);
        final CheckBox sun = dialogView.findViewById(R.id.rdSun);
        final TextView timeText = dialogView.findViewById(R.id.editTextTime);

        final Reminder reminder = favoritesStore.getReminder(station);

        // A stored time is shown as is; otherwise the default is 30 minutes from now, e.g. at
        // 23:45 the default becomes "00:15". In both cases the station fields are copied onto the
        // reminder so the saved reminder points at this station.
        if (reminder.time != null) {

            timeText.setText("" + reminder.time);
            reminder.stationName = station.name;
            reminder.station = station;
            reminder.stationId = station.id;
        }
        else {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.MINUTE, 30);
            SimpleDateFormat format = new SimpleDateFormat("HH:mm");
            timeText.setText(format.format(c.getTime()));
            reminder.stationName = station.name;
            reminder.time = format.format(c.getTime());
            reminder.station = station;
            reminder.stationId = station.id;
        }

        // An empty day list means a one-time reminder, so that box starts checked.
        if (reminder.days.size() == 0)
            oneTime.setChecked(true);

        // Day codes "MON" to "SUN" tick the matching boxes. This runs before the change listener
        // is attached below, so restoring the saved state does not add the days to the list a
        // second time.
        for ( String week : reminder.days) {
            if (week.equals("MON")) {
                mon.setChecked(true);
            }
            if (week.equals("TUE")) {
                tue.setChecked(true);
            }
            if (week.equals("WED")) {
                wed.setChecked(true);
            }
            if (week.equals("THU")) {
                thu.setChecked(true);
            }
            if (week.equals("FRI")) {
                fri.setChecked(true);
            }
            if (week.equals("SAT")) {
                sat.setChecked(true);
            }
            if (week.equals("SUN")) {
                sun.setChecked(true);
            }
        }
        timeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker always opens at now plus 30 minutes, not at the reminder's saved
                // time.
                Calendar mcurrentTime = Calendar.getInstance();

                mcurrentTime.add(Calendar.MINUTE, 30);

                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);
                TimePickerDialog mTimePicker;
                mTimePicker = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        // Pads single digits so the time is always HH:mm; e.g. hour 9 and minute 5
                        // give "09:05", timeCode "09:051", and the label "09:05h".
                        String hourText = selectedHour + "";
                        String minuteText = selectedMinute + "";
                        if (hourText.length() == 1) {
                            hourText =  "0" + selectedHour;
                        }
                        if (minuteText.length() == 1) {
                            minuteText =  "0" + (selectedMinute);
                        }
                        reminder.time = hourText + ":" + minuteText;
                        reminder.timeCode = hourText + ":" + minuteText + "1";
                        timeText.setText(reminder.time + "h");
                    }
                }, hour, minute, true);//Yes 24 hour time
                mTimePicker.setTitle("Select Time");
                mTimePicker.show();

            }
        });


        // Same list object as reminder.days, so adds and removes here change the reminder
        // directly.
        final ArrayList days = reminder.days;
        CompoundButton.OnCheckedChangeListener onCheckedChange = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking one-time clears the day list and unchecks every day box. Unchecking a
                // day that was on re-enters this listener, and its else branch unchecks oneTime,
                // so oneTime is checked again at the end. Unchecking a box that is already off
                // fires no callback, so that step is skipped for such boxes.
                if (buttonView == (oneTime)){
                    if (isChecked) {
                        days.clear();
                        mon.setChecked(false);
                        tue.setChecked(false);
                        wed.setChecked(false);
                        thu.setChecked(false);
                        fri.setChecked(false);
                        sat.setChecked(false);
                        sun.setChecked(false);
                        oneTime.setChecked(true);
                    }
                } else {
                    // Any day box change ends one-time mode, so one-time and specific days are
                    // never checked together.
                    oneTime.setChecked(false);
                }
                // Each day box adds or removes its own code. A box can only switch on once before
                // it switches off again, so checkbox events alone do not put the same code in the
                // list twice.
                if (buttonView == (mon)){
                    if (isChecked)
                        days.add("MON");
                    else
                        days.remove("MON");
                }
                if (buttonView == (tue)){
                    if (isChecked)
                        days.add("TUE");
                    else
                        days.remove("TUE");
                }
                if (buttonView == (wed)){
                    if (isChecked)
                        days.add("WED");
                    else
                        days.remove("WED");
                }
                if (buttonView == (thu)){
                    if (isChecked)
                        days.add("THU");
                    else
                        days.remove("THU");
                }
                if (buttonView == (fri)){
                    if (isChecked)
                        days.add("FRI");
                    else
                        days.remove("FRI");
                }
                if (buttonView == (sat)){
                    if (isChecked)
                        days.add("SAT");
                    else
                        days.remove("SAT");
                }
                if (buttonView == (sun)){
                    if (isChecked)
                        days.add("SUN");
                    else
                        days.remove("SUN");
                }
                reminder.days = days;
            }
        };

        // Attached only after the initial state is set, so only user changes and the cascades
        // above reach the list.
        oneTime.setOnCheckedChangeListener(onCheckedChange);
        mon.setOnCheckedChangeListener(onCheckedChange);
        tue.setOnCheckedChangeListener(onCheckedChange);
        wed.setOnCheckedChangeListener(onCheckedChange);
        thu.setOnCheckedChangeListener(onCheckedChange);
        fri.setOnCheckedChangeListener(onCheckedChange);
        sat.setOnCheckedChangeListener(onCheckedChange);
        sun.setOnCheckedChangeListener(onCheckedChange);



        Button skipButton = dialogView.findViewById(R.id.btnCancel);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog; nothing is scheduled or saved, though the
                // in-memory reminder may already hold edited values.
                if (reminderDialog != null)
                    reminderDialog.dismiss();

            }
        });

        Button doneButton = dialogView.findViewById(R.id.btnSet);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The time label must contain a colon before saving; both the default and the
                // picked time are written as HH:mm, so this normally passes.
                if (!timeText.getText().toString().contains(":")) {
                    timeText.setError("Please Set a time for your reminder!");
                }
                else {
                    // Schedules first, passing whether this is one-time, then persists the
                    // reminder; the rebind after that updates the reminder icon tint.
                    ReminderScheduler.schedule(context, reminder, oneTime.isChecked());
                    favoritesStore.saveReminder(reminder);
                    notifyDataSetChanged();

                    Toast.makeText(context, "Reminder Set!", Toast.LENGTH_SHORT).show();

                    if (reminderDialog != null)
                        reminderDialog.dismiss();
                }
            }
        });

        builder.setView(dialogView);

        reminderDialog = builder.show();
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id 0.
        return 0;
    }

    // Rows named "AD" are ad headers (view type 0)
    @Override
    public int getItemViewType(int position) {
        // A row is a station card unless its name is exactly "AD"; this requires each entry's name
        // to be non-null.
        if (!displayedStations.get(position).name.equals("AD"))
            return 1;
        else
            return 0;
    }

    /**
     * Reloads favourites and compares ids; a favourite with a null id ends the search with false,
     * so favourites after it are not checked.
     */
    public boolean isFavorite(Station station) {
        this.favoriteStations = favoritesStore.getFavorites();

        for (Station favorite : favoriteStations) {
            if (favorite.id == null)
                return false;

            if (favorite.id.equals(station.id))
                return true;
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return displayedStations.size();
    }

    /**
     * Appends only stations whose id is not already displayed, e.g. displayed ids {1,2} and new
     * ids {2,3} add only 3. Ids in newStations are not compared with each other, and every
     * displayed station needs a non-null id because equals is called on it.
     */
    public void addStations(ArrayList<Station> newStations) {
        ArrayList<Station> newOnes = new ArrayList<>();
        for (Station newStation : newStations) {
            boolean exists = false;
            for (Station shown : displayedStations) {
                if (shown.id.equals(newStation.id))
                    exists = true;
            }

            if (!exists) newOnes.add(newStation);
        }
        // Appends in the order of newStations, then rebinds every row.
        displayedStations.addAll(newOnes);
        notifyDataSetChanged();
    }

    public void updateStations(ArrayList<Station> newStations) {
        // Replaces the displayed list by reference without copying, so later changes to
        // newStations by the caller show up on the next bind.
        displayedStations = newStations ;
        notifyDataSetChanged();
    }


    /**
     * Caches the card's views once per inflated row so binding does not look them up again.
     */
    public static class StationViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView frequencyText;
        ImageView logoImage;
        ImageView favoriteIcon;
        ImageView reminderIcon;
        CardView cardContainer;

        public StationViewHolder(View v) {
            super(v);
            nameText = v.findViewById(R.id.txtStationName);
            frequencyText = v.findViewById(R.id.txtStationFrequency);
            favoriteIcon = v.findViewById(R.id.imgFav);
            logoImage = v.findViewById(R.id.imgIco);
            reminderIcon = v.findViewById(R.id.imgReminder);
            // Looked up through itemView, which is the same view v passed to super.
            cardContainer = itemView.findViewById(R.id.card_container);

        }
    }

    /**
     * Holds the header label and the ad view of an ad row; the ad is loaded on each bind, not
     * here.
     */
    public static class AdHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView headerText;
        AdView adView;

        public AdHeaderViewHolder(View v) {
            super(v);
            headerText = v.findViewById(R.id.txtHeader);
            adView = v.findViewById(R.id.adView);
        }
    }
}
