/*
 * Shows a list of choices passed in the intent and hands the chosen position back to the caller.
 * The extras supply the title, the section header, the TextTriple rows and the starting index.
 * CellAdapter keeps the selection in selectedPosition, and the Done button returns it as
 * SELECTION_RESULT with RESULT_OK.
 */
package net.drarera.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toolbar;

import app.billing.Logger;
import app.list.CellAdapter;
import app.list.MirrorActivity;
import app.list.SectionAdapter;
import app.ui.TextTriple;

import java.util.ArrayList;

import net.drarera.R;

public class IndexSelectionActivity extends MirrorActivity {

    public static final String TAG = IndexSelectionActivity.class.getSimpleName();

    public CellAdapter selectionAdapter;

    @Override
    public void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);

        setContentView(R.layout.activity_index_selection);

        Bundle extras = getIntent().getExtras();

        // Without extras there is nothing to show, so the screen closes at once; the same happens
        // below for a missing or empty row list.
        if (extras == null) {
            finish();
            return;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.index_toolbar);

        String title = extras.getString("SELECTION_TITLE", "Settings");

        Logger.debug(TAG, "set title " + title);

        setActionBar(toolbar);
        toolbar.setTitle(title);

        ListView selectionList = (ListView) findViewById(R.id.index_list);

        String subtitle;

        SectionAdapter sectionAdapter = new SectionAdapter(this);

        selectionList.setAdapter(sectionAdapter);

        ArrayList<TextTriple> entries = (ArrayList<TextTriple>) extras.get("SELECTION_ITEMS_ARRAY");

        if (entries == null || entries.size() == 0) {
            finish();
            return;
        }

        // With no SELECTION_INDEX extra, the first row starts selected; the index is not checked
        // against the row count.
        int selection_index = extras.getInt("SELECTION_INDEX", 0);

        selectionAdapter = new CellAdapter(this, entries);
        selectionAdapter.selectedPosition = selection_index;

        subtitle = extras.getString("SELECTION_SUBTITLE", "Feature");
        sectionAdapter.addSection(subtitle, selectionAdapter);

        sectionAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.debug(TAG, "onCreateOptionsMenu");

        MenuItem item1 = menu.add(0, 1, 1, "");

        Button done_action = new Button(this);
        done_action.setText("Done");
        done_action.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        done_action.setTextColor(getResources().getColor(R.color.colorAccent));

        done_action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this button sets a result; leaving with Back gives the caller the default
                // RESULT_CANCELED with no data.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("SELECTION_RESULT", selectionAdapter.selectedPosition);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });

        item1.setActionView(done_action);
        item1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

}
