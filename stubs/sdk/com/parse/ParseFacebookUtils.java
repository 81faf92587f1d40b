// Stand-in for Facebook sign-in (a sign-in service, not rebuilt): no registry serves
// ParseFacebookUtils.initialize(String), so this one only keeps the app id it is given.
package com.parse;

public class ParseFacebookUtils {
    
    static String appId;
    
    public static void initialize(String facebookAppId){
        appId = facebookAppId;
    }
}
