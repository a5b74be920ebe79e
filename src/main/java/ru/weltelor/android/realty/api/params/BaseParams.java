/*
 * Carries the region ID and access token that API calls share, turns them into query pairs and
 * passes them between components as a Parcel. createDefault sets region "74" and takes the token
 * from stored auth only when the app is authorized. Parcel writing and reading keep the order
 * regId, then token.
 */
package ru.weltelor.android.realty.api.params;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import ru.weltelor.android.realty.App;

/**
 * Common parameters.
 */
public class BaseParams implements Parcelable {
  /**
   * Region ID.
   */
  public String regId;

  /**
   * Access token.
   */
  public String token;

  public BaseParams() {

  }

  /**
   * Constructor.
   *
   * @param regId region ID.
   * @param token API token.
   */
  public BaseParams(String regId, String token) {
    this.regId = regId;
    this.token = token;
  }

  /**
   * Creates a object with default parameters.
   *
   * @return a object with default parameters.
   */
  public static BaseParams createDefault() {
    // When the app is not authorized the token stays null, and toParams then adds no token pair.
    String token = App.isAuthorized() ? App.getAuthManager().storage.loadAuth().token : null;
    return new BaseParams("74", token);
  }

  /**
   * Reads must follow writeToParcel's order, regId then token, or the fields swap.
   */
  protected void readFromParcel(Parcel in) {
    regId = in.readString();
    token = in.readString();
  }

  /**
   * Return query parameters.
   *
   * @return query  parameters.
   */
  public Params toParams() {
    Params params = new Params();

    // Null or empty fields add no pair: regId "74" with a null token gives only regid=74.
    if (!TextUtils.isEmpty(regId)) {
      params.addString("regid", regId);
    }

    if (!TextUtils.isEmpty(token)) {
      params.addString("token", token);
    }

    return params;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(regId);
    dest.writeString(token);
  }

  public static final Creator<BaseParams> CREATOR = new Creator<BaseParams>() {
    public BaseParams createFromParcel(Parcel in) {
      return new BaseParams(in);
    }

    public BaseParams[] newArray(int size) {
      return new BaseParams[size];
    }
  };

  public BaseParams(Parcel in) {
    readFromParcel(in);
  }
}
