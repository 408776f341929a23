// Stand-in for the Audience Network SDK's ad type: only marks an ad.
package com.facebook.ads;

public interface Ad {
}
