/*
 * Runs the screen where the player shakes the phone to take points from a friend whose name, score
 * and id come in through the launching intent. On start a background task asks the Parse cloud
 * whether that friend has an active shield. Only when there is none is the accelerometer listener
 * attached. Accelerometer readings add up fractional stolen points in deltaScore. A one-second
 * timer sends the whole part of that total to the server once shaking has stopped for a few
 * seconds. The lifecycle methods attach and detach both the listener and the timer.
 */
package com.PriviDex.theshakedown;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.text.NumberFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class StealPointsActivity extends Activity implements SensorEventListener {

    
    /**
     * Seconds of shield the server reported; it stays 0 if the lookup failed, which leaves
     * stealing enabled.
     */
    float secondsLeftOnShield;
    
    ImageView shieldImage;
    TextView shieldTimeTextView;
    
    /**
     * Set once the shield lookup has finished, so onPause and onResume know whether they may touch
     * the sensor registration.
     */
    boolean updatedShieldStatus;
    
    private Dialog progressDialog;
    
    Date lastShake; //time of the last shake that counted toward the score.
    
    TextView scoreTextView;
    TextView deltaTextView;
    String friendId;
    String friendName;
    int friendScore;
    
    Timer serverTimer;
    
    /**
     * Points shaken off but not yet sent; fractional, since each strong reading adds well under
     * two points.
     */
    float deltaScore;
    
    private SensorManager sensorManager;
    private Sensor accelerometer;
    
    /**
     * Absolute axis values of the last reading that changed enough to be accepted; null until the
     * first reading.
     */
    float[] accelVals;
    
    View rootView;
    
    /**
     * Cleared by each counted shake and set by the timer when it sends, so the server gets at most
     * one update per burst of shaking.
     */
    boolean serverIsUpToDate;
    
    /**
     * Lets onPostExecute avoid registering the sensor if the task finishes while the activity is
     * paused.
     */
    boolean isPaused;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_steal_points);
        
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        
        scoreTextView = findViewById(R.id.friend_score);
        deltaTextView = findViewById(R.id.delta_text);
        
        Intent intent = getIntent();
        shieldImage = findViewById(R.id.shield_image);
        shieldTimeTextView = findViewById(R.id.shield_time_text);
        
        TextView usernameTextView = findViewById(R.id.friend_username);
        friendName = intent.getStringExtra("com.PriviDex.theshakedown.FRIEND_TO_PRESENT_NAME");
        usernameTextView.setText(friendName);
        
        friendScore = intent.getIntExtra("com.PriviDex.theshakedown.FRIEND_TO_PRESENT_SCORE", 0);
        
        scoreTextView.setText(NumberFormat.getInstance().format(friendScore));
        
        // The background colour follows the friend's score and is recoloured as points are shaken
        // off.
        int color = ScoreColor.colorForScore(friendScore);
        
        rootView = findViewById(R.id.friend_score).getRootView();
        
        rootView.setBackgroundColor(color);
        
        friendId = intent.getStringExtra("com.PriviDex.theshakedown.FRIEND_TO_PRESENT");
        
        //check whether this player has an active shield:
        new FindShieldsTask().execute();
    }
    
    /**
     * The cloud call blocks, so it runs off the UI thread while a progress dialog covers the
     * screen.
     */
    private class FindShieldsTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            HashMap<String, Object> shieldParams = new HashMap<String, Object>();
            shieldParams.put("friendId", friendId);
            try{
                String response = ParseCloud.callFunction("userHasActiveShield", shieldParams);
                
                // The reply is read as a number of seconds, where 0 or less means no shield.
                secondsLeftOnShield = Float.parseFloat(response);
            }
            catch(ParseException e){
                
            }
            
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(StealPointsActivity.this, "", "Loading...", true);
            super.onPreExecute();
        }
        

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            Log.v("SHIELD", "SECONDS LEFT: " + secondsLeftOnShield);
            
            updatedShieldStatus = true;
            
            // With a shield up, the sensor is never registered, so shakes cannot take points.
            if(secondsLeftOnShield > 0){
                shieldImage.setVisibility(View.VISIBLE);
                shieldTimeTextView.setVisibility(View.VISIBLE);
                updateShieldTimerText();
            }
            else{
                shieldImage.setVisibility(View.INVISIBLE);
                shieldTimeTextView.setVisibility(View.INVISIBLE);
                if(!isPaused){
                    // onResume also registers under the same condition, but only after
                    // updatedShieldStatus is set, so exactly one path registers the sensor at
                    // startup.
                    sensorManager.registerListener(StealPointsActivity.this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
                }
            }
        }
    }
    
    
    /**
     * Cancels any running timer first, so repeated onResume calls leave one timer ticking once a
     * second from now.
     */
    private void createNewTimer(){
        stopTimer();
        
        serverTimer = new Timer();
        serverTimer.scheduleAtFixedRate(new TimerTask(){

            @Override
            public void run() {
                
                //no shake ever performed
                if(lastShake == null){
                    return;
                }
                
                //if it's currently over two seconds since last shake, update the server.
                Date date = new Date();       
                long millis = date.getTime() - lastShake.getTime();
                // Truncated to whole seconds, so the check below passes only once at least 3 full
                // seconds have passed since the last counted shake.
                long secondsSinceLastShake = TimeUnit.MILLISECONDS.toSeconds(millis);
                
                if(serverIsUpToDate){
                    return; //no need to waste bandwidth
                }
                
                if(secondsSinceLastShake > 2){
                    serverIsUpToDate = true;
                    // Only whole points are sent; for example, a deltaScore of 7.6 sends -7 and
                    // drops the score from 100 to 93, while 0.6 is carried over.
                    int int_delta = (int)deltaScore;
                    
                    friendScore -= int_delta;
                    
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("screenname", friendName);
                    params.put("scoreDelta", -int_delta);
                    // The callback may run after the UI runnable below, so on failure it adds the
                    // points back to both totals and clears the up-to-date flag, letting the next
                    // tick resend them.
                    ParseCloud.callFunctionInBackground("updateFriendScore", params, new FunctionCallback<String>(){

                        @Override
                        public void done(String response, ParseException ex) {
                            if(ex == null){
                                Log.v("SERVER", "SUCCESS! " + response);
                            }
                            else{
                                Log.v("SERVER", "FAILURE! " + ex.getMessage());
                                //keep the points so that the next tick sends them again
                                friendScore += int_delta;
                                deltaScore += int_delta;
                                serverIsUpToDate = false;
                            }
                            
                        }
                    });
                    
                    
                    
                    runOnUiThread(new Runnable(){

                        @Override
                        public void run() {
                            // Subtracts only what was sent, keeping the fractional leftover toward
                            // the next update.
                            deltaScore -= int_delta;
                            deltaTextView.setText("");
                            scoreTextView.setText(NumberFormat.getInstance().format(friendScore));
                            
                        }});
                    
                }
                
            }}, 0, 1000L);
    }
    
    private void stopTimer(){
        if(serverTimer != null){
            serverTimer.cancel();
        }
        
    }
    
    @Override
    public void onSensorChanged(SensorEvent event) {
        Sensor sensor = event.sensor;     
      
        if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            
            if(lastShake != null){
                Date date = new Date();       
                long millisSinceLastShake = (date.getTime() - lastShake.getTime());
                // Drops readings less than 30 ms after the last counted shake.
                if(millisSinceLastShake < 30){
                    return;
                }
            }
            
           
            float[] tmp = new float[3];
            
            tmp[0] = Math.abs(event.values[0]);
            tmp[1] = Math.abs(event.values[1]);
            tmp[2] = Math.abs(event.values[2]);
            
           
            if(accelVals == null){
                accelVals = tmp;
            }
            else{
                float deltaVals[] = new float[3];
                
                deltaVals[0] = tmp[0] - accelVals[0];
                deltaVals[1] = tmp[1] - accelVals[1];
                deltaVals[2] = tmp[2] - accelVals[2];
                
                // Summed change across the three axes; below 3 the reading is treated as noise and
                // the stored baseline is kept.
                float deltaFloat = Math.abs(deltaVals[0]) + Math.abs(deltaVals[1]) + Math.abs(deltaVals[2]);
                
                //ignore small changes in acceleration
                if(deltaFloat < 3){
                    
                    return;
                }
                
                
                accelVals = tmp;
            }
            
            
            
            // Total magnitude of the accepted reading; capped at 55, and only above 25 does it
            // count as a shake.
            float absoluteTotal = accelVals[0] + accelVals[1] + accelVals[2];
            
            if(absoluteTotal > 55){
                absoluteTotal = 55;
            }
            
            if(absoluteTotal > 25 && friendScore > 0){
               
                // A capped reading earns 55/30, about 1.83 points, while for example a total of 40
                // earns 40/98, about 0.41.
                if(absoluteTotal == 55){
                    deltaScore += absoluteTotal/30;
                }
                else{
                     deltaScore += absoluteTotal/98;
                }
                
                int newFriendScore = (int)(friendScore - deltaScore);
                
                // Clamps the stolen amount to the whole score, so the friend cannot be taken below
                // 0.
                if(friendScore > 0 && newFriendScore < 0){
                    deltaScore = friendScore;    //set to exact value of the user's score
                }
                
                // Small amounts build up silently; once the total passes 1 the shake is recorded,
                // which restarts the timer's quiet period and the 30 ms gap.
                if(deltaScore > 1){
                    serverIsUpToDate = false;
                    rootView.setBackgroundColor(ScoreColor.colorForScore(newFriendScore));
                    lastShake = new Date();
                }
                
                runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                         deltaTextView.setText("-" + NumberFormat.getInstance().format((int)deltaScore));
                    }
                });
            }
            
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        
        
    }

    //unregister listeners in pause/resume
    @Override
    protected void onPause() {   
        super.onPause();
        isPaused = true;
        
        // Unregisters under the same condition used to register, so a shielded friend's screen
        // never touches the sensor here.
        if(updatedShieldStatus && secondsLeftOnShield <= 0){
            sensorManager.unregisterListener(this);
        }
       
        stopTimer();
        
    }

    @Override
    protected void onResume() {
        
        super.onResume();
        isPaused = false;
        
        if(updatedShieldStatus && secondsLeftOnShield <= 0){
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
        
        // The timer is recreated on every resume because onPause cancels it.
        createNewTimer();
    }
    
    //////////UI
    public void doneStealing(View view){
        finish();
    }
    
    
    /**
     * For example, 5400 seconds gives 90 minutes, shown as "1:30 left in shield"; leftover seconds
     * are dropped.
     */
    private void updateShieldTimerText(){
        
        float minutes = secondsLeftOnShield / 60;
        int int_minutes = (int) minutes;
        
        int hours = int_minutes / 60;
        int rest_of_minutes = int_minutes % 60;
        
        String formatString = String.format("%02d", rest_of_minutes);
        
        shieldTimeTextView.setText(hours + ":" + formatString + " left in shield");
    }
    
    /**
     * Exponential smoothing toward the input: with output 10 and input 20 the result is 12; a null
     * output returns the input array itself, and the output array is changed in place.
     */
    protected float[] lowPassCleanup( float[] input, float[] output ) {    
        if ( output == null ){
            return input;
        }
        
        for ( int i=0; i<input.length; i++ ) {
            
            float ALPHA = 0.2f;
                output[i] = output[i] + ALPHA * (input[i] - output[i]);
        }
        return output;
    }
}
