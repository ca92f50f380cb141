// Stand-in for the ad SDK's AdRequest: no ad SDK is served, so a request carries nothing.
package com.google.ads;

public class AdRequest {
}
