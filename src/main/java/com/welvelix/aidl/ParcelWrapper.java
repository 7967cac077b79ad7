/*
 * Carries any Parcelable together with an int type tag across a Parcel, so one AIDL parameter can
 * hold different payloads; XmppContext sends an XmppSetting under TYPE_Setting. The tag is written
 * first and the payload after it, and the Parcel constructor reads them back in that order.
 */
package com.welvelix.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelWrapper implements Parcelable {

	public static final int TYPE_PushPacket = 1;
	public static final int TYPE_Setting = 2;

	private int type;
	private Parcelable parcel;

	public ParcelWrapper() {
	}

	public ParcelWrapper(int type, Parcelable parcel) {
		this.type = type;
		this.parcel = parcel;
	}

	public ParcelWrapper(Parcel source) {
		type = source.readInt();
		// This class's loader resolves the nested payload class when it is read back.
		parcel = source.readParcelable(ParcelWrapper.class.getClassLoader());
	}

	public int getType() {
		return type;
	}

	public Parcelable getParcel() {
		return parcel;
	}

	@Override
	public int describeContents() {
		return 2;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type);
		dest.writeParcelable(parcel, flags);
	}

	public static final Parcelable.Creator<ParcelWrapper> CREATOR = new Parcelable.Creator<ParcelWrapper>() {
		@Override
		public ParcelWrapper createFromParcel(Parcel source) {
			return new ParcelWrapper(source);
		}

		@Override
		public ParcelWrapper[] newArray(int size) {
			return new ParcelWrapper[size];
		}
	};

}
