/*
 * Empty public class with no fields, constructors beyond the default, or methods.
 */
package com.tutk.IOTC;

public class ConnectNum {
}
