/*
 * A callable that returns, boxed, whether a user's guest-notify flag is set. An unknown user is
 * registered first and reports true.
 */
package ru.weltelor.android.realty.app.guest;

import ru.weltelor.android.realty.app.BaseCallable;

public final class SyncQueriesRequest extends BaseCallable {

  final GuestNotifyManager manager;
  final String userId;

  public SyncQueriesRequest( final GuestNotifyManager manager, final String userId ) {
    this.manager = manager;
    this.userId = userId;
  }

  @Override
  public final Object call( ) {
    return manager.preferences.isGuestNotified( userId );
  }

}
