/*
 * A callable that turns off the guest-notify flag for one user in the manager's preferences and
 * returns null; an unknown user is registered first.
 */
package ru.weltelor.android.realty.app.guest;

import ru.weltelor.android.realty.app.BaseCallable;

public final class FetchQueriesRequest extends BaseCallable {

  final GuestNotifyManager manager;
  final String userId;

  public FetchQueriesRequest( final GuestNotifyManager manager, final String userId ) {
    this.manager = manager;
    this.userId = userId;
  }

  @Override
  public final Object call( ) {
    manager.preferences.disableGuestNotify( userId );
    return null;
  }

}
