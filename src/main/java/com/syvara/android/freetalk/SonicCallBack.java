package com.syvara.android.freetalk;

/**
 * Callback that receives the path of the rendered file when a voice rendering ends.
 */
public interface SonicCallBack {

  public void finiched(String path);
  
}
