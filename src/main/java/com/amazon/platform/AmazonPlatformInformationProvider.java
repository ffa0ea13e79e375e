/*
 * Subclass of MAPInformationProvider that adds no members, so all its behavior is inherited.
 */
package com.amazon.platform;

import com.amazon.identity.auth.device.api.MAPInformationProvider;

public class AmazonPlatformInformationProvider extends MAPInformationProvider {
}
