/*
 * Serializable set of channels, profile and method; the no-argument constructor gives 0 channels
 * and -1 for profile and method, and the copy constructor copies all three.
 */
package net.dortevo.xctool;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class XCCastMethod implements Serializable {

    public int channels;
    public int profile;
    public int method;

    public XCCastMethod() {
        channels = 0;
        profile = -1;
        method = -1;
    }

    public XCCastMethod(int c, int p, int m) {
        channels = c;
        profile = p;
        method = m;
    }

    public XCCastMethod(XCCastMethod x) {
        channels = x.channels;
        profile = x.profile;
        method = x.method;
    }
}
