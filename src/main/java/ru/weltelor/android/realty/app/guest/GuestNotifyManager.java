/*
 * Holds the guest preferences and four single-request runners, each built with its own
 * ResultHolder subclass instance. registerUser sends a callable through registerTask that gives
 * the user a preference slot. The other runners are public, so callers submit requests such as
 * FetchQueriesRequest, SyncQueriesRequest or SetFlagRequest through them. Those requests read the
 * package-visible preferences field.
 */
package ru.weltelor.android.realty.app.guest;

import ru.weltelor.android.realty.app.BaseCallable;
import ru.weltelor.android.realty.app.ExclusiveRequester;
import ru.weltelor.android.realty.app.RequestManager;

public final class GuestNotifyManager {

  GuestPreferences preferences;

  public RequestManager<Void, Void> disableTask;
  public RequestManager<Void, Boolean> checkTask;
  public RequestManager<Void, Void> setFlagTask;

  private RequestManager<Void, Void> registerTask;

  public GuestNotifyManager( final GuestPreferences preferences ) {
    this.preferences = preferences;

    // disableTask and setFlagTask are built from the same VoidTask type, but each gets its own
    // holder instance.
    registerTask = new ExclusiveRequester<>( new RegisterTask(), Void.class, false );
    disableTask = new ExclusiveRequester<>( new VoidTask(), Void.class, false );
    checkTask = new ExclusiveRequester<>( new CheckNotifyTask(), Boolean.class, false );
    setFlagTask = new ExclusiveRequester<>( new VoidTask(), Void.class, false );
  }

  /**
   * Returns what registerTask.execute reports. The slot index from getUserIndex is thrown away;
   * only the slot it commits to preferences remains.
   */
  public final boolean registerUser( final String userId ) {
    return registerTask.execute( new BaseCallable() {
      @Override
      public final Object call( ) {
        preferences.getUserIndex( userId );

        return null;
      }
    } );
  }

  public final class RegisterTask extends RequestManager.ResultHolder<Void, Void> {
  }

  public final class VoidTask extends RequestManager.ResultHolder<Void, Void> {
  }

  public final class CheckNotifyTask extends RequestManager.ResultHolder<Void, Boolean> {
  }

}
