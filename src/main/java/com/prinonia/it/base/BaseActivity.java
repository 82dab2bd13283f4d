package com.prinonia.it.base;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of every screen: sets the layout, then binds the views, then sets them up; pending requests
 * are cancelled when the screen is destroyed.
 */
public abstract class BaseActivity extends AppCompatActivity {

    public abstract int getLayoutId();

    public abstract void bindViews();

    public abstract void setupViews(Bundle saveInstanceState);

    public abstract void cancelRequests();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: views exist only after the layout is set, and setupViews uses what
        // bindViews found.
        setContentView(getLayoutId());
        bindViews();
        setupViews(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy, while the views are still there.
        cancelRequests();
        super.onDestroy();
    }
}
