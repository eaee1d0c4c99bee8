// Stand-in for React Native Firebase's Messaging package: it registers no module here.
package io.invertase.firebase.messaging;

import io.invertase.firebase.RNFirebaseEmptyPackage;

public class RNFirebaseMessagingPackage extends RNFirebaseEmptyPackage {
}
