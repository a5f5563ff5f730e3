/*
 * Serializable holder for a source audio format; src is null until assigned.
 */
package net.dortevo.xctool;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class XCAudioInfo implements Serializable {

    public XCAudioDimension src;

}
