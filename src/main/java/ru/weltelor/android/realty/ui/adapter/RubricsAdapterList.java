/*
 * Fills a ListView with (rubric, count) pairs in three row kinds. A position listed in
 * rubricPositions is a header: with a zero count it shows the subsection name alone, otherwise the
 * section name and the count. Every other position is a subrubric row showing detailName and its
 * count. Callers fill items and rubricPositions directly, then notify the adapter.
 */
package ru.weltelor.android.realty.ui.adapter;

import android.content.Context;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.weltelor.android.realty.model.objects.RubricPath;
import ru.weltelor.android.realty.r74.R;

public final class RubricsAdapterList extends BaseAdapter {
    public ArrayList<Pair<RubricPath, Long>> items;
    /**
     * Positions in items that are treated as headers; they must be valid indices of items.
     */
    public ArrayList<Integer> rubricPositions;
    public String title = "";
    private LayoutInflater inflater;

    public RubricsAdapterList(Context context, String title) {
        this.title = title;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = new ArrayList<>();
        rubricPositions = new ArrayList<>();
    }

    public Pair<RubricPath, Long> getPair(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getPair(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: position 0 in rubricPositions with count 0 gives type 0; position 1 in it with
        // count 5 gives type 1; position 2 not in it gives type 2.
        if (rubricPositions.contains(position)) {
            // заголовок рубрики
            if (getPair(position).second.equals(0l)) {
                // у основных рубрик нет показа количества
                return 0;
            } else {
                // не подразделы
                return 1;
            }
        } else {
            // подразделы
            return 2;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must match the three types above, so ListView recycles only rows of the same layout.
        return 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RubricViewHolder holder;
        switch (getItemViewType(position)) {
            // основные рубрики
            case 0:
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.item_rubric_header, parent, false);
                    holder = new RubricViewHolder();
                    holder.title = (TextView) convertView.findViewById(android.support.design.R.id.title);
                    convertView.setOnClickListener(null);
                    convertView.setTag(holder);
                } else {
                    holder = (RubricViewHolder) convertView.getTag();
                }
                // Names are resolved on every bind, just before they are read.
                RubricPath path = getPair(position).first;
                path.resolveNames();
                // The group's header: its rows share the subsection, the section is the tab.
                holder.title.setText(path.subsectionName);
                break;

            // не подразделы
            case 1:
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.item_rubric_counter, parent, false);
                    holder = new RubricViewHolder();
                    holder.title = (TextView) convertView.findViewById(android.support.design.R.id.title);
                    holder.count = (TextView) convertView.findViewById(R.id.count);
                    convertView.setTag(holder);
                } else {
                    holder = (RubricViewHolder) convertView.getTag();
                }

                Pair<RubricPath, Long> pairRubric = getPair(position);
                RubricPath rRubric = pairRubric.first;
                rRubric.resolveNames();
                holder.title.setText(rRubric.sectionName);
                holder.count.setText(String.valueOf(pairRubric.second));
                // Visibility is set on every bind for counter rows.
                holder.count.setVisibility(View.VISIBLE);
                break;

            // подразделы
            case 2:
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.item_subrubric, parent, false);
                    holder = new RubricViewHolder();
                    holder.title = (TextView) convertView.findViewById(android.support.design.R.id.title);
                    holder.count = (TextView) convertView.findViewById(R.id.count);
                    convertView.setTag(holder);
                } else {
                    holder = (RubricViewHolder) convertView.getTag();
                }

                // Subrubric rows show detailName and the count but don't set the count's
                // visibility, so the layout's own setting applies.
                Pair<RubricPath, Long> pairSubrubric = getPair(position);
                RubricPath rSubrubric = pairSubrubric.first;
                rSubrubric.resolveNames();
                // Subrubric rows show detailName, while header rows show sectionName.
                holder.title.setText(rSubrubric.detailName);
                holder.count.setText(String.valueOf(pairSubrubric.second));
                break;

            default:
                // getItemViewType returns only 0, 1 or 2, so this branch is not reached.
                throw new IllegalArgumentException("RubricsAdapter: Unknown type of view");
        }
        return convertView;
    }

    final static class RubricViewHolder {
        public TextView title;
        public TextView count;
    }
}
