/*
 * Extends AppInfo with a title and a list of SupportMessage groups, which starts empty rather than
 * null.
 */
package ru.weltelor.android.realty.model.objects;

import java.util.ArrayList;
import java.util.List;

import ru.weltelor.android.utils.library.mcc.api.info.AppInfo;

public final class ParamInfo extends AppInfo
{
    public String title = "";
    public List<SupportMessage> groups = new ArrayList<>();
}
