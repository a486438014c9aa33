package com.torbenix.p2p;

/**
 * Return type of EyeSourceTrans.getRGBBitmap().
 */
public class RGBBitmap {
}
