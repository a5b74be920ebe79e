/*
 * Tracks the chosen sort option and its direction over nine options keyed 11 to 19, each with a
 * label. select stores the key and that option's direction, and the getters read them back as a
 * label, "asc"/"desc" or an arrow icon. isAvailable decides from the search rubric whether an
 * option applies. selected starts at 0, which has no entry, so the label and direction getters
 * need a select with a mapped key first; hasSelection reports whether such a choice was made.
 */
package ru.weltelor.android.realty.app.sort;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import java.util.HashMap;

import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.realty.r74.R;

public final class SortState {
    Context context;
    public HashMap<Integer, SortOption> options;
    public int selected = 0;

    public SortState(Context context) {
        this.context = context;
        this.options = new HashMap<>();
        // These keys are the option numbers used by isAvailable, select and the getters.
        this.options.put(11, new SortOption("DateUpdate"));
        this.options.put(12, new SortOption("Price"));
        this.options.put(13, new SortOption("opt_Address"));
        this.options.put(14, new SortOption("BuildingArea"));
        this.options.put(15, new SortOption("LandArea"));
        this.options.put(16, new SortOption("opt_Photo"));
        this.options.put(17, new SortOption("Phone"));
        this.options.put(18, new SortOption("RoomCount"));
        this.options.put(19, new SortOption("Floor"));
    }

    // Whether the sort option applies to the rubric and subrubric of the search.
    public static boolean isAvailable(int option, RubricParams rubricParams) {
        // Options 11 to 13 always apply. Keys 16 and 17 have no case, so they fall to the default
        // and return false. For example, rubric "land" makes 15 true and 14 false.
        String category = rubricParams.rubric;
        String subcategory = rubricParams.subrubric;
        switch (option) {
            case 11:
            case 12:
            case 13:
                return true;
            case 14:
                return category.equals("residential") || category.equals("foreign") || (category.equals("garage") && (subcategory.equals("cooperative") || subcategory.equals("single")));
            case 15:
                return category.equals("land") || (category.equals("residential") && (subcategory.equals("houses") || subcategory.equals("gardens"))) || (category.equals("garage") && subcategory.equals("parking"));
            case 18:
                // 18 and 19 share the same test: residential or foreign listings whose subrubric
                // is new or secondary.
                return (category.equals("residential") || category.equals("foreign")) && (subcategory.equals("new") || subcategory.equals("secondary"));
            case 19:
                return (category.equals("residential") || category.equals("foreign")) && (subcategory.equals("new") || subcategory.equals("secondary"));
            default:
                return false;
        }
    }

    /**
     * Returns null for every position except the selected one; the icon shows the direction stored
     * on that option.
     */
    public final Drawable getDirectionIcon(int position) {
        if (position != this.selected) {
            return null;
        }
        SortOption opt = this.options.get(Integer.valueOf(position));
        return ContextCompat.getDrawable(this.context, opt.ascending ? R.drawable.ic_filter_ascend : R.drawable.ic_filter_descend);
    }

    public final String getSelectedLabel() {
        return this.options.get(Integer.valueOf(this.selected)).label;
    }

    public final void select(int position, boolean ascending) {
        this.selected = position;
        // The direction is stored on the option itself, so each option remembers its last
        // direction when the selection moves to another.
        this.options.get(Integer.valueOf(this.selected)).ascending = ascending;
    }

    public final String getDirection() {
        return this.options.get(Integer.valueOf(this.selected)).ascending ? "asc" : "desc";
    }

    public final boolean hasSelection() {
        // Option keys start at 11, so 0 means nothing has been selected.
        return this.selected > 0;
    }

    public final class SortOption {
        /**
         * Starts as false, so an option reads as "desc" until select sets it.
         */
        public boolean ascending;
        String label;

        public SortOption(String label) {
            this.ascending = false;
            this.label = label;
        }
    }
}
