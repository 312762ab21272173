// Stand-in for Unity's player class: MusicBridge hands every answer and event to UnitySendMessage.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class UnityPlayer {
  /** Every message sent, in order, for a test to read. */
  public static final List<String> messages = Collections.synchronizedList(new ArrayList<>());

  private UnityPlayer() {}

  public static void UnitySendMessage(String gameObject, String method, String message) {
    messages.add(message);
    System.out.println(gameObject + "." + method + " " + message);
  }
}
