/*
 * Shows the "New HD Releases" list by placing a single HdReleaseFragment in the shared watchlist
 * layout, after hiding that layout's sort icon and type selector. setupViews reads the views
 * assigned in bindViews, so bindViews has to run first.
 */
package com.prinonia.it;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.prinonia.it.base.BaseActivity;
import com.prinonia.it.fragment.HdReleaseFragment;

import unnamed.PrefsStore;

public class HdReleaseActivity extends BaseActivity {


    private TextView titleText;
    private ImageView imgBack;
    private View typeView;
    private ImageView imgSort;
    private Fragment fragment;
    private PrefsStore storage;

    /**
     * Replaces whatever the container holds and records the transaction on the back stack. Because
     * onBackPressed finishes the activity outright, that entry is never popped by the back key.
     */
    private void showHdReleaseFragment(){
        fragment = HdReleaseFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.watchlist_container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }





    @Override
    public void onBackPressed() {
        // super is not called, so back closes the whole screen in one step instead of first
        // popping the fragment transaction.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }



    @Override
    public int getLayoutId() {
        return R.layout.activity_watchlist;
    }

    @Override
    public void bindViews() {
        titleText = (TextView)findViewById(R.id.tvTitle);
        imgBack = (ImageView)findViewById(R.id.imgBackWatchList);
        typeView = findViewById(R.id.vType);
        imgSort = (ImageView)findViewById(R.id.imgSort);
        // The sort control belongs to the shared watchlist layout and is hidden on this screen.
        imgSort.setVisibility(View.GONE);
        storage = new PrefsStore(getApplicationContext());
    }

    @Override
    public void setupViews(Bundle saveInstanceState) {
        titleText.setText("New HD Releases");
        typeView.setVisibility(View.GONE);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The on-screen back icon goes through onBackPressed, so both back paths end the
                // same way.
                onBackPressed();
            }
        });
        showHdReleaseFragment();
    }

    @Override
    public void cancelRequests() {

    }
}
