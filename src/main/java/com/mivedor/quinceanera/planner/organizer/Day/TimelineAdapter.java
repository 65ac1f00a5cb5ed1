/*
 * Feeds a RecyclerView on the Timeline screen from a list of string-keyed maps. Each row's "type"
 * entry picks one of three layouts: a weather header with two weather tabs, a date title, or an
 * event row. getItemViewType turns the type into an int, onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder fills it. The adapter casts its context to Timeline throughout and
 * reads that activity's forecastMap, condition-code lists, mode and formatting helpers, so it must
 * be built with a Timeline instance. Choosing a tab writes the choice back to Timeline and asks it
 * to reload, and setItems swaps the list and redraws every row.
 */
package com.mivedor.quinceanera.planner.organizer.Day;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.Timestamp;
import com.mivedor.quinceanera.planner.organizer.CommonUtils;
import com.mivedor.quinceanera.planner.organizer.Logger;
import com.mivedor.quinceanera.planner.organizer.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimelineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Row data, one map per row. A null list is allowed and getItemCount then reports zero. Event
     * rows are read for "time", "title" and "notes", and date rows for "title".
     */
    private List<Map<String, Object>> items = null;
    /**
     * Cast to Timeline wherever activity state or helpers are needed, so any other Context type
     * throws ClassCastException on bind or tap.
     */
    Context context;
    String tag = "TimelineAdapter";

    /**
     * One helper instance shared by all holders, used for localized text, color settings, fonts
     * and tab and button styling.
     */
    CommonUtils uiHelper = new CommonUtils();

    /**
     * Stores the given list reference as is. Later changes should go through setItems so the view
     * is told to redraw.
     */
    public TimelineAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemViewType(int position) {
        // A missing "type" or any value other than "header" or "date" gives 1 (event row).
        // "header" gives 2 and "date" gives 3. These codes must stay in step with
        // onCreateViewHolder and onBindViewHolder.
        if (items.get(position).get("type") != null) {
            if (items.get(position).get("type").toString().equals("header")) {
                return 2;
            } else if (items.get(position).get("type").toString().equals("date")) {
                return 3;
            }
        }
        return 1;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than throwing.
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder's view type, which came from getItemViewType for this position,
        // so each cast below matches the class onCreateViewHolder made.
        if (holder.getItemViewType() == 1) {
            EventViewHolder timelineHolder = (EventViewHolder) holder;
            // "time" is turned into text with toString, so it must be present on every event row.
            // Title and notes go through getLocalizedText instead.
            timelineHolder.timeText.setText(items.get(position).get("time").toString());
            timelineHolder.titleText.setText(uiHelper.getLocalizedText(items.get(position).get("title"),context));
            timelineHolder.notesText.setText(uiHelper.getLocalizedText(items.get(position).get("notes"),context));
            // Holders are recycled, so both connector lines are made visible again before the
            // checks below. Otherwise a line hidden for an earlier row would stay hidden.
            timelineHolder.upLine.setVisibility(View.VISIBLE);
            timelineHolder.downLine.setVisibility(View.VISIBLE);
            // The stored color setting has no leading '#', so one is added. Color.parseColor
            // throws IllegalArgumentException if the setting is not a valid hex color.
            timelineHolder.timeText.setTextColor(Color.parseColor("#"+uiHelper.getColorSetting("navbarTextColor",context)));
            timelineHolder.upLine.setBackgroundColor(Color.parseColor("#"+uiHelper.getColorSetting("navbarTextColor",context)));
            timelineHolder.downLine.setBackgroundColor(Color.parseColor("#"+uiHelper.getColorSetting("navbarTextColor",context)));
            //hide the connector lines at the start and end of a section
            if ((position > 1 && items.get(position-1).get("type") != null && items.get(position-1).get("type").toString().equals("date")) || position <= 1) {
                // Example list [header, date, A, B, date, C]: A at 2 follows a date row, so its up
                // line is hidden. B at 3 follows A and keeps it. Rows at 0 or 1 never show an up
                // line.
                timelineHolder.upLine.setVisibility(View.INVISIBLE);
            }
            if ((position < (items.size()-1) && items.get(position+1).get("type") != null && items.get(position+1).get("type").toString().equals("date")) || position >= (items.size()-1)) {
                // Continuing the example, B's next row is a date, so its down line is hidden. C at
                // 5 is the last row and hides it too, while A keeps its down line.
                timelineHolder.downLine.setVisibility(View.INVISIBLE);
            }

        } else if (holder.getItemViewType() == 3) {
            // Date rows show "title" as plain text, not localized, so "title" must be present.
            TitleViewHolder titleHolder = (TitleViewHolder) holder;
            titleHolder.titleText.setText(items.get(position).get("title").toString());
            uiHelper.setFont(titleHolder.titleText,"recoleta-m",context);
        }

        else if (holder.getItemViewType() == 2) {
            // The header layout must already contain tabs at positions 0 and 1, because both
            // labels are set on every bind.
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tabs.getTabAt(0).setText(
                    "☀️ " + context.getResources().getString(R.string.Good_weather)
            );
            headerHolder.tabs.getTabAt(1).setText(
                    "🌧️ " + context.getResources().getString(R.string.Bad_weather)
            );
            // The custom tab views only exist after the first bind. A tab that already has a
            // TextView is restyled by selection (dark and demi when selected, light gray and
            // regular otherwise). A tab without one gets a freshly inflated selected or
            // not-selected view.
            if (headerHolder.tabs.getTabCount() == 2) {
                for (int i = 0; i < headerHolder.tabs.getTabCount(); i++) {
                    TextView tabTextview = null;
                    if (headerHolder.tabs.getTabAt(i).getCustomView() != null) {
                        tabTextview = (TextView) headerHolder.tabs.getTabAt(i).getCustomView();
                        if (tabTextview != null) {
                            if (headerHolder.tabs.getSelectedTabPosition() == i) {
                                tabTextview.setTextColor(context.getResources().getColor(R.color.darkText));
                                uiHelper.setFont(tabTextview,"demi" ,context);
                            } else {
                                tabTextview.setTextColor(context.getResources().getColor(R.color.lightGray));
                                uiHelper.setFont(tabTextview,"regular",context);
                            }
                        }
                    } else {
                        if (headerHolder.tabs.getSelectedTabPosition() == i) {
                            // Inflated with no parent because setCustomView below attaches the
                            // view to the tab.
                            tabTextview = (TextView) LayoutInflater.from(context).inflate(R.layout.tab_textview_selected, null);
                            uiHelper.setFont(tabTextview,"demi",context);
                        } else {
                            tabTextview = (TextView) LayoutInflater.from(context).inflate(R.layout.tab_textview_notselected, null);
                            uiHelper.setFont(tabTextview,"regular",context);
                        }
                        headerHolder.tabs.getTabAt(i).setCustomView(tabTextview);
                    }
                }
            }

            // The forecast is shown only when forecastMap exists, has nonzero longitude and
            // latitude, and has a temperature. For example, a longitude stored as "0" parses to 0
            // and drops to the "location not set" branch. Values are parsed from toString, so
            // numbers and numeric strings both work.
            if (((Timeline)context).forecastMap != null && ((Timeline)context).forecastMap.get("eventLongitude") != null && Float.parseFloat(((Timeline)context).forecastMap.get("eventLongitude").toString()) != 0 && ((Timeline)context).forecastMap.get("eventLatitude") != null && Float.parseFloat(((Timeline)context).forecastMap.get("eventLatitude").toString()) != 0 && ((Timeline)context).forecastMap.get("temperature") != null) {
                headerHolder.conditionsTextView.setTextColor(Color.argb(255,255,255,255));
                headerHolder.temperatureTextView.setTextColor(Color.argb(255,255,255,255));
                if (((Timeline)context).forecastMap.get("weddingDate") != null) {
                    Logger.log(tag,"forecastMap:" + ((Timeline)context).forecastMap.get("weddingDate"));
                    // weddingDate is either a Firebase Timestamp or a number of milliseconds in
                    // any form Double.parseDouble accepts. For example, 1234.0 becomes a Date 1234
                    // ms after the epoch. Both paths format with the "wedding" style.
                    if (((Timeline)context).forecastMap.get("weddingDate") instanceof Timestamp) {
                        headerHolder.dateTextView.setText(((Timeline)context).formatDate(((Timestamp) ((Timeline)context).forecastMap.get("weddingDate")).toDate(), "wedding"));
                    } else {
                        Logger.log(tag,"adapter weddingDate:" + ((Timeline)context).forecastMap.get("weddingDate"));
                        Date date = new Date((long) Double.parseDouble(((Timeline) context).forecastMap.get("weddingDate").toString()));
                        headerHolder.dateTextView.setText(((Timeline)context).formatDate(date, "wedding"));
                    }
                }
                // The condition code is checked against Timeline's lists in a fixed order: sun,
                // cloudy, rain, snow, thunder, storm. The first match picks the icon, and a code
                // in none of them shows the cloudy icon. Glide loads the drawable into the
                // ImageView through a DrawableImageViewTarget.
                if (((Timeline)context).sunnyCodes.contains(((Timeline)context).forecastMap.get("conditionsCode"))) {
                    Glide.with(context).load(R.drawable.weather_sun).placeholder(R.drawable.weather_sun).into(new com.bumptech.glide.request.target.DrawableImageViewTarget(headerHolder.weatherImageView));
                } else if (((Timeline)context).cloudyCodes.contains(((Timeline)context).forecastMap.get("conditionsCode"))) {
                    Glide.with(context).load(R.drawable.weather_cloudy).placeholder(R.drawable.weather_cloudy).into(new com.bumptech.glide.request.target.DrawableImageViewTarget(headerHolder.weatherImageView));
                } else if (((Timeline)context).rainCodes.contains(((Timeline)context).forecastMap.get("conditionsCode"))) {
                    Glide.with(context).load(R.drawable.weather_rain).placeholder(R.drawable.weather_rain).into(new com.bumptech.glide.request.target.DrawableImageViewTarget(headerHolder.weatherImageView));
                } else if (((Timeline)context).snowCodes.contains(((Timeline)context).forecastMap.get("conditionsCode"))) {
                    Glide.with(context).load(R.drawable.weather_snow).placeholder(R.drawable.weather_snow).into(new com.bumptech.glide.request.target.DrawableImageViewTarget(headerHolder.weatherImageView));
                } else if (((Timeline)context).thunderCodes.contains(((Timeline)context).forecastMap.get("conditionsCode"))) {
                    Glide.with(context).load(R.drawable.weather_thunder).placeholder(R.drawable.weather_thunder).into(new com.bumptech.glide.request.target.DrawableImageViewTarget(headerHolder.weatherImageView));
                } else if (((Timeline)context).stormCodes.contains(((Timeline)context).forecastMap.get("conditionsCode"))) {
                    Glide.with(context).load(R.drawable.weather_storm).placeholder(R.drawable.weather_storm).into(new com.bumptech.glide.request.target.DrawableImageViewTarget(headerHolder.weatherImageView));
                } else {
                    Glide.with(context).load(R.drawable.weather_cloudy).placeholder(R.drawable.weather_cloudy).into(new com.bumptech.glide.request.target.DrawableImageViewTarget(headerHolder.weatherImageView));
                }
                headerHolder.conditionsTextView.setText(uiHelper.getLocalizedText(((Timeline)context).forecastMap.get("conditions"), context));
                headerHolder.temperatureTextView.setText(((Timeline)context).formatTemperature(((Timeline)context).forecastMap.get("temperature").toString()));
                // Built as minmax1 + min + minmax2 + max + minmax3. The outer check covers only
                // "temperature", so "temperatureMin" and "temperatureMax" must also be present
                // whenever this branch runs.
                headerHolder.minMaxTextView.setText(context.getResources().getString(R.string.minmax1) + ((Timeline) context).formatTemperature(((Timeline) context).forecastMap.get("temperatureMin").toString()) + context.getResources().getString(R.string.minmax2) + ((Timeline) context).formatTemperature(((Timeline) context).forecastMap.get("temperatureMax").toString()) + context.getResources().getString(R.string.minmax3));
            } else {
                // Without a usable location, the text turns light gray, the cloudy icon shows, and
                // the temperature and min/max fields get fixed placeholder text.
                headerHolder.conditionsTextView.setTextColor(context.getResources().getColor(R.color.lightGrayColor));
                headerHolder.temperatureTextView.setTextColor(context.getResources().getColor(R.color.lightGrayColor));
                Glide.with(context).load(R.drawable.weather_cloudy).placeholder(R.drawable.weather_cloudy).into(new com.bumptech.glide.request.target.DrawableImageViewTarget(headerHolder.weatherImageView));
                headerHolder.conditionsTextView.setText(R.string.Location_not_set);
                headerHolder.temperatureTextView.setText("-°C / -°F");
                headerHolder.minMaxTextView.setText("");
            }
            // Runs on every bind after the custom tab views above exist, followed by the location
            // button's rounded styling.
            uiHelper.styleTabLayout(headerHolder.tabs, context);
            uiHelper.styleRoundedButton(headerHolder.locationButton, 10);

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Mirrors getItemViewType: 2 gives the header, 3 gives the date title, and 1 or any other
        // value falls back to the event layout.
        if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.timeline_item_header, parent, false);
            return new HeaderViewHolder(view);
        } else if (viewType == 3) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item_title, parent, false);
            return new TitleViewHolder(view);
        }

        else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.timeline_item_event, parent, false);
            return new EventViewHolder(view);
        }
    }

    /**
     * Holds an event row's views and sets up its click handlers once, at creation. Both the row
     * container and the forward button open the Event screen with that row's map.
     */
    public class EventViewHolder extends RecyclerView.ViewHolder {


        TextView upLine;
        TextView titleText;
        TextView downLine;
        TextView notesText;
        TextView timeText;
        ImageButton forwardButton;
        RelativeLayout container;

        public EventViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.view);
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps do nothing while Timeline.mode is 1, or at RecyclerView.NO_POSITION. The
                    // row map is cast to HashMap, so the list must hold HashMap instances or the tap
                    // throws ClassCastException.
                    if (((Timeline)context).mode != 1) {
                        if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                            Intent intent = new Intent(context, Event.class);
                            // The position is read at tap time, not bind time, so the map sent is
                            // the one at the row's current place in the list.
                            intent.putExtra("eventMap", (HashMap) items.get(getAdapterPosition()));
                            context.startActivity(intent);
                        }
                    }
                }
            });
            upLine = view.findViewById(R.id.upLine);
            timeText = view.findViewById(R.id.time);
            downLine = view.findViewById(R.id.downLine);
            titleText = view.findViewById(R.id.title);
            notesText = view.findViewById(R.id.notes);
            forwardButton = view.findViewById(R.id.forward);
            // Same behavior as tapping the row container, including the mode check and the
            // NO_POSITION check.
            forwardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (((Timeline)context).mode != 1) {
                        if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                            Intent intent = new Intent(context, Event.class);
                            intent.putExtra("eventMap", (HashMap) items.get(getAdapterPosition()));
                            context.startActivity(intent);
                        }
                    }
                }
            });
        }
    }

    /**
     * Holds the single text view used for date section titles.
     */
    public class TitleViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;

        public TitleViewHolder(View view) {
            super(view);
            titleText = view.findViewById(R.id.title);
        }
    }

    /**
     * Holds the weather header's views. Its click and tab listeners are attached once, here, and
     * read Timeline state only when they fire.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        Button locationButton;
        ImageButton weatherLinkButton;
        ImageView weatherImageView;
        TabLayout tabs;
        TextView dateTextView;
        TextView conditionsTextView;
        TextView temperatureTextView;
        TextView minMaxTextView;
        LinearLayout container;
        LinearLayout forecastBackgroundLayout;
        public HeaderViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.view);
            forecastBackgroundLayout = view.findViewById(R.id.forecastBackgroundLayout);
            weatherImageView = view.findViewById(R.id.weatherImageView);
            dateTextView = view.findViewById(R.id.dateTextView);
            conditionsTextView = view.findViewById(R.id.conditionsTextView);
            temperatureTextView = view.findViewById(R.id.temperatureTextView);
            minMaxTextView = view.findViewById(R.id.minMaxTextView);

            locationButton = view.findViewById(R.id.locationButton);
            // Sends Timeline's forecastMap as it is at click time to the ForecastLocation screen.
            locationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, ForecastLocation.class);
                    intent.putExtra("forecastMap", ((Timeline)context).forecastMap);
                    context.startActivity(intent);
                }
            });
            weatherLinkButton = view.findViewById(R.id.weatherLinkButton);
            // Opens a fixed web page through ACTION_VIEW, leaving it to whatever app handles the
            // link.
            weatherLinkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://developer.apple.com/weatherkit/data-source-attribution/"));
                    context.startActivity(browserIntent);
                }
            });

            tabs = view.findViewById(R.id.tabs);
            // Restyles every tab's custom view by the new selection. It then stores the selected
            // position in Timeline.selectedTab, clears Timeline.loaded, and calls reloadTimeline,
            // in that order. Tabs without a custom view yet are skipped here and styled on the
            // next bind.
            tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    for (int i = 0; i < tabs.getTabCount(); i++) {
                        if (tabs.getTabAt(i).getCustomView() != null) {
                            TextView tabTextview = (TextView) tabs.getTabAt(i).getCustomView();
                            if (tabTextview != null) {
                                if (tabs.getSelectedTabPosition() == i) {
                                    tabTextview.setTextColor(context.getResources().getColor(R.color.darkText));
                                    uiHelper.setFont(tabTextview,"demi",context);
                                } else {
                                    tabTextview.setTextColor(context.getResources().getColor(R.color.lightGray));
                                    uiHelper.setFont(tabTextview,"regular",context);
                                }
                            }
                        }
                    }
                    ((Timeline) TimelineAdapter.this.context).selectedTab = tabs.getSelectedTabPosition();
                    ((Timeline)context).loaded = false;
                    ((Timeline)context).reloadTimeline();
                }

                // The restyling loop in onTabSelected already covers the tab being unselected, so
                // reselect and unselect need no work.
                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }
            });
        }
    }

    /**
     * Replaces the list reference and calls notifyDataSetChanged. Every row rebinds, including the
     * header, which reads forecastMap and the tab state again.
     */
    public void setItems(List<Map<String, Object>> newItems) {
        this.items = newItems;
        notifyDataSetChanged();
    }
}
