/*
 * Receives sign-in callback calls that arrive as Binder transactions under the ISignInCallbacks
 * descriptor and dispatches them by code to abstract handlers. E reads the arguments for codes 101
 * to 103 from the parcel, calls zbd, zbc or zbb, and writes a no-exception reply. Any other code
 * returns false, which leaves the transaction unhandled.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

public abstract class zbq extends com.google.android.gms.internal.auth_api.zbb implements zbr {
    public zbq() {
        super("com.google.android.gms.auth.api.signin.internal.ISignInCallbacks");
    }

    @Override
    protected final boolean E(int i, Parcel parcel, Parcel parcel2, int i2) {
        switch (i) {
            case 101:
                // Values must be read in the order the sender wrote them: for 101 the account
                // comes first, then the status.
                GoogleSignInAccount googleSignInAccount = (GoogleSignInAccount) com.google.android.gms.internal.auth_api.zbc.zba(parcel, GoogleSignInAccount.CREATOR);
                Status status = (Status) com.google.android.gms.internal.auth_api.zbc.zba(parcel, Status.CREATOR);
                com.google.android.gms.internal.auth_api.zbc.zbb(parcel);
                zbd(googleSignInAccount, status);
                break;
            case 102:
                Status status2 = (Status) com.google.android.gms.internal.auth_api.zbc.zba(parcel, Status.CREATOR);
                com.google.android.gms.internal.auth_api.zbc.zbb(parcel);
                zbc(status2);
                break;
            case 103:
                Status status3 = (Status) com.google.android.gms.internal.auth_api.zbc.zba(parcel, Status.CREATOR);
                com.google.android.gms.internal.auth_api.zbc.zbb(parcel);
                zbb(status3);
                break;
            default:
                return false;
        }
        // Only the three handled codes reach this point; the reply tells the caller that the call
        // completed without an exception.
        parcel2.writeNoException();
        return true;
    }
}
