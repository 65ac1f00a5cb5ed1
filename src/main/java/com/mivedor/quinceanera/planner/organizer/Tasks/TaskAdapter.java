/*
 * Renders the flat row list built by TasksFragment.rebuildList and picks a layout from each row's
 * "type". Rows with no type are tasks; header, month, day and category titles share one title
 * layout. The adapter reads the fragment's sortMode, deleteMode, userId, eventId and firestore
 * directly at bind and click time. Selecting a header tab writes sortMode back into the fragment
 * and asks it to rebuild. Task rows write status changes and deletions straight to Firestore and
 * never edit items; within this adapter, items change only through updateItems.
 */
package com.mivedor.quinceanera.planner.organizer.Tasks;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.FieldValue;
import com.mivedor.quinceanera.planner.organizer.CommonUtils;
import com.mivedor.quinceanera.planner.organizer.Logger;
import com.mivedor.quinceanera.planner.organizer.R;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * TaskAdapter.java - The rows TasksFragment.rebuildList builds: the header with the sorting tabs,
 * month and day titles, category titles and the tasks. A task's icon marks it done or undone; a tap
 * opens it, or in delete mode deletes it.
 */
public class TaskAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Log tag for failed status updates.
     */
    String tag = "TaskAdapter";
    TasksFragment fragment;
    Context context;
    List<HashMap<String, Object>> items;
    CommonUtils utils = new CommonUtils();

    public TaskAdapter(TasksFragment fragment, Context context, List<HashMap<String, Object>> items) {
        this.fragment = fragment;
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return items == null ? 0 : items.size();
    }

    /** 1 header, 2 month title, 3 day title, 4 category title, 5 task (no "type"). */
    @Override
    public int getItemViewType(int position) {
        Object type = items.get(position).get("type");
        // Task maps carry no "type". Any type string not listed here, such as "category", maps to
        // 4, the category title.
        if (type == null) return 5;
        switch (type.toString()) {
            case "header": return 1;
            case "dateTitle": return 2;
            case "date": return 3;
            default: return 4;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 1) return new HeaderHolder(inflater.inflate(R.layout.tasks_item_header, parent, false));
        // Type 5 uses the task layout; types 2, 3 and 4 fall through to the shared title layout
        // below.
        if (viewType == 5) return new TaskHolder(inflater.inflate(R.layout.tasks_item_category, parent, false));
        return new TitleHolder(inflater.inflate(R.layout.listview_item_title, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HashMap<String, Object> item = items.get(position);
        int viewType = holder.getItemViewType();
        if (viewType == 1) {
            TabLayout tabs = ((HeaderHolder) holder).tabs;
            // The tab is selected only when it differs from sortMode. The select() call fires
            // onTabSelected, whose equality check then returns without another rebuild.
            if (tabs.getSelectedTabPosition() != fragment.sortMode) tabs.getTabAt(fragment.sortMode).select();
        } else if (viewType == 5) {
            bindTask((TaskHolder) holder, item);
        } else {
            TextView title = ((TitleHolder) holder).title;
            title.setText(item.get("title").toString());
            // Titles of days and months whose tasks are all done, and of categories with nothing
            // overdue, are quiet; the others stand out.
            boolean quiet = viewType == 4 ? fragment.isCategoryClear(item.get("id").toString())
                    : fragment.isDateFree((Date) item.get("date"), viewType == 3 ? "day" : "month");
            // Category titles that are not clear turn pink. Quiet titles of any kind are light
            // gray. Month and day titles that are not quiet use dark text.
            int color = viewType == 4 && !quiet ? R.color.pinkColor : quiet ? R.color.lightGray : R.color.darkText;
            title.setTextColor(ContextCompat.getColor(context, color));
            // Day titles use "demi"; month and category titles use "recoleta-m".
            utils.setFont(title, viewType == 3 ? "demi" : "recoleta-m", context);
        }
    }

    private void bindTask(TaskHolder holder, HashMap<String, Object> task) {
        Date date = (Date) task.get("date");
        boolean done = "done".equals(task.get("status"));
        holder.title.setText(utils.getLocalizedText(task.get("title"), context));
        holder.title.setTextColor(ContextCompat.getColor(context, done ? R.color.grayColor : R.color.darkText));
        holder.date.setText(utils.capitalize(utils.formatDate(date, context)));
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        // "today" compares the day of year and the year with now, so a task due earlier today is
        // not overdue even though its time has passed. An undone task due yesterday gets a pink
        // date; a done task from last week stays light gray.
        boolean today = day.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
                && day.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
        boolean overdue = !done && !today && date.getTime() < new Date().getTime();
        holder.date.setTextColor(ContextCompat.getColor(context, overdue ? R.color.pinkColor : R.color.lightGray));
        holder.categoryButton.setImageResource(utils.getDrawableId(String.valueOf(task.get("icon")), context));
        // The stored color has no leading "#". Color.parseColor accepts RRGGBB or AARRGGBB after
        // it.
        holder.categoryButton.setBackgroundColor(Color.parseColor("#" + task.get("color")));
        holder.categoryButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        holder.categoryButton.setAlpha(done ? 0.7f : 1f);
        holder.doneButton.setVisibility(done ? View.VISIBLE : View.GONE);
        holder.forwardButton.setImageResource(fragment.deleteMode ? R.drawable.delete : R.drawable.forward);
        // In delete mode the button shows the delete icon for everyone. Outside it, userId 1 gets
        // INVISIBLE, which keeps the row's spacing, unlike GONE.
        holder.forwardButton.setVisibility(fragment.deleteMode || fragment.userId != 1 ? View.VISIBLE : View.INVISIBLE);
        utils.setFont(holder.title, "regular", context);
        utils.setFont(holder.date, "regular", context);
    }

    public void updateItems(List<HashMap<String, Object>> newItems) {
        // Replaces the list reference and rebinds every row.
        items = newItems;
        notifyDataSetChanged();
    }

    class TitleHolder extends RecyclerView.ViewHolder {
        TextView title;

        TitleHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
        }
    }

    class HeaderHolder extends RecyclerView.ViewHolder {
        TabLayout tabs;

        HeaderHolder(View view) {
            super(view);
            tabs = view.findViewById(R.id.tabs);
            utils.styleTabLayout(tabs, context);
            tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Returns early on the selection made in onBindViewHolder, so binding never
                    // triggers a rebuild.
                    if (fragment.sortMode == tab.getPosition()) return;
                    fragment.sortMode = tab.getPosition();
                    fragment.rebuildList();
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
        }
    }

    class TaskHolder extends RecyclerView.ViewHolder {
        ImageButton categoryButton, doneButton, forwardButton;
        TextView title, date;

        TaskHolder(View view) {
            super(view);
            categoryButton = view.findViewById(R.id.categoryButton);
            doneButton = view.findViewById(R.id.doneButton);
            forwardButton = view.findViewById(R.id.forward);
            title = view.findViewById(R.id.title);
            date = view.findViewById(R.id.date);
            // Both the row body and the forward button go through open, so in delete mode either
            // one deletes.
            view.findViewById(R.id.view).setOnClickListener(v -> open());
            forwardButton.setOnClickListener(v -> open());
            // As on Home: anyone but a viewer marks the task done, or undone again.
            categoryButton.setOnClickListener(v -> {
                // NO_POSITION covers a click on a row being removed or rebound. userId 1 cannot
                // change a status.
                if (fragment.userId == 1 || getAdapterPosition() == RecyclerView.NO_POSITION) return;
                HashMap<String, Object> task = items.get(getAdapterPosition());
                // "done" flips to "undone", and any other status, including none, becomes "done".
                // "completed" is set to server time in both directions.
                String status = "done".equals(task.get("status")) ? "undone" : "done";
                fragment.firestore.collection("events").document("event" + fragment.eventId).collection("tasks")
                        .document(task.get("id").toString()).update("status", status, "completed", FieldValue.serverTimestamp())
                        .addOnFailureListener(e -> Logger.debug(tag, "Error updating document", e));
            });
        }

        void open() {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            HashMap<String, Object> task = items.get(getAdapterPosition());
            // In delete mode a tap deletes the task's document at once.
            if (fragment.deleteMode) {
                fragment.firestore.collection("events").document("event" + fragment.eventId).collection("tasks")
                        .document(task.get("id").toString()).delete()
                        .addOnFailureListener(e -> utils.showErrorToast(context.getString(R.string.An_error_has_occurred), context));
            } else {
                // Passes the row map as taskMap. Its "id" makes Task update this document instead
                // of adding a new one.
                context.startActivity(new Intent(context, Task.class).putExtra("taskMap", task));
            }
        }
    }
}
