/*
 * Runs AllDebrid's PIN login. It requests a PIN, shows the code with a countdown to expiry, and
 * polls the check URL until the PIN is activated. On activation it stores the returned apikey in
 * preferences and finishes with RESULT_OK. If the PIN request fails it shows a toast and closes,
 * and if the countdown reaches zero the screen closes whatever the poll state. cancelRequests
 * disposes both subscriptions and stops the timer.
 */
package com.prinonia.it;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.prinonia.it.base.BaseActivity;

import org.jetbrains.annotations.NotNull;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import unnamed.HttpClient;
import unnamed.PrefsStore;
import unnamed.RetryWithDelay;

public class LoginAllDebridActivity extends BaseActivity {
    private ImageView imgBack;
    private Disposable checkSubscription;
    private Disposable pinSubscription;
    private View contentView;
    private TextView tvCode;
    private TextView tvInterval;
    private Handler handler;
    private PrefsStore storage;
    private String pinValue = "";
    private String tag = getClass().getSimpleName();
    /**
     * Filled from the PIN response's check_url and handed to pollLogin.
     */
    String checkUrl = "";

    private CountDownTimer countDownTimer;
    /**
     * The PIN lifetime in seconds, taken from the response's expires_in field.
     */
    private int expiresIn;

    @Override
    public int getLayoutId() {
        return R.layout.login_all_debrid;
    }

    // Request PIN for login alldebrid
    private void requestPin(){
        final String url = "https://api.alldebrid.com/v4/pin/get?agent=YOUR_AGENT_NAME";
        pinSubscription = HttpClient.requestAllDebridPin(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JsonElement>() {
                    @Override
                    public void accept(@NotNull JsonElement jsonElement) throws Exception {
                        // A response without "data" is ignored, which leaves the content view
                        // hidden and starts neither polling nor the timer.
                        if (jsonElement.getAsJsonObject().has("data")){

                            JsonObject data = jsonElement.getAsJsonObject().get("data").getAsJsonObject();

                            String pin = data.get("pin").getAsString();
                            expiresIn = data.get("expires_in").getAsInt();
                            checkUrl = data.get("check_url").getAsString();
                            pollLogin(checkUrl);
                            contentView.setVisibility(View.VISIBLE);
                            tvCode.setText(pin);
                            tvInterval.setText(expiresIn + "");
                            // Example: an expires_in of 600 gives a 600000 ms timer that ticks
                            // every 1000 ms and shows the remaining whole seconds, then finishes
                            // the activity.
                            countDownTimer = new CountDownTimer(expiresIn* 1000, 1000){

                                @Override
                                public void onFinish() {
                                    finish();
                                }

                                @Override
                                public void onTick(long millisUntilFinished) {
                                    tvInterval.setText((millisUntilFinished/1000)+"");
                                }
                            };
                            countDownTimer.start();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NotNull Throwable throwable) throws Exception {
                        Toast.makeText(LoginAllDebridActivity.this, "Login AllDebrid failed!", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
    }

    private void pollLogin(final String url){
        // On error, retryWhen re-subscribes as RetryWithDelay(600, 5000) decides. An error that
        // gets past it lands in the empty consumer, and the screen then waits for the countdown.
        checkSubscription = HttpClient.checkAllDebridPin(url)
                .subscribeOn(Schedulers.io())
                .retryWhen(new RetryWithDelay(600, 5000))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JsonElement>() {
                    @Override
                    public void accept(@NotNull JsonElement jsonElement) throws Exception {
                        if (jsonElement.getAsJsonObject().has("data")){
                            JsonObject dataRespond = jsonElement.getAsJsonObject().get("data").getAsJsonObject();
                            boolean status = dataRespond.get("activated").getAsBoolean();
                            if (!status){
                                // Each unactivated answer starts a new poll and replaces
                                // checkSubscription, so cancelRequests disposes the latest one.
                                pollLogin(url);
                            } else {
                                Toast.makeText(LoginAllDebridActivity.this, "Login AllDebrid success!", Toast.LENGTH_SHORT).show();
                                String token = dataRespond.get("apikey").getAsString();
                                // The preference key under which other screens can read the
                                // AllDebrid token.
                                storage.putString("token_all_debrid_novatv", token);
                                Intent result = new Intent();
                                // Tells the calling activity that the login succeeded; the Intent
                                // carries no extras.
                                setResult(RESULT_OK, result);
                                finish();
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NotNull Throwable throwable) throws Exception {
                    }
                });
    }

    @Override
    public void cancelRequests() {
        // Each field may still be null if cancellation happens before the PIN response arrived.
        if (checkSubscription != null) {
            checkSubscription.dispose();
        }
        if (pinSubscription != null){
            pinSubscription.dispose();
        }

        if (countDownTimer != null){
            countDownTimer.cancel();
        }
    }

    @Override
    public void bindViews() {
        storage = new PrefsStore(getApplicationContext());
        imgBack = (ImageView) findViewById(R.id.imgBack);
        contentView = findViewById(R.id.vContent);
        tvCode = (TextView) findViewById(R.id.tvCodeActive);
        tvInterval = (TextView) findViewById(R.id.tvNumberInterval);
    }

    @Override
    public void setupViews(Bundle saveInstanceState) {

        handler = new Handler();
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The login flow starts once the views are bound and the back icon is wired.
        requestPin();
    }
}
