// Stand-in for React Native Firebase's Notifications package: it registers no module here.
package io.invertase.firebase.notifications;

import io.invertase.firebase.RNFirebaseEmptyPackage;

public class RNFirebaseNotificationsPackage extends RNFirebaseEmptyPackage {
}
