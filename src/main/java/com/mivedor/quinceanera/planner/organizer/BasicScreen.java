package com.mivedor.quinceanera.planner.organizer;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Map;

/**
 * BasicScreen.java - A screen in its plainest form: the navigation bar with the screen's title and
 * a back button, and the title of the map the screen is handed, if any.
 */
public class BasicScreen extends AppCompatActivity {
    protected CommonUtils utils = new CommonUtils();
    private final int titleId;
    private final String mapExtra;
    protected TextView contentText;

    protected BasicScreen(int titleId, String mapExtra) {
        this.titleId = titleId;
        this.mapExtra = mapExtra;
    }

    /** Styles a screen's navigation bar, gives it the title, and lets its back button close the screen. */
    public static void showNavigation(Activity screen, int titleId) {
        LinearLayout navigation = screen.findViewById(R.id.navigation);
        TextView navigationTitle = screen.findViewById(R.id.navigationTitle);
        ImageButton backButton = screen.findViewById(R.id.backButton);
        backButton.setOnClickListener(v -> screen.finish());
        new CommonUtils().styleNavbar(navigation, navigationTitle, backButton, null, null, "edit", screen);
        navigationTitle.setText(titleId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.basic_screen);
        showNavigation(this, titleId);
        contentText = findViewById(R.id.content);
        utils.setFont(contentText, "recoleta-m", this);
        Map<?, ?> map = mapExtra == null ? null : (Map<?, ?>) getIntent().getSerializableExtra(mapExtra);
        if (map != null) contentText.setText(utils.getLocalizedText(map.get("title"), this));
        utils.hideSystemUi(getWindow());
    }
}
