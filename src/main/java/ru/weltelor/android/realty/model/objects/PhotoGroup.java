/*
 * Pairs a title with a list of photo links that starts empty.
 */
package ru.weltelor.android.realty.model.objects;

import java.util.ArrayList;
import java.util.List;

public class PhotoGroup
{
    public String title = "";
    public List<PhotoLink> photos = new ArrayList<>();
}
