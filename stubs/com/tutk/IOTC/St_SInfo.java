package com.tutk.IOTC;

/** Stand-in for the P2P vendor SDK's session information record; the app reads none of it. */
public class St_SInfo {
}
