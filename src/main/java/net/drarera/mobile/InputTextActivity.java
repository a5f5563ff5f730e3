/*
 * Generic one-field text editor started for a result. The caller supplies the title, subtitle,
 * initial value, hint and input type as extras. Confirming through the keyboard's Done action or
 * the toolbar Done button stores the text under INPUT_TEXT_RESULT with RESULT_OK, hides the
 * keyboard and finishes. Leaving any other way sets no result, so the caller receives
 * RESULT_CANCELED.
 */
package net.drarera.mobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toolbar;

import app.list.MirrorActivity;
import app.billing.Logger;

import net.drarera.R;

public class InputTextActivity extends MirrorActivity {
    public static final String tag = InputTextActivity.class.getSimpleName();

    public EditText valueEdit;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_input_text);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Without extras the screen closes at once and returns no result.
        if (bundle == null) {
            finish();
            return;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.input_text_toolbar);
        setActionBar(toolbar);

        // Each default applies when its key is absent; for example, a missing value fills the
        // field with "Invalid value" as real text, not as a hint.
        String toolbar_name = bundle.getString("INPUT_TEXT_TITLE", "Settings");
        Logger.debug(tag, "set title " + toolbar_name);
        toolbar.setTitle(toolbar_name);

        TextView subTitleText = (TextView) findViewById(R.id.input_text_details);
        String subTitle = bundle.getString("INPUT_TEXT_SUBTITLE", "* Subtitle details");
        Logger.debug(tag, "set details " + subTitle);
        subTitleText.setText(subTitle);

        valueEdit = (EditText) findViewById(R.id.input_text_value);
        String value = bundle.getString("INPUT_TEXT_VALUE", "Invalid value");
        Logger.debug(tag, "set value " + value);
        valueEdit.setText(value);

        String valueHint = bundle.getString("INPUT_TEXT_VALUE_HINT", "");
        Logger.debug(tag, "set hint " + valueHint);
        valueEdit.setHint(valueHint);

        // Accepts any InputType flag combination as an int; plain text is the default.
        int typeText = bundle.getInt("INPUT_TEXT_VALUE_TYPE", InputType.TYPE_CLASS_TEXT);
        valueEdit.setInputType(typeText);

        valueEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the Done action is handled; returning false leaves every other action to
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Intent intent = new Intent();
                    String text = valueEdit.getText().toString();
                    intent.putExtra("INPUT_TEXT_RESULT", text);
                    setResult(RESULT_OK, intent);

                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }

                    InputTextActivity.this.finish();
                    return true;
                }
                return false;
            }
        });

        // Focuses the field and forces the keyboard open so typing can start immediately.
        valueEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.debug(tag, "onCreateOptionsMenu");
        // The item's title is empty because the Button set as its action view is what appears. Its
        // clicks therefore go to the button's listener, not onOptionsItemSelected.
        MenuItem item = menu.add(Menu.NONE, 1, 1, "");
        Button doneButton = new Button(this);
        doneButton.setText("Done");
        doneButton.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        doneButton.setTextColor(getResources().getColor(R.color.colorAccent));
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the editor's Done path; the result key and code must stay identical in
                // both places.
                Intent intent = new Intent();
                intent.putExtra("INPUT_TEXT_RESULT", valueEdit.getText().toString());
                setResult(RESULT_OK, intent);

                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(valueEdit.getWindowToken(), 0);

                InputTextActivity.this.finish();
            }
        });

        item.setActionView(doneButton);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }
}
