package com.view.asim.abkey.intfce;

parcelable OnBluetoothClosedListener;
