/*
 * Lets a show request made while the button is hiding take effect afterwards. Callers set
 * pendingShow; when hiding ends the button is shown and the flag reset.
 */
package ru.weltelor.android.realty.helpers;

import android.support.design.widget.FloatingActionButton;

public final class FabVisibilityListener extends FloatingActionButton.OnVisibilityChangedListener {

  public boolean pendingShow = false;

  @Override
  public final void onShown( final FloatingActionButton fab ) {
    // A show that completes consumes any pending request.
    pendingShow = false;
  }

  @Override
  public final void onHidden( final FloatingActionButton fab ) {
    if ( pendingShow ) {
      fab.show();
      pendingShow = false;
    }
  }

}
