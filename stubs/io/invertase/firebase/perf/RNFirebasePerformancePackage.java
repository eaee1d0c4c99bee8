// Stand-in for React Native Firebase's Performance package: it registers no module here.
package io.invertase.firebase.perf;

import io.invertase.firebase.RNFirebaseEmptyPackage;

public class RNFirebasePerformancePackage extends RNFirebaseEmptyPackage {
}
