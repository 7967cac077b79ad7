package com.welvelix.aidl;

parcelable ParcelWrapper;
