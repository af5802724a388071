// Stand-in for the AWS SDK's Cognito credentials provider, because the AWS Android SDK cannot reach
// Cognito here; the stand-in file store takes uploads without credentials, so this only keeps the
// identity pool and region it was built with.
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {

    private final Context context;
    private final String identityPoolId;
    private final Regions region;

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
        this.context = context;
        this.identityPoolId = identityPoolId;
        this.region = region;
    }
}
