/*
 * Runs a screen with no visible content that starts a login and returns its outcome as an activity
 * result. It reads a provider name and that provider's credentials from the launching intent, then
 * starts the matching WmOAuth login with itself as the host. One shared callback handles every
 * started login: on success it stores the auth data with AuthService and attaches a copy to the
 * result intent, then it finishes. The result code is the WmError code, so the caller tells
 * success from failure by that number. An unrecognised or absent provider name finishes at once
 * with WM_ERR_INVALID_PARAMETER.
 */
package com.valdaria.weme.oauth;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import com.valdaria.weme.WmAuthData;
import com.valdaria.weme.WmError;
import com.valdaria.weme.WmError.WmErrorCode;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.WmOAuth;
import com.valdaria.weme.auth.AuthService;

import java.util.LinkedHashMap;
import java.util.List;

public class LoginActivity extends Activity {
	/**
	 * Intent extra names. Several providers reuse the same string, for example every client id key
	 * is "ClientId". This works because handleIntent reads only the extras in the branch for the
	 * named provider.
	 */
	public static class Keys {
		public static final String COMMON_AUTH_PROVIDER           = "AuthProvider";
		/**
		 * Result extra, set only on success, holding a LinkedHashMap<String,String> of the auth
		 * fields.
		 */
		public static final String COMMON_AUTH_DATA               = "AuthData";
		/**
		 * Holds an ActivityInfo screen orientation constant, and portrait is used when it is
		 * absent.
		 */
		public static final String COMMON_ORIENTATION             = "Orientation";
		
		public static final String WEME_CLIENT_ID                 = "ClientId";
		public static final String WEME_CLIENT_SECRET             = "ClientSecret";
		
		public static final String FACEBOOK_APP_ID                = "AppId";
		public static final String FACEBOOK_PERMISSIONS           = "Permissions";
		public static final String FACEBOOK_REDIRECT_URI          = "RedirectUri";
		
		public static final String TWITTER_CONSUMER_KEY           = "ConsumerKey";
		public static final String TWITTER_CONSUMER_SECRET        = "ConsumerSecret";
		public static final String TWITTER_CALLBACK_URL           = "CallbackUrl";
		
		public static final String GOOGLE_CLIENT_ID               = "ClientId";
		public static final String GOOGLE_CLIENT_SECRET           = "ClientSecret";
		public static final String GOOGLE_SCOPES                  = "Scopes";
		
		public static final String NAVER_CLIENT_ID                = "ClientId";
		public static final String NAVER_CLIENT_SECRET            = "ClientSecret";
		public static final String NAVER_REDIRECT_URI             = "RedirectUri";
        
        public static final String YAHOOJP_CLIENT_ID              = "ClientId";
        public static final String YAHOOJP_SCOPES                 = "Scopes";
        public static final String YAHOOJP_REQUEST_TYPE           = "requestType";
	}

	private static final String TAG = "LoginActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    WmLog.d(TAG, "onCreate");

        // 임시 뷰
        View mainView = new View(this);
        // Colour 0 is fully transparent, so the activity shows only a blank, see-through
        // placeholder view.
        mainView.setBackgroundColor(0);

        // Login starts before setContentView. The WmOAuth calls receive this activity, and the
        // outcome arrives later through loginCallback, which sets the result and finishes.
        handleIntent();
	    
	    setContentView(mainView);
	}
	
	/**
	 * The provider name is compared case-insensitively, so "Naver" and "NAVER" both take the naver
	 * branch. Extras that the caller left out reach the login call as null.
	 */
	private void handleIntent() {
        Intent intent = getIntent();

        // set requested orientation
        int orientation = intent.getIntExtra(Keys.COMMON_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Applied before any login call is made. An absent extra yields
        // SCREEN_ORIENTATION_PORTRAIT.
        setRequestedOrientation(orientation);
        
        // handle intent
        String authProvider = intent.getStringExtra(Keys.COMMON_AUTH_PROVIDER);
        // The single exit point for every branch that starts a login: it always calls setResult
        // and then finish, whatever the result.
        WmOAuth.WmOAuthLoginCallback loginCallback = new WmOAuth.WmOAuthLoginCallback() {
            @Override
            public void onLogin(WmError result, WmAuthData authData) {
                WmLog.d(TAG, "onLogin: " + result);
                
                Intent intent = new Intent();

                // on login
                if (result.isSuccess()) {
                    // AuthService is updated only on success. A failed result leaves it untouched,
                    // and the returned intent then carries no extras.
                    AuthService.setAuthData(authData);
                    
                    // Copied into a LinkedHashMap, which is Serializable, so the map can travel as
                    // an intent extra.
                    intent.putExtra(Keys.COMMON_AUTH_DATA, new LinkedHashMap<String,String>(authData.getAuthDataMap()));
                }
                
                // The WmError code doubles as the activity result code, so callers read the
                // outcome from onActivityResult's resultCode and not from the intent.
                setResult(result.getCode(), intent);
                finish();
            }
        };

        // weme
        if ("weme".equalsIgnoreCase(authProvider)) {
            String clientId = intent.getStringExtra(Keys.WEME_CLIENT_ID);
            String clientSecret = intent.getStringExtra(Keys.WEME_CLIENT_SECRET);
            
            WmOAuth.loginWeme(this, clientId, clientSecret, loginCallback);
        }
        // facebook
        else if ("facebook".equalsIgnoreCase(authProvider)) {
            String appId = intent.getStringExtra(Keys.FACEBOOK_APP_ID);
            String redirectUri = intent.getStringExtra(Keys.FACEBOOK_REDIRECT_URI);
            // Read as a string ArrayList extra, and null if the caller put none.
            List<String> permissions = intent.getStringArrayListExtra(Keys.FACEBOOK_PERMISSIONS);
            
            WmOAuth.loginFacebook(this, appId, redirectUri, permissions, loginCallback);
        }
        // twitter
        else if ("twitter".equalsIgnoreCase(authProvider)) {
            String consumerKey = intent.getStringExtra(Keys.TWITTER_CONSUMER_KEY);
            String consumerSecret = intent.getStringExtra(Keys.TWITTER_CONSUMER_SECRET);
            String callbackUrl = intent.getStringExtra(Keys.TWITTER_CALLBACK_URL);
            
            WmOAuth.loginTwitter(this, consumerKey, consumerSecret, callbackUrl, loginCallback);
        }
        // google
        else if ("google".equalsIgnoreCase(authProvider)) {
            String clientId = intent.getStringExtra(Keys.GOOGLE_CLIENT_ID);
            String clientSecret = intent.getStringExtra(Keys.GOOGLE_CLIENT_SECRET);
            List<String> scopes = intent.getStringArrayListExtra(Keys.GOOGLE_SCOPES);
            
            WmOAuth.loginGoogle(this, clientId, clientSecret, scopes, loginCallback);
        }
        // naver
        else if ("naver".equalsIgnoreCase(authProvider)) {
            String clientId = intent.getStringExtra(Keys.NAVER_CLIENT_ID);
            String clientSecret = intent.getStringExtra(Keys.NAVER_CLIENT_SECRET);
            String redirectUri = intent.getStringExtra(Keys.NAVER_REDIRECT_URI);
            
            WmOAuth.loginNaver(this, clientId, clientSecret, redirectUri, loginCallback);
        }
        // yahooJp
        else if ("yahoojp".equalsIgnoreCase(authProvider)) {
            String clientId = intent.getStringExtra(Keys.YAHOOJP_CLIENT_ID);
            List<String> scopes = intent.getStringArrayListExtra(Keys.YAHOOJP_SCOPES);
            
            WmOAuth.loginYahooJp(this, clientId, scopes, loginCallback);
        }
        // unknown
        else {
            // A missing provider extra also lands here, because equalsIgnoreCase(null) returns
            // false.
            Intent resultIntent = new Intent();

            setResult(WmErrorCode.WM_ERR_INVALID_PARAMETER, resultIntent);
            finish();
        }
	}
}
