/*
 * Sign-in screen with Google and Facebook buttons. The Google button starts the Google sign-in
 * activity, and onActivityResult sends its result to LoginManager by request code; other results
 * go to the Facebook callback manager. The screen observes AppController's login state: signed in
 * shows a progress dialog, other states dismiss it and may explain a conflicting email, and linked
 * either opens profile editing or finishes with RESULT_OK.
 */
package com.minonor.visited.users;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.minonor.visited.R;
import com.minonor.visited.UserEditActivity;
import com.facebook.CallbackManager;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.common.SignInButton;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import model.AlbumInfo;

public class AuthenticationActivity extends AppCompatActivity {
    /**
     * The same LoginManager that AppController holds, so results handed to it reach the login
     * state observed below.
     */
    LoginManager loginManager;
    /**
     * Kept across state changes so that at most one progress dialog is shown, and so later states
     * can cancel it.
     */
    ProgressDialog progressDialog;
    private CallbackManager callbackManager;

    private void onGoogleLoginClicked(View v) {
        // loginManager is assigned in onCreate, before the button can be clicked.
        Intent signInIntent = loginManager.getGoogleSignInIntent();
        // Request code of the Google sign-in flow
        startActivityForResult(signInIntent, 600613);
    }

    /**
     * Both alert handlers only dismiss their dialog.
     */
    private static void dismissGoogleAlert(DialogInterface d, int w) {
        d.dismiss();
    }

    private static void dismissFacebookAlert(DialogInterface d, int which) {
        d.dismiss();
    }

    /**
     * Error alerts appear only when a progress dialog was showing, that is, when a sign-in attempt
     * was under way. Error code 2 names Google and 1 names Facebook; the provider name fills both
     * placeholders of the message.
     */
    private void onAuthStateChanged(AppController appController, Integer authState) {
        AlertDialog.Builder dialog;

        if (authState.equals(AppController.STATE_SIGNED_IN)) {
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = ProgressDialog.show(this,
                        getResources().getString(R.string.signing_in), "", true);
            }
        } else {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
                if (appController.loginManager.getErrorCode() == 2) {
                    String providerName = getString(R.string.google);
                    dialog = new AlertDialog.Builder(this);
                    dialog.setMessage(
                            getString(R.string.email_already_used, providerName, providerName)
                    ).setNeutralButton(android.R.string.ok, (d, w) -> dismissGoogleAlert(d, w)).
                     show();
                } else if (appController.loginManager.getErrorCode() == 1) {
                    String providerName = getString(R.string.facebook);
                    dialog = new AlertDialog.Builder(this);
                    dialog.setMessage(
                            getString(R.string.email_already_used, providerName, providerName)
                    ).setNeutralButton(android.R.string.ok, (d, w) -> dismissFacebookAlert(d, w)).
                            show();
                }
            }
        }

        // Social features are on if the local "force_social" flag or the remote "social_enabled"
        // flag is set. A missing or incomplete profile then opens UserEditActivity, and this
        // activity stays open behind it; otherwise it reports success and closes.
        if (authState.equals(AppController.STATE_LINKED)) {
            FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            SharedPreferences sharedPrefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
            boolean forceUsername = sharedPrefs.getBoolean("force_social", false);
            boolean socialEnabled = forceUsername || remoteConfig.getBoolean("social_enabled");
            AlbumInfo member = appController.profileRepository.getProfile().getValue();

            if (socialEnabled && (member == null || !member.isComplete())) {
                Intent i = new Intent(this, UserEditActivity.class);
                startActivity(i);
            } else {
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Must match the request code used in onGoogleLoginClicked; every other result is assumed
        // to come from the Facebook login flow.
        if (requestCode == 600613) {
            loginManager.handleGoogleSignInResult(data);
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_authentication);
        loginManager = AppController.getInstance(this).loginManager;

        SignInButton signInButton =  findViewById(R.id.google_login_button);
        signInButton.setSize(SignInButton.SIZE_WIDE);
        findViewById(R.id.google_login_button).setOnClickListener(this::onGoogleLoginClicked);

        // Receives the results of the Facebook login flow
        callbackManager = CallbackManager.Factory.create();

        // Registers the Facebook login button with the callback manager
        LoginButton loginButton = findViewById(R.id.fb_login_button);
        // No result callback is passed, so the Facebook login is picked up through the change of
        // the current access token, which FacebookAuthProvider's tracker watches.
        loginButton.registerCallback(callbackManager, null);

        final AppController controller = AppController.getInstance(this);
        // The observer is tied to this activity's lifecycle, and captures the controller for the
        // error code and the profile lookup.
        controller.getLoginState().observe(this, (s) -> onAuthStateChanged(controller, s));
    }
}
