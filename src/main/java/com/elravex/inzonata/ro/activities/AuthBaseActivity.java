/*
 * Gate for screens that need a signed-in session. When the shared WebApi holds no session token,
 * it forwards to AuthenticationActivity with this screen's own intent and finishes itself.
 */
package com.elravex.inzonata.ro.activities;

import android.content.Intent;
import android.os.Bundle;

import com.elravex.inzonata.ro.model.SessionInfo;
import com.elravex.inzonata.ro.webapi.WebApi;

public abstract class AuthBaseActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final SessionInfo sessionInfo = WebApi.getInstance().getSessionInfo();
        final String sessionToken = sessionInfo != null ? sessionInfo.getToken() : null;

        // Not logged in: authenticate first, then come back to this activity
        if (sessionToken == null) {

            Intent authenticationIntent = new Intent(this, AuthenticationActivity.class);
            // Passing getIntent() lets AuthenticationActivity relaunch this exact screen once
            // login succeeds.
            authenticationIntent.putExtra(AuthenticationActivity.EXTRA_RETURN_ACTIVITY_INTENT, getIntent());
            authenticationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(authenticationIntent);
            finish();
        }
    }
}
