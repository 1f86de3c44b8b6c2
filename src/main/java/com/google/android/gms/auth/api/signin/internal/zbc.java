/*
 * Loader that asks each GoogleApiClient to start a sign-in, then waits up to five seconds for
 * those that accepted to report back. loadInBackground counts the clients whose maybeSignIn
 * returned true, then tries to take that many permits from a semaphore that onComplete releases
 * one at a time. e drains leftover permits before each forced load, so completions from an earlier
 * run do not count.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.internal.SignInConnectionListener;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public final class zbc extends w.a_2 implements SignInConnectionListener {
    /**
     * Starts with zero permits; each onComplete adds one.
     */
    private final Semaphore o = new Semaphore(0);
    
	private final Set p;

    @Override
    protected final void e() {
        this.o.drainPermits();
        forceLoad();
    }

    public zbc(Context context, Set set) {
        super(context);
        this.p = set;
    }

    @Override
    public final Object loadInBackground() {
        Iterator iterator = this.p.iterator();
        int size = 0;
        while (iterator.hasNext()) {
            if (((GoogleApiClient) iterator.next()).maybeSignIn(this)) {
                size++;
            }
        }
        try {
            // The tryAcquire result is ignored: after the timeout the load still ends and returns
            // null, even if some clients never called back. With a count of 0 it returns at once.
            this.o.tryAcquire(size, 5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.i("GACSignInLoader", "Unexpected InterruptedException", e);
            Thread.currentThread().interrupt();
        }
        return null;
    }

    @Override
    public final void onComplete() {
        this.o.release();
    }
}
