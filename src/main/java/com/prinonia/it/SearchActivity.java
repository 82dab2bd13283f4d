/*
 * Screen with one search box. When the keyboard's search action is used with non-empty text, the
 * keyboard is hidden and LiteModeSearchDetailActivity opens with the text as extra "key"; with
 * empty text, a toast asks for input instead. The back image closes the screen, and cancelRequests
 * has nothing to stop.
 */
package com.prinonia.it;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.prinonia.it.base.BaseActivity;
import com.prinonia.it.custom_view.EditTextSearch;
import com.prinonia.it.lite_mote_ui.LiteModeSearchDetailActivity;

/**
 * Search box opened from the detail screen; the search action opens the results for the text.
 */
public class SearchActivity extends BaseActivity {

    private ImageView imgBack;
    private EditTextSearch searchEdit;

    @Override
    public int getLayoutId() {
        return R.layout.activity_search;
    }

    @Override
    public void bindViews() {
        // The views are looked up here because BaseActivity calls bindViews right after
        // setContentView and before setupViews.
        imgBack = (ImageView) findViewById(R.id.imgBack);
        searchEdit = (EditTextSearch) findViewById(R.id.edtSearch);
    }

    @Override
    public void setupViews(Bundle saveInstanceState) {
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other editor actions return false, so their default handling goes on.
                if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                    return false;
                }
                String key = searchEdit.getText().toString();
                // The text is not trimmed: spaces alone count as input and are searched.
                if (!TextUtils.isEmpty(key)) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                    Intent intent = new Intent(getApplicationContext(), LiteModeSearchDetailActivity.class);
                    intent.putExtra("key", key);
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), "Please input search movie name?", Toast.LENGTH_SHORT).show();
                }
                // True in both branches, since the search action has been handled either way.
                return true;
            }
        });
        searchEdit.requestFocus();
    }

    @Override
    public void cancelRequests() {

    }
}
