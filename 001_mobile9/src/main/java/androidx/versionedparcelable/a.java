/*
 * Parcelable creator that rebuilds ParcelImpl objects from a Parcel and allocates ParcelImpl
 * arrays of the requested size.
 */
package androidx.versionedparcelable;

import android.os.Parcel;
import android.os.Parcelable;

public final class a implements Parcelable.Creator
{
    @Override
    public Object createFromParcel(final Parcel parcel) {
        return new ParcelImpl(parcel);
    }
    
    @Override
    public Object[] newArray(final int n) {
        return new ParcelImpl[n];
    }
}
