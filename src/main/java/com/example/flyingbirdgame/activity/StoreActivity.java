/*
 * Lets a signed-in user view four bird characters, buy one with points through the server, and
 * make an owned one the default, which is stored locally. onCreate reads the credentials from the
 * "User" preferences and fetches the profile with getUserDetails, which fills the point balance,
 * prices and ownership flags. Tapping a bird sets selectedBirdNumber and selectedBirdPrice, which
 * both buttons then read. A purchase posts to the store endpoint, and its reply always triggers a
 * fresh profile fetch so the balance and flags follow the server. All requests share one Volley
 * queue, which is stopped in onDestroy.
 */
package com.example.flyingbirdgame.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.flyingbirdgame.Config;
import com.example.flyingbirdgame.R;

import es.dmoral.toasty.Toasty;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StoreActivity extends AppCompatActivity {

    ImageView birdZero, birdOne, birdTwo, birdThree;
    TextView pointsTxt, priceText;
    Button buyCharBtn, defaultCharBtn;
    /**
     * Balance and prices stay 0 until a profile reply parses, so a paid bird tapped before then
     * looks free to the buy button.
     */
    int userPoints, selectedBirdPrice;
    int bird_1_Price, bird_2_Price, bird_3_Price;
    /**
     * Ownership flags parsed from the profile; only the value 1 counts as owned.
     */
    int isBirdOnePurchase, isBirdTwoPurchase, isBirdThreePurchase;
    /**
     * The literal text "null", not a Java null, is the "nothing picked" marker that both buttons
     * test.
     */
    String selectedBirdNumber = "null",email,password,defaultCharacter;
    SharedPreferences prefs;
    RequestQueue requestQueue;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        setContentView(R.layout.activity_store);
        // Toolbar and view lookup must run before the animations and listeners below, which use
        // the view fields these calls assign.
        setToolbar();
        initView();

        runAnimation(birdZero);
        runAnimation(birdOne);
        runAnimation(birdTwo);
        runAnimation(birdThree);

        // Missing credentials come back as empty strings and are still sent as request parameters.
        prefs = getSharedPreferences("User",MODE_PRIVATE);
        email = prefs.getString("userEmail","");
        password = prefs.getString("userPassword","");
        defaultCharacter = prefs.getString("defaultCharacter","");
        // The queue must exist before getUserDetails, which enqueues on it at once.
        requestQueue = Volley.newRequestQueue(this);
        getUserDetails();

        // Each bird listener records the price and name, gives the tapped image the border, and
        // clears the other three, so one bird is highlighted at a time.
        birdZero.setOnClickListener(v -> {
            priceText.setText("Free");
            selectedBirdPrice = 0;
            selectedBirdNumber = "birdZero";
            birdZero.setBackground(getResources().getDrawable(R.drawable.image_border));
            if (birdOne.getBackground() != null) {
                birdOne.setBackgroundResource(0);
            }
            if (birdTwo.getBackground() != null) {
                birdTwo.setBackgroundResource(0);
            }
            if (birdThree.getBackground() != null) {
                birdThree.setBackgroundResource(0);
            }
        });


        birdOne.setOnClickListener(v -> {
            // Uses the price from the last profile reply, e.g. "200 points" once C1200C2 has been
            // parsed.
            priceText.setText(bird_1_Price + " " + getString(R.string.points));
            selectedBirdPrice = bird_1_Price;
            selectedBirdNumber = "birdOne";
            birdOne.setBackground(getResources().getDrawable(R.drawable.image_border));
            if (birdZero.getBackground() != null) {
                birdZero.setBackgroundResource(0);
            }
            if (birdTwo.getBackground() != null) {
                birdTwo.setBackgroundResource(0);
            }
            if (birdThree.getBackground() != null) {
                birdThree.setBackgroundResource(0);
            }
        });

        birdTwo.setOnClickListener(v -> {
            priceText.setText(bird_2_Price + " " + getString(R.string.points));
            selectedBirdPrice = bird_2_Price;
            selectedBirdNumber = "birdTwo";
            birdTwo.setBackground(getResources().getDrawable(R.drawable.image_border));
            if (birdZero.getBackground() != null) {
                birdZero.setBackgroundResource(0);
            }
            if (birdOne.getBackground() != null) {
                birdOne.setBackgroundResource(0);
            }
            if (birdThree.getBackground() != null) {
                birdThree.setBackgroundResource(0);
            }
        });

        birdThree.setOnClickListener(v -> {
            priceText.setText(bird_3_Price + " " + getString(R.string.points));
            selectedBirdPrice = bird_3_Price;
            selectedBirdNumber = "birdThree";
            birdThree.setBackground(getResources().getDrawable(R.drawable.image_border));
            if (birdZero.getBackground() != null) {
                birdZero.setBackgroundResource(0);
            }
            if (birdOne.getBackground() != null) {
                birdOne.setBackgroundResource(0);
            }
            if (birdTwo.getBackground() != null) {
                birdTwo.setBackgroundResource(0);
            }
        });


        // to buy
        buyCharBtn.setOnClickListener(v -> {

            // Checks run in this order: nothing selected, already owned, free, then local balance.
            // Only the last case reaches the server.
            if(selectedBirdNumber.equals("null")){
                Toasty.error(getApplicationContext(), "Nothing Selected!", Toast.LENGTH_SHORT, true).show();

            }

            else if(isBirdOnePurchase == 1 && selectedBirdNumber.equals("birdOne")){
                Toasty.error(getApplicationContext(), "You already have this character!", Toast.LENGTH_LONG, true).show();

            }

            else if(isBirdTwoPurchase == 1 && selectedBirdNumber.equals("birdTwo")){
                Toasty.error(getApplicationContext(), "You already have this character!", Toast.LENGTH_LONG, true).show();

            }

            else if(isBirdThreePurchase == 1 && selectedBirdNumber.equals("birdThree")){
                Toasty.error(getApplicationContext(), "You already have this character!", Toast.LENGTH_LONG, true).show();

            }

            else {
                // Covers birdZero and any paid bird whose price has not been loaded yet; no
                // request is sent.
                if(selectedBirdPrice == 0){
                    Toast.makeText(this, "This item is free!", Toast.LENGTH_SHORT).show();
                }

                else {
                    // Compares against the balance from the last profile fetch, e.g. 250 points
                    // against a price of 200 sends the purchase. The server can still refuse with
                    // "No enough points".
                    if (userPoints >= selectedBirdPrice) {
                        reduceUserPoints();
                        Toast.makeText(this, "Processing..", Toast.LENGTH_SHORT).show();
                    }

                    // reduceUserPoints only enqueues a request, so userPoints is unchanged here
                    // and at most one of these two branches fires per click.
                    if (userPoints < selectedBirdPrice) {
                        Toast.makeText(this, "You don't have enough points!", Toast.LENGTH_SHORT).show();
                    }
                }


            }

        });


        // to set character as default
        defaultCharBtn.setOnClickListener(v -> {

            // A bird can become the default only if the last profile reply marked it owned, or if
            // it is the free birdZero.
            if(selectedBirdNumber.equals("null")){
                Toasty.error(getApplicationContext(), "Nothing Selected!", Toast.LENGTH_SHORT, true).show();

            }

            else if(isBirdOnePurchase == 1 && selectedBirdNumber.equals("birdOne")){
                switchSelectedBirdNumber();

            }

            else if(isBirdTwoPurchase == 1 && selectedBirdNumber.equals("birdTwo")){
                switchSelectedBirdNumber();

            }

            else if(isBirdThreePurchase == 1 && selectedBirdNumber.equals("birdThree")){
                switchSelectedBirdNumber();

            }

            else if(selectedBirdNumber.equals("birdZero")) {
                switchSelectedBirdNumber();
            }

            else {
                Toasty.error(getApplicationContext(), "You didn't purchased this character!", Toast.LENGTH_LONG, true).show();
            }

        });


    }

    @Override
    protected void onDestroy() {
        // Stopping the queue keeps requests that are still waiting from being processed after the
        // activity is gone.
        requestQueue.stop();
        super.onDestroy();
    }

    private void setToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.toolbar_store);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(false);
        // The built-in title is hidden because the custom toolbar_title TextView shows the
        // heading.
        actionBar.setDisplayShowTitleEnabled(false);
    }

    private void initView() {
        birdZero = findViewById(R.id.birdZero);
        birdOne = findViewById(R.id.birdOne);
        birdTwo = findViewById(R.id.birdTwo);
        birdThree = findViewById(R.id.birdThree);
        pointsTxt = findViewById(R.id.pointsTxt);
        priceText = findViewById(R.id.pointsForBuyText);
        buyCharBtn = findViewById(R.id.buyBtn);
        defaultCharBtn = findViewById(R.id.defaultCharBtn);
    }

    private void runAnimation(ImageView birdImg) {

        // Moves translationY from its current value to 50 pixels and back, one second each way,
        // repeating without end. This makes the bird bob.
        ValueAnimator vAnimator = ObjectAnimator.ofFloat(birdImg, "translationY", 50f);
        vAnimator.setDuration(1000);
        vAnimator.setRepeatMode(ValueAnimator.REVERSE);
        vAnimator.setRepeatCount(ValueAnimator.INFINITE);
        ValueAnimator vAnimator2 = ObjectAnimator.ofFloat(birdImg, "translationY", 50f);
        vAnimator2.setDuration(1000);
        vAnimator2.setRepeatMode(ValueAnimator.REVERSE);
        vAnimator2.setRepeatCount(ValueAnimator.INFINITE);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(vAnimator, vAnimator2);
        set.setStartDelay(0);
        set.start();


    }

    public void getUserDetails() {

        // Sends a POST with email and password in the form body through getParams. The package
        // name goes in the app query parameter.
        StringRequest MyStringRequest = new StringRequest(Request.Method.POST, Config.userProfile + getPackageName(), response -> {

            // each value in the response is wrapped in a marker pair, e.g. M1<points>M2
            Pattern pattern = Pattern.compile("M1(.*?)M2");
            // Markers map to fields as: M for points, B, C and D for the prices of birds one to
            // three, and P, O and U for their ownership flags. The non-greedy group takes the
            // first pair of each kind.
            Matcher matcher = pattern.matcher(response);
            Pattern pattern1 = Pattern.compile("B1(.*?)B2");
            Matcher matcher1 = pattern1.matcher(response);
            Pattern pattern2 = Pattern.compile("C1(.*?)C2");
            Matcher matcher2 = pattern2.matcher(response);
            Pattern pattern3 = Pattern.compile("D1(.*?)D2");
            Matcher matcher3 = pattern3.matcher(response);
            Pattern pattern4 = Pattern.compile("P1(.*?)P2");
            Matcher matcher4 = pattern4.matcher(response);
            Pattern pattern5 = Pattern.compile("O1(.*?)O2");
            Matcher matcher5 = pattern5.matcher(response);
            Pattern pattern6 = Pattern.compile("U1(.*?)U2");
            Matcher matcher6 = pattern6.matcher(response);

            // All seven values must be present, or nothing is updated and no message is shown. For
            // example, "M1250M2B1100B2C1200C2D1300D2P11P2O10O2U10U2" gives 250 points, prices 100,
            // 200 and 300, and ownership of bird one only. A value such as "12a" makes
            // Integer.parseInt throw inside this listener.
            if (matcher.find() && matcher1.find() && matcher2.find() && matcher3.find() && matcher4.find()
                    && matcher5.find() && matcher6.find()) {

                userPoints = Integer.parseInt(matcher.group(1));
                pointsTxt.setText(getString(R.string.your_points) + " " + userPoints);
                bird_1_Price = Integer.parseInt(matcher1.group(1));
                bird_2_Price = Integer.parseInt(matcher2.group(1));
                bird_3_Price = Integer.parseInt(matcher3.group(1));
                isBirdOnePurchase = Integer.parseInt(matcher4.group(1));
                isBirdTwoPurchase = Integer.parseInt(matcher5.group(1));
                isBirdThreePurchase = Integer.parseInt(matcher6.group(1));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley errors without a message show as "error: null".
                Toast.makeText(getApplicationContext(), "error: " + error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> MyData = new HashMap<>();
                MyData.put("email", email);
                MyData.put("password", password);
                return MyData;
            }
        };
        requestQueue.add(MyStringRequest);

    }

    private void reduceUserPoints() {

        StringRequest MyStringRequest = new StringRequest(Request.Method.POST, Config.storeURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // Replies must match exactly. Any other text shows nothing but still leads to the
                // profile refresh below.
                if (response.equals("Success")) {
                    showDialogPurchaseCharacter();
                }

                if (response.equals("Error")) {
                    Toast.makeText(getApplicationContext(), "Error!", Toast.LENGTH_LONG).show();
                }

                if (response.equals("No enough points")) {
                    Toast.makeText(getApplicationContext(), "you don't have enough points!", Toast.LENGTH_LONG).show();

                }

                // Runs after every server reply, including refusals, so the shown balance and
                // ownership flags catch up with the server. A network failure goes to the error
                // listener instead and skips this refresh.
                getUserDetails();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), "error: " + error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> MyData = new HashMap<>();
                MyData.put("email", email);
                MyData.put("bird", selectedBirdNumber);
                // The price is sent as decimal text, e.g. "200".
                MyData.put("price", "" + selectedBirdPrice);
                return MyData;
            }
        };
        requestQueue.add(MyStringRequest);


    }


    /**
     * Confirms a purchase by showing the bought bird in a dialog with no title and a transparent
     * background. Either button dismisses it.
     */
    private void showDialogPurchaseCharacter() {

        final Dialog dialog = new Dialog(StoreActivity.this, R.style.CustomDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_bird_purshase);
        dialog.setCancelable(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        ImageView birdImage = dialog.findViewById(R.id.birdImage);

        // birdZero is never bought, so it has no case here; any other name leaves the image from
        // the layout.
        switch (selectedBirdNumber) {
            case "birdOne":
                birdImage.setImageResource(R.drawable.new_bird_1);
                break;
            case "birdTwo":
                birdImage.setImageResource(R.drawable.new_bird_2);
                break;
            case "birdThree":
                birdImage.setImageResource(R.drawable.new_bird_3);
                break;
        }

        dialog.findViewById(R.id.bt_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        dialog.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

        // The WRAP_CONTENT size is applied after show(), once the dialog window has been laid out.
        dialog.getWindow().setAttributes(lp);

    }



    /**
     * Saves the selected bird under "defaultCharacter" in the "User" preferences, where onCreate
     * reads it back. Callers have already checked ownership.
     */
    private void switchSelectedBirdNumber() {
        if (selectedBirdNumber == null) {
            selectedBirdNumber = "Nothing";
        }
        switch (selectedBirdNumber) {
            case "birdZero":
                defaultCharacter = "birdZero";
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background.
                prefs.edit().putString("defaultCharacter",defaultCharacter).apply();
                Toasty.success(getApplicationContext(), "Successful", Toast.LENGTH_SHORT, true).show();

                break;

            case "birdOne":
                defaultCharacter = "birdOne";
                prefs.edit().putString("defaultCharacter",defaultCharacter).apply();
                Toasty.success(getApplicationContext(), "Successful", Toast.LENGTH_SHORT, true).show();

                break;

            case "birdTwo":
                defaultCharacter = "birdTwo";
                prefs.edit().putString("defaultCharacter",defaultCharacter).apply();
                Toasty.success(getApplicationContext(), "Successful", Toast.LENGTH_SHORT, true).show();

                break;

            case "birdThree":
                defaultCharacter = "birdThree";
                prefs.edit().putString("defaultCharacter",defaultCharacter).apply();
                Toasty.success(getApplicationContext(), "Successful", Toast.LENGTH_SHORT, true).show();

                break;

            // Reached for any value other than the four bird names, such as the initial "null".
            default:
                Toasty.error(getApplicationContext(), "No Character Selected", Toast.LENGTH_SHORT, true).show();

                break;
        }
    }


}
