/*
 * Callback interface reporting a mode string with a usingCS flag.
 */
package com.solbevan.test;

public interface OnChangedListener
{
    public abstract void OnChanged(String mode, boolean usingCS);
}
