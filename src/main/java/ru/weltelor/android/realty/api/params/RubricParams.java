package ru.weltelor.android.realty.api.params;

import android.os.Parcel;
import android.text.TextUtils;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.model.objects.RubricPath;

/**
 * Rubric parameters.
 */
public class RubricParams extends BaseParams {
  /**
   * Rubric.
   */
  public String rubric;

  /**
   * Subrubric.
   */
  public String subrubric;

  /**
   * Deal type.
   */
  public String deal;

  public RubricParams() {

  }

  /**
   * Constructor.
   *
   * @param deal     deal type.
   * @param rubric   rubric ID.
   * @param subrubric Sub-rubric ID.
   * @param regId      Region ID.
   * @param token    API token.
   */
  private RubricParams(String deal, String rubric, String subrubric, String regId, String token) {
    super(regId, token);

    this.deal = deal;
    this.rubric = rubric;
    this.subrubric = subrubric;
  }

  /**
   * Creates a object and fills parameters with default values.
   *
   * @param section deal type.
   * @param subsection Rubric ID.
   * @param detail  Sub-rubric ID.
   * @return a filled object.
   */
  public static RubricParams create(String section, String subsection, String detail) {
    // A null token is used when no user is authorized; the region is always "74".
    String token = App.isAuthorized() ? App.getAuthManager().storage.loadAuth().token : null;
    // The arguments are passed in deal, rubric, subrubric order: section becomes the deal,
    // subsection the rubric and detail the subrubric.
    return new RubricParams(section, subsection, detail, "74", token);
  }

  public static RubricParams fromRubricItem(RubricPath rubric) {
    return create(rubric.section, rubric.subsection, rubric.detail);
  }

  @Override
  protected final void readFromParcel(Parcel in) {
    super.readFromParcel(in);
    rubric = in.readString();
    subrubric = in.readString();
    deal = in.readString();
  }

  /**
   * Returns the rubric path in the form deal/rubric/subrubric.
   *
   * @return the rubric path.
   */
  public final String toPath() {
    StringBuilder builder = new StringBuilder();

    // The path stops at the first null part, so "sale" with a null rubric gives just "sale". A
    // subrubric without a rubric is never shown.
    if (deal == null) {
      return builder.toString();
    }

    builder.append(deal);

    if (rubric == null) {
      return builder.toString();
    }

    builder.append("/").append(rubric);

    if (subrubric == null) {
      return builder.toString();
    }

    builder.append("/").append(subrubric);

    return builder.toString();
  }

  @Override
  public final Params toParams() {
    // Starts from the region and token pairs, then adds only the rubric fields that are not empty.
    Params params = super.toParams();

    if (!TextUtils.isEmpty(rubric)) {
      params.addString("rubric", rubric);
    }

    if (!TextUtils.isEmpty(subrubric)) {
      params.addString("subrubric", subrubric);
    }

    if (!TextUtils.isEmpty(deal)) {
      params.addString("deal", deal);
    }

    return params;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Two objects are equal only if they contain the same deal, rubric and subrubric.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o == null || o.getClass() != getClass()) {
      return false;
    }

    RubricParams obj = (RubricParams) o;

    // Region and token are ignored, so the same rubric path is equal across accounts. hashCode
    // uses the same fields.
    return TextUtils.equals(obj.deal, deal) && TextUtils.equals(obj.rubric, rubric) && TextUtils.equals(obj.subrubric, subrubric);
  }

  @Override
  public int hashCode() {
    int result = deal != null ? deal.hashCode() : 0;
    result = 31 * result + (rubric != null ? rubric.hashCode() : 0);
    result = 31 * result + (subrubric != null ? subrubric.hashCode() : 0);
    return result;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The flags are always passed to the parent as 0, whatever the caller gave.
    super.writeToParcel(dest, 0);
    dest.writeString(rubric);
    dest.writeString(subrubric);
    dest.writeString(deal);
  }

  public static final Creator<RubricParams> CREATOR = new Creator<RubricParams>() {
    public RubricParams createFromParcel(Parcel in) {
      return new RubricParams(in);
    }

    public RubricParams[] newArray(int size) {
      return new RubricParams[size];
    }
  };

  /**
   * Calls the overridden readFromParcel, so the parent and the subclass fields are read in a
   * single pass.
   */
  public RubricParams(Parcel in) {
    readFromParcel(in);
  }
}
