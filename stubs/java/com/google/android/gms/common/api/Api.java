// Stand-in for a Google Play services API key (such as LocationServices.API) given to GoogleApiClient.
package com.google.android.gms.common.api;

public final class Api {
}
