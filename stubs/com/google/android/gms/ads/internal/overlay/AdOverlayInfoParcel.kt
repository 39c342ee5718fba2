// Stand-in for the ads SDK's ad overlay info parcel.
package com.google.android.gms.ads.internal.overlay

class AdOverlayInfoParcel
