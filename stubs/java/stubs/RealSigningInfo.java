package stubs;

import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implements;

/**
 * Fills a gap of the host: Robolectric's own SigningInfo shadow ignores the SigningDetails that
 * Android's package parser hands in. Standing in its place with no methods of its own, this lets
 * Android's real SigningInfo answer.
 */
@Implements(SigningInfo.class)
public class RealSigningInfo {
}
