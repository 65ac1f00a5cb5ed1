/*
 * Feeds the home screen's RecyclerView from a list of string-keyed maps, where each map's "type"
 * entry picks one of five row layouts: section title, task, payment, notification card or plain
 * menu item. Binding reads each row's fields from its map and combines them with state held on the
 * owning HomeFragment, such as userId, currency, numberFormat, budget and guestCount. Row clicks
 * open other screens, flip a task or payment between done and not done in Firestore, log the user
 * out, or open a social-network chooser. A new list reaches the adapter through setItems, which
 * redraws every row.
 */
package com.mivedor.quinceanera.planner.organizer.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.FieldValue;
import com.mivedor.quinceanera.planner.organizer.CommonUtils;
import com.mivedor.quinceanera.planner.organizer.Logger;
import com.mivedor.quinceanera.planner.organizer.Administration.Design;
import com.mivedor.quinceanera.planner.organizer.Guests.Guests;
import com.mivedor.quinceanera.planner.organizer.Payments.Payment;
import com.mivedor.quinceanera.planner.organizer.R;
import com.mivedor.quinceanera.planner.organizer.Tasks.Task;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The view type numbers 1 to 5 form one contract across getItemViewType, onCreateViewHolder and
 * onBindViewHolder, so a new or renumbered type has to be changed in all three places or a holder
 * will be cast to the wrong class.
 */
public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * May stay null until a list is supplied. getItemCount then reports 0, so RecyclerView never
     * asks for a type or a binding. The holders' click listeners read this field at click time, so
     * after setItems they index into the new list.
     */
    private List<Map<String, Object>> items = null;
    Context context;
    /**
     * Log tag used when a Firestore status update fails.
     */
    String tag = "HomeAdapter";
    /**
     * Source of per-user state read during binding and clicks: userId, preferences, firestore,
     * eventId, analytics and the number and currency formatting. NotificationHolder also writes
     * its tipped flag and calls buildHomeItems on it.
     */
    HomeFragment fragment;

    /**
     * One helper instance shared by all binding and click code for fonts, date formatting,
     * drawable lookup, localized text and opening other screens.
     */
    CommonUtils utils = new CommonUtils();

    public HomeAdapter(HomeFragment fragment, Context context, List<Map<String, Object>> items) {
        this.fragment = fragment;
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of throwing, so the adapter can be attached before
        // any data exists.
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    // Maps the item's "type" to a view type; anything unknown is a plain home item
    @Override
    public int getItemViewType(int position) {
        // Example: a map whose "type" is "payment" gives 3; "budget" or any other unknown string
        // gives 4, which onCreateViewHolder's else branch turns into a home_item row. Every map
        // needs a non-null "type", because toString on a missing entry throws a
        // NullPointerException.
        if (items.get(position).get("type").toString().equals("title")) {
            return 1;
        } else if (items.get(position).get("type").toString().equals("task")) {
            return 2;
        } else if (items.get(position).get("type").toString().equals("payment")) {
            return 3;
        } else if (items.get(position).get("type").toString().equals("notificationSection")) {
            return 5;
        }
        return 4;
    }

    /**
     * Branches on the holder's view type and casts it to the matching holder class made in
     * onCreateViewHolder. Each branch first resets colours, visibility and alpha and only then
     * changes them for the item, because RecyclerView reuses holders and a view would otherwise
     * keep the look of the item it showed last.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder.getItemViewType() == 1) {
            TitleHolder titleHolder = (TitleHolder) holder;
            titleHolder.title.setText(items.get(position).get("title").toString());
            // The tag card starts hidden and is shown only when specialTag is "new" and the stored
            // profile counter under the key title + "new" is below 10. Example: a title "Budget"
            // reads the counter "Budgetnew"; a value of 9 shows the tag, 10 keeps it hidden. A
            // missing specialTag skips the check.
            titleHolder.specialTagCard.setVisibility(View.GONE);
            if (items.get(position).get("specialTag") != null && items.get(position).get("specialTag").toString().equals("new")) {
                if (utils.getProfileInt(items.get(position).get("title").toString() + "new", context) < 10) {
                    titleHolder.specialTag.setText(context.getResources().getString(R.string.New));
                    titleHolder.specialTagCard.setVisibility(View.VISIBLE);
                }
            }
            utils.setFont(titleHolder.title, "recoleta-m", context);
            utils.setFont(titleHolder.specialTag, "regular", context);
        } else if (holder.getItemViewType() == 2) {
            TaskHolder taskHolder = (TaskHolder) holder;
            Date currentDate = new Date();
            // The "date" entry must hold a java.util.Date. Any other type fails this cast, and a
            // null date makes Calendar.setTime throw.
            Date itemDate = (Date) items.get(position).get("date");
            Calendar itemDateCalendar = Calendar.getInstance();
            Calendar currentDateCalendar = Calendar.getInstance();
            currentDateCalendar.setTime(currentDate);
            itemDateCalendar.setTime(itemDate);
            taskHolder.date.setTextColor(context.getResources().getColor(R.color.lightGray));
            taskHolder.date.setText(utils.capitalize(utils.formatDate(itemDate, context)));
            // A row is marked overdue in pink only when its date is earlier than now and falls on
            // another calendar day. Both day-of-year and year are compared. Example: a date of
            // yesterday evening turns pink, while a date of this morning viewed in the afternoon
            // is the same day and stays light gray. The same day-of-year in an earlier year
            // differs by YEAR and still counts as overdue.
            if (currentDateCalendar.get(Calendar.DAY_OF_YEAR) != itemDateCalendar.get(Calendar.DAY_OF_YEAR) || currentDateCalendar.get(Calendar.YEAR) != itemDateCalendar.get(Calendar.YEAR)) {
                if (currentDate.getTime() > itemDate.getTime()) {
                    taskHolder.date.setTextColor(context.getResources().getColor(R.color.pinkColor));
                }
            }
            // "icon" holds a drawable name resolved through utils.getDrawableId. "color" is stored
            // without the leading '#', so one is prepended; Color.parseColor throws
            // IllegalArgumentException if the result is not a valid colour string.
            taskHolder.categoryButton.setImageResource(utils.getDrawableId(items.get(position).get("icon").toString(), context));
            taskHolder.categoryButton.setBackgroundColor(Color.parseColor("#" + items.get(position).get("color")));
            taskHolder.doneButton.setVisibility(View.GONE);
            taskHolder.title.setText(utils.getLocalizedText(items.get(position).get("title"), context));
            utils.setFont(taskHolder.title, "regular", context);
            utils.setFont(taskHolder.date, "regular", context);
            // For userId 1 the forward arrow is hidden with INVISIBLE instead of GONE, so it keeps
            // its space and the row's layout does not shift.
            if (fragment.userId == 1) {
                taskHolder.forwardButton.setVisibility(View.INVISIBLE);
            }
            // A white SRC_ATOP filter recolours the icon's drawn pixels so it stands out against
            // the category colour set as background above.
            taskHolder.categoryButton.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);
        } else if (holder.getItemViewType() == 3) {
            PaymentHolder paymentHolder = (PaymentHolder) holder;
            Date currentDate = new Date();
            Date itemDate = (Date) items.get(position).get("date");
            Calendar itemDateCalendar = Calendar.getInstance();
            Calendar currentDateCalendar = Calendar.getInstance();
            currentDateCalendar.setTime(currentDate);
            itemDateCalendar.setTime(itemDate);
            paymentHolder.date.setTextColor(context.getResources().getColor(R.color.lightGray));
            paymentHolder.date.setText(utils.capitalize(utils.formatDate(itemDate, context)));
            if (currentDateCalendar.get(Calendar.DAY_OF_YEAR) != itemDateCalendar.get(Calendar.DAY_OF_YEAR) || currentDateCalendar.get(Calendar.YEAR) != itemDateCalendar.get(Calendar.YEAR)) {
                if (currentDate.getTime() > itemDate.getTime()) {
                    paymentHolder.date.setTextColor(context.getResources().getColor(R.color.pinkColor));
                }
            }
            // When something has been paid, the date text becomes two lines: the formatted date,
            // then the Already_paid string followed by the paid amount in fragment.numberFormat
            // and fragment.currency. The "paid" entry must be present and numeric here, or
            // parseFloat throws.
            if (Float.parseFloat(items.get(position).get("paid").toString()) > 0) {
                paymentHolder.date.setText(utils.capitalize(utils.formatDate(itemDate, context)) + "\n" + context.getString(R.string.Already_paid__) + fragment.numberFormat.format(Double.parseDouble(items.get(position).get("paid").toString())) + " " + fragment.currency);
            }
            paymentHolder.categoryButton.setImageResource(utils.getDrawableId(items.get(position).get("icon").toString(), context));
            paymentHolder.categoryButton.setBackgroundColor(Color.parseColor("#" + items.get(position).get("color")));
            paymentHolder.doneButton.setVisibility(View.GONE);
            paymentHolder.title.setText(utils.getLocalizedText(items.get(position).get("title"), context));
            // The amount due comes from "pay", parsed as a double so numberFormat can apply its
            // grouping and decimals.
            paymentHolder.amount.setText(fragment.numberFormat.format(Double.parseDouble(items.get(position).get("pay").toString())));
            paymentHolder.currency.setText(fragment.currency);
            paymentHolder.title.setTextColor(context.getResources().getColor(R.color.darkText));
            paymentHolder.amount.setTextColor(context.getResources().getColor(R.color.darkText));
            paymentHolder.categoryButton.setAlpha(1.0f);
            // The row counts as settled when "pay" and "paid" parse to the same float. "500" and
            // "500.0" both give 500.0 and match, while a "paid" of 499.99 does not. A settled row
            // shows the done mark, gray title and amount and a 0.7-alpha icon. The reset just
            // above brings recycled rows back to the unpaid look first.
            if (Float.parseFloat(items.get(position).get("pay").toString()) == Float.parseFloat(items.get(position).get("paid").toString())) {
                paymentHolder.doneButton.setVisibility(View.VISIBLE);
                paymentHolder.title.setTextColor(context.getResources().getColor(R.color.grayColor));
                paymentHolder.amount.setTextColor(context.getResources().getColor(R.color.grayColor));
                paymentHolder.categoryButton.setAlpha(0.7f);
            }
            utils.setFont(paymentHolder.title, "regular", context);
            utils.setFont(paymentHolder.date, "regular", context);
            utils.setFont(paymentHolder.amount, "demi", context);
            utils.setFont(paymentHolder.currency, "demi", context);
            if (fragment.userId == 1) {
                paymentHolder.forwardButton.setVisibility(View.INVISIBLE);
            }
            paymentHolder.categoryButton.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);
        } else if (holder.getItemViewType() == 4) {
            HomeItemHolder itemHolder = (HomeItemHolder) holder;
            itemHolder.title.setText(utils.getLocalizedText(items.get(position).get("title"), context));
            itemHolder.title.setTextColor(context.getResources().getColor(R.color.darkText));
            itemHolder.icon.setImageResource(utils.getDrawableId(items.get(position).get("icon").toString(), context));
            // The alert badge is hidden by default and shown only on the "Profile" row when the
            // fragment's budget or guestCount is zero. Every home item needs a "storyboardId"
            // entry, or the check below throws.
            itemHolder.alertButton.setVisibility(View.INVISIBLE);
            utils.setFont(itemHolder.title, "demi", context);
            if (fragment.userId == 1) {
                itemHolder.forwardButton.setVisibility(View.INVISIBLE);
            }
            // Unlike task and payment icons, menu icons are tinted black.
            itemHolder.icon.setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP);
            if (items.get(position).get("storyboardId").toString().equals("Profile")) {
                if (fragment.budget == 0 || fragment.guestCount == 0) {
                    itemHolder.alertButton.setVisibility(View.VISIBLE);
                }
            }
        } else if (holder.getItemViewType() == 5) {
            NotificationHolder notificationHolder = (NotificationHolder) holder;
            // "notificationType" picks the emoji, title, body and button label for one of three
            // cards. NotificationHolder's action button routes on the same three keys.
            if (items.get(position).get("notificationType").toString().equals("invite")) {
                notificationHolder.emoji.setText("😉");
                notificationHolder.title.setText(context.getResources().getString(R.string.Organize_the_Quinceañera_with_your_relatives_and_friends));
                notificationHolder.text.setText(context.getResources().getString(R.string.Invite_your_mom_or_daughter__padrinos__friends_and_anyone_involved_in_the_planning_to_your_profile__After_that__you_will_not_worry_about_calls_and_messages_to_each_other__because_everyone_will_have_up_to_date_information_about_the_event_));
                notificationHolder.actionButton.setText(context.getResources().getString(R.string.Invite));
            } else if (items.get(position).get("notificationType").toString().equals("inviteGuest")) {
                notificationHolder.emoji.setText("📮");
                notificationHolder.title.setText(context.getResources().getString(R.string.Get_guest_confirmations));
                notificationHolder.text.setText(context.getResources().getString(R.string.Use_an_online_invitation_with_RSVP_so_your_guests_can_confirm_their_participation__At_the_same_time__you_will_have_the_exact_number_of_guests_for_your_event_));
                notificationHolder.actionButton.setText(context.getResources().getString(R.string.Invite));
            } else if (items.get(position).get("notificationType").toString().equals("tips")) {
                notificationHolder.emoji.setText("🥳");
                notificationHolder.title.setText(context.getResources().getString(R.string.Happy_Quinceañera_));
                notificationHolder.text.setText(context.getResources().getString(R.string.We_hope_the_event_went_as_planned_and_you_made_your_dream_come_true__If_our_application_helped_you__we_will_be_grateful_for_your_help_in_its_development_));
                notificationHolder.actionButton.setText(context.getResources().getString(R.string.Say_thank_you));
            }
            notificationHolder.title.setTextColor(context.getResources().getColor(R.color.darkText));
            notificationHolder.text.setTextColor(context.getResources().getColor(R.color.darkText));
            utils.setFont(notificationHolder.title, "regular", context);
            utils.setFont(notificationHolder.text, "regular", context);
            utils.setFont(notificationHolder.actionButton, "demi", context);
            // The close icon is tinted light gray so it stays less prominent than the action
            // button.
            notificationHolder.closeButton.setColorFilter(context.getResources().getColor(R.color.lightGray), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Inflates the layout for the requested view type with attachToRoot false, because
     * RecyclerView attaches the row itself. Type 4 and any unknown value fall through to home_item
     * with a HomeItemHolder, which matches getItemViewType's default.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        if (type == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_item_title, parent, false);
            return new TitleHolder(view);
        } else if (type == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tasks_item_category, parent, false);
            return new TaskHolder(view);
        } else if (type == 3) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.payments_item_category, parent, false);
            return new PaymentHolder(view);
        } else if (type == 5) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_item_notification_section, parent, false);
            return new NotificationHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_item, parent, false);
            return new HomeItemHolder(view);
        }
    }

    /**
     * Keeps the caller's list reference as is, without copying it, and signals a full data change,
     * so every visible row is bound again against the new list.
     */
    public void setItems(List<Map<String, Object>> newItems) {
        items = newItems;
        notifyDataSetChanged();
    }

    /**
     * Section header row: a title plus an optional "new" tag card, with no click handling.
     */
    public class TitleHolder extends RecyclerView.ViewHolder {

        public TitleHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            specialTagCard = itemView.findViewById(R.id.specialTagCardView);
            specialTag = itemView.findViewById(R.id.specialTag);
        }

        TextView title, specialTag;
        CardView specialTagCard;
    }

    /**
     * Menu row whose click listener, set once per holder, looks up the tapped item at click time
     * and routes on its "storyboardId".
     */
    public class HomeItemHolder extends RecyclerView.ViewHolder {

        public HomeItemHolder(View itemView) {
            super(itemView);
            rootLayout = itemView.findViewById(R.id.view);
            rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A holder with no bound position (for example during a layout change) reports
                    // NO_POSITION, so the click is dropped before it can be used as a list index.
                    if (getBindingAdapterPosition() == RecyclerView.NO_POSITION) return;
                    // Routing: "Design" opens only for userId 3, "Password" leads to log out,
                    // "Guests" opens for any userId, "SocialInspiration" opens the network
                    // chooser, and every other id opens its storyboard screen only for userId 2 or
                    // 3. For other userIds, taps on those rows do nothing.
                    if (items.get(getBindingAdapterPosition()).get("storyboardId").toString().equals("Design")) {
                        if (fragment.userId == 3) {
                            Intent intent = new Intent(context, Design.class);
                            context.startActivity(intent);
                        }
                    } else if (items.get(getBindingAdapterPosition()).get("storyboardId").toString().equals("Password")) {
                        // For userId 3 with no stored eventTitle, logging out is replaced by a
                        // prompt to set the event name. Its positive button opens the
                        // Administration "Passwords" screen, and Cancel only closes it. The dialog
                        // is not cancelable, so one of the two buttons must be pressed.
                        // fragment.getActivity() must be non-null, which needs the fragment to be
                        // attached.
                        if (fragment.userId == 3 && fragment.preferences.getString("eventTitle", "").length() == 0) {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(fragment.getActivity(), R.style.AlertDialogCustom));
                            dialog.setTitle(context.getString(R.string.Log_out)).setMessage(context.getString(R.string.You_did_not_specify_the_event_name__Without_it__you_can_t_log_in__Please_specify_it_)).setCancelable(false).setNegativeButton(context.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            }).setPositiveButton(context.getString(R.string.Specify), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    utils.presentActivity("Administration", "Passwords", context);
                                }
                            });
                            dialog.create().show();
                        } else {
                            // In every other case the user must confirm before the stored session
                            // values are cleared.
                            AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(fragment.getActivity(), R.style.AlertDialogCustom));
                            dialog.setTitle(context.getString(R.string.Log_out)).setMessage(context.getString(R.string.Are_you_sure_you_want_to_log_out_)).setCancelable(false).setNegativeButton(context.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            }).setPositiveButton(context.getString(R.string.Log_out), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Logging out clears the stored event number, the event title
                                    // and the userId (set to 0), then closes the hosting fragment.
                                    fragment.preferences.edit().putString("eventNumber", "").apply();
                                    fragment.preferences.edit().putInt("userId", 0).apply();
                                    fragment.preferences.edit().putString("eventTitle", "").apply();
                                    fragment.getActivity().finish();
                                }
                            });
                            dialog.create().show();
                        }
                    } else if (items.get(getBindingAdapterPosition()).get("storyboardId").toString().equals("Guests")) {
                        Intent intent = new Intent(context, Guests.class);
                        context.startActivity(intent);
                    } else if (items.get(getBindingAdapterPosition()).get("storyboardId").toString().equals("SocialInspiration")) {
                        // The order of this list sets the index given to the callback below: 0 is
                        // Pinterest, 1 Instagram, 2 Facebook. Reordering it means changing the
                        // index checks as well.
                        List<String> socialNetworks = new ArrayList<>();
                        socialNetworks.add("Pinterest");
                        socialNetworks.add("Instagram");
                        socialNetworks.add("Facebook");
                        new com.khoiron.actionsheets.ActionSheet(context, socialNetworks)
                                .setTitle(context.getResources().getString(R.string.Follow_us) + "\n\n" + context.getResources().getString(R.string.Choose_the_social_network))
                                .setCancelTitle(context.getResources().getString(R.string.Cancel))
                                .setColorTitle(Color.argb(255, 170, 170, 170))
                                .setColorTitleCancel(Color.argb(255, 21, 125, 249))
                                .setColorData(Color.argb(255, 21, 125, 249))
                                .setFontTitle(R.font.regular)
                                .setFontData(R.font.regular)
                                .setFontCancelTitle(R.font.demi)
                                .create(new com.khoiron.actionsheets.callback.ActionSheetCallBack() {
                                    @Override
                                    public void data(String name, int index) {

                                        // Each choice opens the account in the chosen network
                                        // through utils, logs an analytics event and sets a user
                                        // property to "Yes". Any other index does nothing.
                                        if (index == 0) {
                                            utils.openPinterest("quinceaneraapps", context);
                                            fragment.analytics.logEvent("inspiration_pinterest", null);
                                            fragment.analytics.setUserProperty("pinterest", "Yes");
                                        } else if (index == 1) {
                                            utils.openInstagram("quinceanera.apps", context);
                                            fragment.analytics.logEvent("inspiration_instagram", null);
                                            fragment.analytics.setUserProperty("instagram", "Yes");
                                        } else if (index == 2) {
                                            utils.openFacebook("quinceanera.apps", context);
                                            fragment.analytics.logEvent("inspiration_facebook", null);
                                            fragment.analytics.setUserProperty("facebook", "Yes");
                                        }
                                    }
                                });
                    } else {
                        // Fallback for all other menu rows: "storyboard" and "storyboardId" name
                        // the screen handed to utils.presentActivity, so both entries must be
                        // present.
                        if (fragment.userId == 3 || fragment.userId == 2) {
                            utils.presentActivity(items.get(getBindingAdapterPosition()).get("storyboard").toString(), items.get(getBindingAdapterPosition()).get("storyboardId").toString(), context);
                        }
                    }
                }
            });
            icon = itemView.findViewById(R.id.icon);
            title = itemView.findViewById(R.id.title);
            alertButton = itemView.findViewById(R.id.alertButton);
            forwardButton = itemView.findViewById(R.id.forward);
        }

        RelativeLayout rootLayout;
        ImageButton icon, forwardButton;
        TextView title;
        Button alertButton;
    }

    /**
     * Task row: tapping the row opens the task screen, and tapping the category icon toggles the
     * task between done and undone in Firestore.
     */
    public class TaskHolder extends RecyclerView.ViewHolder {

        public TaskHolder(View itemView) {
            super(itemView);
            rootLayout = itemView.findViewById(R.id.view);
            rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getBindingAdapterPosition() == RecyclerView.NO_POSITION) return;
                    Intent intent = new Intent(context, Task.class);
                    // The cast requires every item map to be a HashMap, which is Serializable and
                    // can be put into the Intent. Any other Map type throws ClassCastException on
                    // tap, and the map's values must also be serializable for the extra to be
                    // delivered.
                    intent.putExtra("taskMap", (HashMap<String, Object>) items.get(getBindingAdapterPosition()));
                    context.startActivity(intent);
                }
            });
            categoryButton = itemView.findViewById(R.id.categoryButton);
            categoryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getBindingAdapterPosition() == RecyclerView.NO_POSITION) return;
                    // Users with userId 1 cannot toggle. The status flips from "done" to "undone",
                    // and from anything else, including "undone", to "done". A preference flag for
                    // the direction is set to 1 before the write and stays set whether or not the
                    // write succeeds. The item must have a "status" entry.
                    if (fragment.userId != 1) {
                        String status = "done";
                        if (items.get(getBindingAdapterPosition()).get("status").toString().equals("done")) {
                            status = "undone";
                            fragment.preferences.edit().putInt("taskMarkedUndone", 1).apply();
                        } else {
                            fragment.preferences.edit().putInt("taskMarkedDone", 1).apply();
                        }
                        // Writes to events/event<eventId>/tasks/<id>, setting the new status and
                        // "completed" to the server timestamp in both directions. Firestore's
                        // update fails if the document does not exist, and failures are only
                        // logged. The local item map is not changed here, so the row keeps its old
                        // look until new items arrive.
                        fragment.firestore.collection("events")
                                .document("event" + fragment.eventId)
                                .collection("tasks")
                                .document(items.get(getBindingAdapterPosition()).get("id").toString())
                                .update("status", status, "completed", FieldValue.serverTimestamp())
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void result) {

                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        Logger.debug(tag, "Error updating document", e);
                                    }
                                });
                    }
                }
            });
            doneButton = itemView.findViewById(R.id.doneButton);
            title = itemView.findViewById(R.id.title);
            date = itemView.findViewById(R.id.date);
            forwardButton = itemView.findViewById(R.id.forward);
        }

        RelativeLayout rootLayout;
        ImageButton categoryButton, forwardButton, doneButton;

        TextView title, date;
    }

    /**
     * Payment row: tapping the row opens the payment screen, and tapping the category icon toggles
     * the payment between fully paid and unpaid in Firestore.
     */
    public class PaymentHolder extends RecyclerView.ViewHolder {

        public PaymentHolder(View itemView) {
            super(itemView);
            rootLayout = itemView.findViewById(R.id.view);
            rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getBindingAdapterPosition() == RecyclerView.NO_POSITION) return;
                    Intent intent = new Intent(context, Payment.class);
                    // Same HashMap cast as the task row, so payment maps must be HashMap instances
                    // too.
                    intent.putExtra("paymentMap", (HashMap<String, Object>) items.get(getBindingAdapterPosition()));
                    context.startActivity(intent);
                }
            });
            categoryButton = itemView.findViewById(R.id.categoryButton);
            categoryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getBindingAdapterPosition() == RecyclerView.NO_POSITION) return;
                    // A payment counts as settled when "paid" exists and is not below "pay". A
                    // settled payment is reset to paid 0 with wasPaid false; otherwise paid is set
                    // to the full "pay" with wasPaid true. Example: pay 500 and paid 200 becomes
                    // paid 500; pay 500 and paid 500 becomes paid 0. A missing "paid" counts as
                    // unpaid.
                    if (fragment.userId != 1) {
                        Boolean wasPaid = false;
                        float paid = 0;
                        if (items.get(getBindingAdapterPosition()).get("paid") != null && !(Float.parseFloat(items.get(getBindingAdapterPosition()).get("paid").toString()) < Float.parseFloat(items.get(getBindingAdapterPosition()).get("pay").toString()))) {
                            fragment.preferences.edit().putInt("paymentMarkedUnpdaid", 1).apply();
                        } else {
                            paid = Float.parseFloat(items.get(getBindingAdapterPosition()).get("pay").toString());
                            wasPaid = true;
                            fragment.preferences.edit().putInt("paymentMarkedPaid", 1).apply();
                        }
                        // Writes paid, wasPaid and a server "completed" timestamp to
                        // events/event<eventId>/payments/<id>. As with tasks, success does nothing
                        // locally and failure is only logged.
                        fragment.firestore.collection("events")
                                .document("event" + fragment.eventId)
                                .collection("payments")
                                .document(items.get(getBindingAdapterPosition()).get("id").toString())
                                .update("paid", paid, "wasPaid", wasPaid, "completed", FieldValue.serverTimestamp())
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void result) {

                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        Logger.debug(tag, "Error updating document", e);
                                    }
                                });
                    }
                }
            });
            doneButton = itemView.findViewById(R.id.doneButton);
            title = itemView.findViewById(R.id.title);
            date = itemView.findViewById(R.id.date);
            amount = itemView.findViewById(R.id.amount);
            currency = itemView.findViewById(R.id.currency);
            forwardButton = itemView.findViewById(R.id.forward);
        }

        RelativeLayout rootLayout;
        ImageButton categoryButton, forwardButton, doneButton;

        TextView title, date, amount, currency;
    }

    /**
     * Dismissable notification card with an action button whose target depends on the item's
     * "notificationType".
     */
    public class NotificationHolder extends RecyclerView.ViewHolder {

        public NotificationHolder(View itemView) {
            super(itemView);
            emoji = itemView.findViewById(R.id.emojii);
            title = itemView.findViewById(R.id.title);
            text = itemView.findViewById(R.id.text);
            closeButton = itemView.findViewById(R.id.closeButton);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing sets the fragment's tipped flag and asks it to rebuild its home
                    // items. The item position is not read here, so no NO_POSITION check is
                    // needed.
                    fragment.tipped = true;
                    fragment.buildHomeItems();
                }
            });
            actionButton = itemView.findViewById(R.id.actionButton);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION is returned while the holder is not bound to an adapter
                    // position. The click is ignored in that case instead of indexing the list
                    // with it.
                    if (getBindingAdapterPosition() != RecyclerView.NO_POSITION) {
                        // "invite" opens the Administration "Passwords" screen, "inviteGuest" the
                        // Guests "Invitation" screen and "tips" the Administration "Tips" screen.
                        // Any other type does nothing.
                        if (items.get(getBindingAdapterPosition()).get("notificationType").toString().equals("invite")) {
                            utils.presentActivity("Administration", "Passwords", context);
                        } else if (items.get(getBindingAdapterPosition()).get("notificationType").toString().equals("inviteGuest")) {
                            utils.presentActivity("Guests", "Invitation", context);
                        } else if (items.get(getBindingAdapterPosition()).get("notificationType").toString().equals("tips")) {
                            utils.presentActivity("Administration", "Tips", context);
                        }
                    }
                }
            });
        }

        TextView title, text, emoji;
        ImageButton closeButton;
        Button actionButton;
    }
}
