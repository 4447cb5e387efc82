package com.selrovio.evverex_impl;

/**
 * Accepts every new value; returns true for any input.
 */
public final class PrefAlwaysAcceptListener implements androidx.preference.l_2 {
  @Override
  public boolean a(Object newValue) {
    return true;
  }
}
