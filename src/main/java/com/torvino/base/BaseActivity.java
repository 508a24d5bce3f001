/*
 * Base activity that adds a headless QueuedDialogFragment once per activity instance and, on LG
 * devices, routes the hardware menu key to the options menu.
 */
package com.torvino.base;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.torvino.ui.QueuedDialogFragment;

public class BaseActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Only on first creation: after a restore, the fragment manager brings the fragment back under
    // the VidTrim.FragmentState tag itself, so adding it again would duplicate it.
    if (savedInstanceState == null) {
      final QueuedDialogFragment queuedDialogFragment = new QueuedDialogFragment();

      final FragmentManager fragmentManager = this.getSupportFragmentManager();
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      transaction.add(queuedDialogFragment, "VidTrim.FragmentState");
      transaction.commit();
    }
  }

  // Handle menu button on LG devices
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {

    // Consuming the key down stops the default handling, so the menu opens exactly once, from
    // onKeyUp.
    if (keyCode == KeyEvent.KEYCODE_MENU && "LGE".equalsIgnoreCase(Build.BRAND)) {
      return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {

    if (keyCode == KeyEvent.KEYCODE_MENU && "LGE".equalsIgnoreCase(Build.BRAND)) {
      openOptionsMenu();
      return true;
    }

    return super.onKeyUp(keyCode, event);
  }
}
