// Part of the Fetch 2 replacement (Fetch is not served): the network downloads may use.
package com.tonyodev.fetch2;

public enum NetworkType {
  GLOBAL_OFF
}
