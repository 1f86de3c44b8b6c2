/*
 * Loader callbacks for the sign-in hub activity. c creates a zbc loader over every
 * GoogleApiClient. When that loader finishes, a sets the activity's result from two values read
 * off the activity and finishes it, and b does nothing.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

final class h_2 implements androidx.loader.app.a_2.a_3 {
    final SignInHubActivity a;

    h_2(SignInHubActivity signInHubActivity, zbv ignored) {
        this.a = signInHubActivity;
    }

    @Override
    public final w.b_2 c(int i, Bundle bundle) {
        return new zbc(this.a, GoogleApiClient.getAllClients());
    }

    @Override
    public final void a(w.b_2 loader, Object obj) {
        SignInHubActivity signInHubActivity = this.a;
        signInHubActivity.setResult(SignInHubActivity.k(signInHubActivity), SignInHubActivity.l(this.a));
        this.a.finish();
    }

    @Override
    public final void b(w.b_2 loader) {
    }
}
