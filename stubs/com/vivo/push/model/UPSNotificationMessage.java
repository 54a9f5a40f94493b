// Stand-in for the vivo push SDK notification message (com.vivo.push.model.UPSNotificationMessage, not served).
package com.vivo.push.model;

import java.util.Map;

public class UPSNotificationMessage {
  private final Map<String, String> params;

  public UPSNotificationMessage(Map<String, String> params) {
    this.params = params;
  }

  public Map<String, String> getParams() {
    return params;
  }
}
