// Stand-in for the Audience Network SDK's load error. Loads here never fail, so the stand-ins
// make none, and it carries no message.
package com.facebook.ads;

public class AdError {
    public String getErrorMessage() {
        return null;
    }
}
