/*
 * Forwards asset-module requests to a remote service over Binder. Each method takes a parcel from
 * obtainData and writes the package name, then any typed list, then one or two Bundles through
 * ParcelHelper, then the callback as a binder. It then passes the parcel to transact with a code
 * for that method. Every method returns void and reads nothing back, so results can only come back
 * through the callback binder. The constructor has no access modifier, so only classes in this
 * package can create a proxy.
 */
package app.oblanex.protocol;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public final class AssetModuleServiceProxy extends RemoteProxyBase implements AssetModuleService {
  AssetModuleServiceProxy(IBinder binder) {
    // Hands the binder and the descriptor string to RemoteProxyBase; every call below reaches the
    // remote side only through that base class's obtainData and transact.
    super(binder, "com.google.android.play.core.oblanex.protocol.IAssetModuleService");
  }
  
  @Override
  public final void cancelDownload(String packageName, List list, Bundle options, AssetModuleCallback callback) throws RemoteException {
    // Field order is the wire layout: name, list, options, callback. Reordering or dropping one
    // write shifts every field the receiving side reads after it.
    Parcel parcel = obtainData();
    parcel.writeString(packageName);
    // writeTypedList writes an element count, then each element; a null list is written as a count
    // of -1.
    parcel.writeTypedList(list);
    ParcelHelper.writeParcelable(parcel, options);
    // The cast throws ClassCastException if the callback object is not itself an IBinder.
    parcel.writeStrongBinder((IBinder)callback);
    // The transaction code picks the remote method. The codes do not follow the order of the
    // methods here, so each one must stay paired with its own method.
    transact(12, parcel);
  }
  
  @Override
  public final void getPackInfo(String packageName, Bundle options, Bundle extras, AssetModuleCallback callback) throws RemoteException {
    Parcel parcel = obtainData();
    parcel.writeString(packageName);
    ParcelHelper.writeParcelable(parcel, options);
    // Two Bundles go in sequence, options first and extras second; swapping the arguments swaps
    // what the service receives.
    ParcelHelper.writeParcelable(parcel, extras);
    parcel.writeStrongBinder((IBinder)callback);
    transact(9, parcel);
  }
  
  @Override
  public final void getPackLocation(String packageName, Bundle options, AssetModuleCallback callback) throws RemoteException {
    Parcel parcel = obtainData();
    parcel.writeString(packageName);
    ParcelHelper.writeParcelable(parcel, options);
    parcel.writeStrongBinder((IBinder)callback);
    transact(10, parcel);
  }
  
  @Override
  public final void getPackStates(String packageName, List list, Bundle options, AssetModuleCallback callback) throws RemoteException {
    Parcel parcel = obtainData();
    parcel.writeString(packageName);
    parcel.writeTypedList(list);
    ParcelHelper.writeParcelable(parcel, options);
    parcel.writeStrongBinder((IBinder)callback);
    // Same layout as cancelDownload and resumeDownloads; only the transaction code differs.
    transact(2, parcel);
  }
  
  @Override
  public final void getSessionStates(String packageName, Bundle options, Bundle extras, AssetModuleCallback callback) throws RemoteException {
    Parcel parcel = obtainData();
    parcel.writeString(packageName);
    ParcelHelper.writeParcelable(parcel, options);
    ParcelHelper.writeParcelable(parcel, extras);
    parcel.writeStrongBinder((IBinder)callback);
    transact(6, parcel);
  }
  
  @Override
  public final void notifyDownloadState(String packageName, Bundle options, Bundle extras, AssetModuleCallback callback) throws RemoteException {
    Parcel parcel = obtainData();
    parcel.writeString(packageName);
    ParcelHelper.writeParcelable(parcel, options);
    ParcelHelper.writeParcelable(parcel, extras);
    parcel.writeStrongBinder((IBinder)callback);
    transact(11, parcel);
  }
  
  @Override
  public final void removePack(String packageName, Bundle options, AssetModuleCallback callback) throws RemoteException {
    Parcel parcel = obtainData();
    parcel.writeString(packageName);
    ParcelHelper.writeParcelable(parcel, options);
    parcel.writeStrongBinder((IBinder)callback);
    transact(5, parcel);
  }
  
  @Override
  public final void resumeDownloads(String packageName, List list, Bundle options, AssetModuleCallback callback) throws RemoteException {
    Parcel parcel = obtainData();
    parcel.writeString(packageName);
    parcel.writeTypedList(list);
    ParcelHelper.writeParcelable(parcel, options);
    parcel.writeStrongBinder((IBinder)callback);
    transact(14, parcel);
  }
  
  @Override
  public final void startDownload(String packageName, Bundle options, Bundle extras, AssetModuleCallback callback) throws RemoteException {
    Parcel parcel = obtainData();
    parcel.writeString(packageName);
    ParcelHelper.writeParcelable(parcel, options);
    ParcelHelper.writeParcelable(parcel, extras);
    parcel.writeStrongBinder((IBinder)callback);
    transact(13, parcel);
  }
  
  @Override
  public final void verifyPack(String packageName, Bundle options, Bundle extras, AssetModuleCallback callback) throws RemoteException {
    Parcel parcel = obtainData();
    parcel.writeString(packageName);
    ParcelHelper.writeParcelable(parcel, options);
    ParcelHelper.writeParcelable(parcel, extras);
    parcel.writeStrongBinder((IBinder)callback);
    transact(7, parcel);
  }
}
