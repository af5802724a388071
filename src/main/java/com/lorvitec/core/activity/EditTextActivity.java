/*
 * Text editor screen started by EditTextAction. It reads the title, starting text, hint, maximum
 * length and empty flag from the intent extras. It returns the trimmed text with RESULT_OK when
 * the menu's finish item is picked, or RESULT_CANCELED on back.
 */
package com.lorvitec.core.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;

import com.lorvitec.core.R;
import com.lorvitec.core.tool.FaceToast;

public class EditTextActivity extends BaseActivity {
    String titleText;
    String placeHolderText;
    String originalText;
    EditText editText;
    int maxLength;
    boolean canEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_text);
        // getExtras() must be non-null, as it is when the screen is started through
        // EditTextAction.execute.
        titleText = getIntent().getExtras().getString(EditTextAction.TITLE_TEXT);
        originalText = getIntent().getExtras().getString(EditTextAction.ORIGINAL_TEXT);
        placeHolderText = getIntent().getExtras().getString(EditTextAction.PLACEHOLDER_TEXT);
        maxLength = getIntent().getExtras().getInt(EditTextAction.MAX_LENGTH);
        canEmpty = getIntent().getExtras().getBoolean(EditTextAction.CAN_BE_EMPTY);

        editText = (EditText) findViewById(R.id.editText);

        // With the default length of 40 this gives one line; 50 or more gives a fixed four lines.
        if (maxLength < 50) {
            editText.setSingleLine(true);
            editText.setMaxLines(1);
        } else {
            editText.setLines(4);
            editText.setMaxLines(4);
        }

        editText.setText(originalText);
        editText.setSelection(editText.getText().length());
        editText.setHint(placeHolderText);

        InputFilter[] FilterArray = new InputFilter[1];
        // Input is capped at maxLength characters, on top of the line setting above.
        FilterArray[0] = new InputFilter.LengthFilter(maxLength);
        editText.setFilters(FilterArray);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.normal_menu, menu);
        setTitle(titleText);
        menu.getItem(0).setTitle(getString(R.string.finish));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int menuItemID = item.getItemId();

        if (menuItemID == R.id.action_item0) {
            doneAction();
        }
        // super still runs after the finish item, so the home handling in BaseActivity applies
        // here too.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Cancels with the incoming intent, so the caller's onActivityResult gets its own extras
        // back.
        setResult(RESULT_CANCELED, getIntent());
        super.onBackPressed();
    }

    private void doneAction() {
        // Trimming makes spaces alone count as empty. For example, "  ok " is returned as "ok".
        final String enteredText = editText.getText().toString().trim();
        if (!canEmpty) {
            if (enteredText.isEmpty()) {
                FaceToast.showToast(this, getString(R.string.can_not_be_empty));
                return;
            }
        }
        final Intent intent = new Intent();

        intent.putExtra(EditTextAction.DATA, enteredText);

        setResult(RESULT_OK, intent);
        finish();
    }
}
