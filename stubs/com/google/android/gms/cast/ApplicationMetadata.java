// Stand-in for Google Play services Cast's com.google.android.gms.cast.ApplicationMetadata:
// description of a running receiver app (only logged by the SDK).
package com.google.android.gms.cast;

public class ApplicationMetadata {
}
