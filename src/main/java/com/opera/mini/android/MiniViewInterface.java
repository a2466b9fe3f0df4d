/*
 * Views MiniView can host: their View, whether they have drawn, the activity's pause, resume and
 * stop, and whole or partial repaints.
 */
package com.opera.mini.android;

import android.view.View;

/**
 * A view that MiniView can show and repaint.
 */
public interface MiniViewInterface {
  MiniViewInterface getMiniViewInterface();

  View getView();

  boolean hasDrawn();

  void onPause();

  void onResume();

  void onStop();

  void repaint();

  void repaint(int x, int y, int width, int height);

  void syncTextures();
}
