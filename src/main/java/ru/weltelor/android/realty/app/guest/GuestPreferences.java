/*
 * Keeps a bounded list of guest user ids in SharedPreferences under "size", "current", "userId<i>"
 * and "guestNotify<i>". It also keeps a version stamp "v" and free-form boolean flags.
 * getUserIndex finds or assigns a slot. The per-user notify methods go through it, so even a read
 * adds an unknown user with notify set to true.
 */
package ru.weltelor.android.realty.app.guest;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import ru.weltelor.android.utils.library.storage.VersionedPrefs;

public final class GuestPreferences extends VersionedPrefs {

  /**
   * Slot cap. With size 20 and current 20, a new user is written to slot 0, current becomes 1, and
   * the next new user takes slot 1, so old slots are reused in turn while size stays 20.
   */
  private int maxGuests = 20;

  public GuestPreferences( final Context context, final String prefsName ) {
    super( context, prefsName );

    // When checkVersion fails, only the version stamp is rewritten; the stored guests and flags
    // are kept.
    if ( !checkVersion() ) {
      SharedPreferences.Editor editor = getPrefs().edit();
      editor.putInt( "v", version );
      commitEdits( editor );
    }
  }

  public final int getUserIndex( final String userId ) {
    int result = 0;

    // The stamp is only placed in the editor, and that editor is committed only in the new-user
    // branch below.
    boolean hasChanges = !checkVersion();

    final SharedPreferences preferences = getPrefs();
    final SharedPreferences.Editor editor = preferences.edit();

    if ( hasChanges ) {
      editor.putInt( "v", version );
    }

    final SharedPreferences prefs = getPrefs();

    // A missing entry reads as "", so the loop always yields exactly size ids.
    int size = prefs.getInt( "size", 0 ); // текущее кол-во гостей
    ArrayList<String> userIds = new ArrayList<String>();

    for ( int index = 0; index < size; index++ ) {
      userIds.add( prefs.getString( "userId" + index, "" ) );
    }

    int existingGuestIndex = userIds.indexOf( userId );
    if ( existingGuestIndex >= 0 ) {
      result = existingGuestIndex;
    } else {
      // такого пользователя нет среди гостей, добавляем
      int existingGuestsSize = userIds.size();
      int currentGuest = preferences.getInt( "current", 0 ); // номер следующего гостя

      if ( currentGuest < maxGuests ) {
        result = currentGuest;
        // Size grows to cover the slot just written: size 3 and current 3 gives slot 3 and size 4.
        existingGuestsSize = Math.max( existingGuestsSize, currentGuest + 1 );
      }

      editor.putString( "userId" + result, userId );
      editor.putBoolean( "guestNotify" + result, true );

      // Current points one past the slot just written, so after wrapping to slot 0 it becomes 1.
      editor.putInt( "current", result + 1 );
      editor.putInt( "size", existingGuestsSize );

      commitEdits( editor );
    }

    return result;
  }

  public final void disableGuestNotify( final String userId ) {
    SharedPreferences.Editor editor = getPrefs().edit();
    // getUserIndex runs, and may commit its own edit, before this flag edit is committed.
    editor.putBoolean( "guestNotify" + getUserIndex( userId ), false );
    commitEdits( editor );
  }

  public final boolean isGuestNotified( final String userId ) {
    // The default true is never reached for a new user, because getUserIndex has just stored true
    // for it.
    return getPrefs().getBoolean( "guestNotify" + getUserIndex( userId ), true );
  }

  public final void putFlag( final String key, final boolean value ) {
    boolean hasChanges = !checkVersion();

    final SharedPreferences.Editor editor = getPrefs().edit();

    if ( hasChanges ) {
      editor.putInt( "v", version );
    }

    editor.putBoolean( key, value );
    commitEdits( editor );
  }

  public final boolean isFlagEnabled( final String flag ) {
    boolean result = true;

    // On a version mismatch the stored value is ignored and every flag reads as enabled.
    if ( checkVersion() ) {
      result = getPrefs().getBoolean( flag, true );
    }

    return result;
  }

  @Override
  protected final void onBeforeReset( ) {
  }

  @Override
  protected final void onAfterReset( ) {
  }

}
