/*
 * Base class for the fragments shown inside Tabs: it inflates the shared basic_screen layout,
 * styles its navigation bar with the event's colours and sets the subclass's title. The back
 * button is hidden because a tab is left through the bottom navigation, not closed. Each time the
 * tab resumes, the host's bottom navigation is restyled, which requires the host activity to be
 * Tabs.
 */
package com.mivedor.quinceanera.planner.organizer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mivedor.quinceanera.planner.organizer.Tabs.Tabs;

/**
 * BasicTab.java - A tab of Tabs in its plainest form: its navigation bar and title.
 */
public class BasicTab extends Fragment {
    /**
     * Stateless helper; a fresh instance per tab is enough.
     */
    CommonUtils helper = new CommonUtils();
    private final int titleId;

    protected BasicTab(int titleId) {
        this.titleId = titleId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.basic_screen, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LinearLayout navigation = view.findViewById(R.id.navigation);
        TextView navigationTitle = view.findViewById(R.id.navigationTitle);
        // Only the visibility is changed; the button is not passed to styleNavbar, so it gets no
        // tint.
        view.findViewById(R.id.backButton).setVisibility(View.GONE);
        // The three button slots are null, which styleNavbar skips when tinting.
        helper.styleNavbar(navigation, navigationTitle, null, null, null, "edit", getContext());
        navigationTitle.setText(titleId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast fails if the fragment is hosted by any activity other than Tabs. Restyling on
        // every resume lets changed design colours show without rebuilding the tabs.
        helper.styleBottomNavigation(((Tabs) getActivity()).bottomNavigation, getContext());
    }
}
