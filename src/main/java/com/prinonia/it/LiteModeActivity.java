/*
 * Lite-mode home screen with a two-page pager (movies and TV shows) switched by two tab labels,
 * plus a search box that opens a search-detail screen with the typed query. When the page changes,
 * the tab colours are updated and the fragment the pager currently shows is told through
 * onTabSelected; the adapter keeps currentFragment pointed at that page. A global layout listener
 * estimates whether the soft keyboard is open. The back key, both from the activity and from the
 * search field, either hides the keyboard or asks whether to quit. setupViews uses the views and
 * listeners set up in bindViews.
 */
package com.prinonia.it;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.prinonia.it.base.BaseActivity;
import com.prinonia.it.custom_view.EditTextSearch;
import com.prinonia.it.lite_mote_ui.LiteModeSearchDetailActivity;

import unnamed.LiteModeFragment;

public class LiteModeActivity extends BaseActivity {

    private TextView tabMovies;
    private TextView tabTvShows;
    private EditTextSearch searchEdit;
    private ViewPager viewPager;
    private LiteModePagerAdapter pagerAdapter;
    private Fragment currentFragment;
    private ImageView imgClear;
    private LinearLayout rootContainer;
    /**
     * Written by the layout listener and cleared whenever the code hides the keyboard itself. It
     * decides whether a back press in the search field only hides the keyboard or opens the exit
     * dialog.
     */
    private boolean keyboardVisible = false;
    /**
     * Any view whose id is not tvMovies selects page 1, so this listener is only correct on the
     * two tab labels.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.tvMovies){
                viewPager.setCurrentItem(0);
            } else {
                viewPager.setCurrentItem(1);
            }
        }
    };

    /**
     * Position 0 turns the movies tab red and the TV tab white. Any other position does the
     * reverse, and both branches notify the fragment the pager is showing.
     */
    private void updateTabColors(int position){
        if (position == 0){
            tabMovies.setTextColor(Color.RED);
            tabTvShows.setTextColor(Color.WHITE);
            // currentFragment is the page the pager shows, set in setPrimaryItem before the page
            // listener is told.
            if (currentFragment != null){
                ((LiteModeFragment)currentFragment).onTabSelected();
            }
        } else {
            // Every position other than 0 counts as the TV-shows tab.
            tabMovies.setTextColor(Color.WHITE);
            tabTvShows.setTextColor(Color.RED);
            if (currentFragment != null){
                ((LiteModeFragment)currentFragment).onTabSelected();
            }
        }
    }


    private void showExitDialog(){
        AlertDialog.Builder alertDialog = null;
        // On Lollipop and later the builder uses the app's dialog theme; older versions get the
        // default look.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            alertDialog = new AlertDialog.Builder(this, R.style.ExitPlayer_theme);
        }
        else {
            alertDialog = new AlertDialog.Builder(this);
        }
        alertDialog
                .setMessage("Are you sure you want to quit this application?")
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // Sends the task to the background, then kills this process.
                                // System.exit runs only if the process is still alive after
                                // killProcess.
                                moveTaskToBack(true);
                                android.os.Process.killProcess(android.os.Process.myPid());
                                System.exit(1);
                            }
                        })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = alertDialog.create();
        alert.show();
        // AlertDialog buttons exist only after the dialog is shown, so this styling must come
        // after show().
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setBackground(getResources().getDrawable(R.drawable.button_dialog_focus));
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setBackground(getResources().getDrawable(R.drawable.button_dialog_focus));
    }

    /**
     * Handle on click back button.
     */
    @Override
    public void onBackPressed() {
        // Back never leaves directly; it always goes through the quit confirmation.
        showExitDialog();
    }

    @Override
    public void cancelRequests() {

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_lite_mote;
    }

    @Override
    public void bindViews() {
        searchEdit = (EditTextSearch) findViewById(R.id.edtSearch);
        tabMovies = (TextView)findViewById(R.id.tvMovies);
        tabTvShows = (TextView)findViewById(R.id.tvTvShow);
        viewPager = (ViewPager)findViewById(R.id.viewpager);
        imgClear = (ImageView) findViewById(R.id.imgClear);
        rootContainer = (LinearLayout)findViewById(R.id.container);

        searchEdit.setOnKeyBackListener(new EditTextSearch.OnKeyBackListener() {
            @Override
            public void onKeyBack() {
                // While the keyboard is up, the first back press only hides it and clears the
                // flag, and a later press asks to quit.
                if (keyboardVisible){
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                    keyboardVisible = false;
                } else {
                    showExitDialog();
                }

            }
        });


        imgClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher below, which hides this icon again.
                searchEdit.setText("");
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


                // The clear icon is visible exactly when the field has text.
                if (s.length() > 0) {
                    imgClear.setVisibility(View.VISIBLE);

                } else {
                    imgClear.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        rootContainer.getViewTreeObserver().addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener () {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootContainer.getWindowVisibleDisplayFrame(r);
                // The root view's height covers the whole window, including the area the keyboard
                // overlaps, so the gap below the visible frame gives the keyboard's height.
                int screenHeight = rootContainer.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;

                // Example: with a height of 2000 and r.bottom of 1200, the gap is 800, which is
                // above 300, so the keyboard counts as open. With r.bottom of 1950 the gap is 50,
                // so it counts as closed.
                if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                    // keyboard on
                    keyboardVisible = true;
                }
                else {
                    // keyboard hide.
                    keyboardVisible = false;
                }
            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the search action is consumed; other editor actions return false and keep
                // their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String key = searchEdit.getText().toString();
                    // An empty query shows a toast and stays on this screen, and a non-empty one
                    // hides the keyboard and opens the detail screen.
                    if (!TextUtils.isEmpty(key)){
                        // Hide keyboard
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                        keyboardVisible = false;
                        Intent intent = new Intent(getApplicationContext(), LiteModeSearchDetailActivity.class);
                        // The query is passed under the extra name "key".
                        intent.putExtra("key", key);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getApplicationContext(), "Please input search movie name?", Toast.LENGTH_SHORT).show();
                    }
                    // Set even for an empty query, so the IME does nothing more with the search
                    // action.
                    handled = true;
                }
                return handled;
            }
        });
    }

    @Override
    public void setupViews(Bundle saveInstanceState) {
        // getSupportFragmentManager keeps the page fragments under this activity's fragment
        // manager.
        pagerAdapter = new LiteModePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateTabColors(position);

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Colours the movies tab for the initial page, since onPageSelected is not called for it.
        // currentFragment may still be null here, which updateTabColors guards against.
        updateTabColors(0);

        tabMovies.setOnClickListener(tabClickListener);
        tabTvShows.setOnClickListener(tabClickListener);
        tabMovies.requestFocus();
    }

    /**
     * Two fixed pages built from LiteModeFragment, told apart only by the "type" argument.
     */
    private class LiteModePagerAdapter extends FragmentPagerAdapter {
        public LiteModePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle bundle = new Bundle();
            // Page 0 gets type 0 and every other position gets type 1.
            if (position == 0){
                bundle.putInt("type", 0);
            } else {
                bundle.putInt("type", 1);
            }

            // The pager also creates neighbouring pages, so this briefly points at the newest page
            // rather than the visible one until setPrimaryItem corrects it.
            currentFragment = LiteModeFragment.newInstance();
            currentFragment.setArguments(bundle);
            return currentFragment;

        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // The pager calls this with the page being shown, and this is the fragment that
            // updateTabColors notifies.
            currentFragment = (Fragment) object;
        }

        @Override
        public int getCount() {
            // Must stay equal to the number of tabs handled by tabClickListener and
            // updateTabColors.
            return 2;
        }
    }

}
