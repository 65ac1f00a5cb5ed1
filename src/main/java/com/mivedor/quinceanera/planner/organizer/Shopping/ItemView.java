package com.mivedor.quinceanera.planner.organizer.Shopping;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.mivedor.quinceanera.planner.organizer.BasicScreen;
import com.mivedor.quinceanera.planner.organizer.R;

/**
 * ItemView.java - One shopping or wishlist item. One of the event's own items ("isFavourite") can
 * be edited in ItemAdd by those who may change the event.
 */
public class ItemView extends BasicScreen {
    public ItemView() {
        super(R.string.Item, "itemMap");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getIntent().getBooleanExtra("isFavourite", false)) return;
        View.inflate(this, R.layout.itemview, (ViewGroup) contentText.getParent());
        Button editButton = findViewById(R.id.editButton);
        editButton.setOnClickListener(v -> startActivity(new Intent(this, ItemAdd.class).putExtra("itemMap", getIntent().getSerializableExtra("itemMap"))));
        utils.setViewVisibilityByUser(editButton, this);
        utils.setFont(editButton, "demi", this);
        utils.styleRoundedButton(editButton, 15);
    }
}
