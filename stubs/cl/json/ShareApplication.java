// Stand-in for react-native-share's ShareApplication interface.
package cl.json;

public interface ShareApplication {
  String getFileProviderAuthority();
}
