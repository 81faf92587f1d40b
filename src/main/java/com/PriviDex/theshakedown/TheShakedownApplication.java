/*
 * Sets up the Parse SDK and its Twitter and Facebook login helpers once when the application
 * process starts, before any activity makes cloud calls.
 */
package com.PriviDex.theshakedown;

import android.app.Application;

import com.parse.Parse;
import com.parse.ParseFacebookUtils;
import com.parse.ParseTwitterUtils;

public class TheShakedownApplication extends Application {
       
     @Override
     public void onCreate(){
        super.onCreate();
        // This must run before any ParseCloud call, such as the ones in StealPointsActivity.
        Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY"); 
        ParseTwitterUtils.initialize("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
        ParseFacebookUtils.initialize("YOUR_FACEBOOK_APP_ID");
    }
}
