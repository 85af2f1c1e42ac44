/*
 * Holds one name string and one value string as plain mutable fields.
 */
package com.reactnativecommunity.webview;

class NameValuePair {
  String name;
  String value;
  NameValuePair(String name, String value) {
    this.name = name;
    this.value = value;
  }
}
