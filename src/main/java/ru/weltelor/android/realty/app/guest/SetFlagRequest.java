/*
 * A callable that writes a boolean flag through the manager's preferences. The constructor fixes
 * value to false, so every instance clears the named flag.
 */
package ru.weltelor.android.realty.app.guest;

import ru.weltelor.android.realty.app.BaseCallable;

public final class SetFlagRequest extends BaseCallable {

  final GuestNotifyManager manager;
  final String flag;
  final boolean value;

  public SetFlagRequest( final GuestNotifyManager manager, final String flag ) {
    this.manager = manager;
    this.flag = flag;
    this.value = false;
  }

  @Override
  public final Object call( ) {
    manager.preferences.putFlag( flag, value );
    return null;
  }

}
