// Stand-in for React Native Firebase's Analytics package: it registers no module here.
package io.invertase.firebase.analytics;

import io.invertase.firebase.RNFirebaseEmptyPackage;

public class RNFirebaseAnalyticsPackage extends RNFirebaseEmptyPackage {
}
