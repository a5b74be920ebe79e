/*
 * Static helpers that log diagnostic events through AnalyticsUtils as string maps. Each public
 * method does nothing unless a Flurry session is active. The empty-value, config and update
 * loggers log only when something is missing or an error is present. The rubric and fragment
 * loggers log on every call.
 */
package ru.weltelor.android.realty.helpers;

import android.text.TextUtils;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.realty.app.RequestManager;
import ru.weltelor.android.utils.library.AnalyticsUtils;
import ru.weltelor.android.utils.library.storage.VersionedEvent;

public final class FlurryLogger {

  /**
   * formatError(404, "Not found") gives "Error code 404 and message \"Not found\""; an empty text
   * gives just "Error code 404".
   */
  private static String formatError( final long errorCode, final String errorText ) {
    return String.format( "Error code %d", errorCode ) + ( TextUtils.isEmpty( errorText ) ? "" : String
        .format( " and message \"%s\"", errorText ) );
  }

  /**
   * Logs only when the value or the key is empty; the value itself is never sent, and an empty key
   * is sent as "empty".
   */
  public static void logEmptyValue( final String fieldName, final String key, final String value ) {
    if ( FlurryAgent.isSessionActive() ) {
      if ( TextUtils.isEmpty( value ) || TextUtils.isEmpty( key ) ) {
        HashMap<String, String> params = new HashMap<String, String>();

        params.put( "field", fieldName );
        params.put( "key", TextUtils.isEmpty( key ) ? "empty" : key );

        AnalyticsUtils.logEvent( "Empty value info", params );
      }
    }
  }

  /**
   * Logs only a null or empty map, and "state" tells which of the two it was; a filled map logs
   * nothing.
   */
  public static void logConfigInfo( final String fieldName, final Map<String, String> array ) {
    if ( FlurryAgent.isSessionActive() ) {
      if ( array == null || array.size() == 0 ) {
        HashMap<String, String> params = new HashMap<String, String>();

        params.put( "field", fieldName );
        params.put( "state", array == null ? "array is null" : "array is empty" );

        AnalyticsUtils.logEvent( "Config info", params );
      }
    }
  }

  /**
   * Shared by logObservableUpdate and logDataUpdate. An empty observable name counts as a null
   * observable.
   */
  private static void logUpdateInfo( final String tag, final String observable, final boolean isDataNull,
      final boolean isSelectedDataNull, final String errorText ) {
    boolean isObservableNull = TextUtils.isEmpty( observable );
    boolean isErrorNull = TextUtils.isEmpty( errorText );

    // A name "X", non-null data and selected data, and an empty error text give isOk true, so
    // nothing is logged.
    boolean isOk = !isObservableNull && !isDataNull && !isSelectedDataNull && isErrorNull;

    if ( !isOk ) {
      HashMap<String, String> params = new HashMap<String, String>();

      params.put( "Tag", tag );

      if ( !isObservableNull ) {
        // The name is added only when present, while the null flags are always sent.
        params.put( "Observable name", observable );
      }

      params.put( "Observable is null", String.valueOf( isObservableNull ) );
      params.put( "Data is null", String.valueOf( isDataNull ) );
      params.put( "Selected data is null", String.valueOf( isSelectedDataNull ) );

      if ( !isErrorNull ) {
        params.put( "Error text", errorText );
      }

      AnalyticsUtils.logEvent( "Update Info v2", params );
    }
  }

  public static void logObservableUpdate( final String tag, final Observable observable, final VersionedEvent errorInfo ) {
    if ( FlurryAgent.isSessionActive() ) {
      boolean isDataNull = errorInfo == null;
      // The event's version serves as the error code; 0 and -1 produce no error text, and the
      // message part is always empty here.
      String errorText =
          isDataNull || errorInfo.version == 0L || errorInfo.version == -1L ? ""
              : formatError( errorInfo.version, "" );

      // Selected data is always reported as present here; a null observable becomes an empty name.
      logUpdateInfo( tag, observable == null ? "" : observable.getClass().toString(), isDataNull, false, errorText );
    }
  }

  public static void logDataUpdate( final String tag, final RequestManager.ResultHolder<?, ?> resultHolder ) {
    if ( FlurryAgent.isSessionActive() ) {
      boolean isDataNull = resultHolder == null || resultHolder.result == null;
      // isDataNull comes first so the nested result is only read when the outer one exists.
      boolean isSelectedDataNull = isDataNull || resultHolder.result.result == null;
      // Error codes 0 and -1 count as no error; any other code is formatted with the result's
      // message.
      String errorText =
          isDataNull || resultHolder.result.errorCode == 0L || resultHolder.result.errorCode == -1L ? ""
              : formatError( resultHolder.result.errorCode, resultHolder.result.message );

      logUpdateInfo( tag, resultHolder == null ? "" : resultHolder.getClass().toString(), isDataNull,
          isSelectedDataNull, errorText );
    }
  }

  /**
   * Always logs while a session is active; a null rubric sends only the null flag, and empty keys
   * are sent as "empty".
   */
  public static void logRubricInfo( final String tag, final RubricParams rubricParams ) {
    if ( FlurryAgent.isSessionActive() ) {

      HashMap<String, String> params = new HashMap<String, String>();

      params.put( "Tag", tag );

      if ( rubricParams == null ) {
        params.put( "Rubric is null", "true" );
      } else {
        params.put( "Rubric is null", "false" );
        params.put( "Deal key", TextUtils.isEmpty( rubricParams.deal ) ? "empty" : rubricParams.deal );
        params.put( "Rubric key", TextUtils.isEmpty( rubricParams.rubric ) ? "empty" : rubricParams.rubric );
        params.put( "Subrubric key", TextUtils.isEmpty( rubricParams.subrubric ) ? "empty" : rubricParams.subrubric );
      }

      AnalyticsUtils.logEvent( "Rubric info v2", params );
    }
  }

  /**
   * Returns whether the event was sent, which is false when no session is active.
   */
  public static boolean logFragmentOpened( final String FRAGMENT_NAME ) {
    if ( !FlurryAgent.isSessionActive() ) {
      return false;
    }

    HashMap<String, String> params = new HashMap<String, String>();
    params.put( "Fragment Name", FRAGMENT_NAME );
    AnalyticsUtils.logEvent( "Fragment opened v3", params );

    return true;
  }

}
