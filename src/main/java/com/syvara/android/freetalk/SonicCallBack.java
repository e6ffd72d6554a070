package com.syvara.android.freetalk;

/**
 * Callback that receives a single status string when an operation ends.
 */
public interface SonicCallBack {

  public void finiched(String status);
  
}
