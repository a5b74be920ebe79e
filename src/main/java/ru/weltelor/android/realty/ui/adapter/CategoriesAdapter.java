/*
 * Turns a map of rubric statistics into a flat ListView list in which each section header row is
 * followed by the category rows of that section. updateCategories lets the CategoryMapper filter
 * and convert each statistics entry, groups the results by the first segment of the rubric in
 * first-seen order, then rebuilds the items list and notifies the view. getView draws one of two
 * row layouts, chosen by getItemViewType: headers show the section name, while category rows show
 * subsection and detail names with active and total counts.
 */
package ru.weltelor.android.realty.ui.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.model.objects.RubricPath;
import ru.weltelor.android.realty.model.objects.RubricStats;
import ru.weltelor.android.realty.r74.R;

/**
 * Объект адаптера, принимающий объекты статистики для соответствующих рубрик
 * и отображающий их как список категорий. Меняет внешний вид, в зависимости от того, обозначается
 * раздел или раздел/рубрика/подрубрика
 */
public final class CategoriesAdapter extends BaseAdapter {

    /**
     * Объект для создания на основе того или иного RubricStats объекта CategoryItem
     */
    public interface CategoryMapper {
        /**
         * В этом методе можно производить фильтрацию рубрик по окончанию формирования списка
         * с целью его обновления
         * @return - true, если данный итем для включен в список, иначе false
         */
        public boolean accepts(RubricStats item);
        /**
         * Построитель объекта категории на основе рубрики
         */
        public CategoryItem createItem(RubricStats item);
    }


    /**
     * Used to inflate row layouts and to resolve the highlight color in getView.
     */
    private Context context;
    /**
     * Элементы списка
     */
    protected List<CategoryItem> items;
    /**
     * Объект для маппинга статистики в элементы списка
     */
    private CategoryMapper mapper;

    /**
     * One category row; getView reads its path names and both counts to build the row text.
     */
    public static class CategoryItem {
        public RubricPath item;
        /**
         * Кол-во активных объявлений
         */
        long activeCount;
        /**
         * Общее кол-во объявлений
         */
        long totalCount;

        public CategoryItem(String rubric, long active, long total) {
            // The path takes the region stored in app settings at the moment the item is created.
            this.item = new RubricPath(rubric, App.getAppSettings().getRegion());
            item.resolveNames();
            this.activeCount = active;
            this.totalCount = total;
        }
    }

    /**
     * Marker row for a section: getItemViewType tells headers apart by this type alone, and the
     * counts are zero because header rows never show them.
     */
    private static final class HeaderItem extends CategoryItem {
        private HeaderItem(String rubric) {
            super(rubric, 0, 0);
        }
    }

    /**
     * Kept in the row view's tag so a recycled view skips findViewById; header rows fill only
     * title.
     */
    static final class CategoryViewHolder {
        /** Название рубрики */
        public TextView title;
        /** Общее кол-во активных объявлений */
        public TextView count;
    }

    public CategoriesAdapter(Context context, CategoryMapper mapper) {
        this.context = context;
        this.mapper = mapper;
        this.items = new ArrayList<CategoryItem>();
    }

    /**
     * Элемент списка по позиции
     */
    private CategoryItem itemAt(int i) { return items.get(i); }

    /**
     * Returns the live list, not a copy, so a caller that changes it must call
     * notifyDataSetChanged itself.
     */
    public List<CategoryItem> getItems() { return items; }

    /**
     * Обновить список категорий
     * @param modifiedRubrics - мап категорий
     */
    public void updateCategories(Map<String, RubricStats> modifiedRubrics) {
        // The whole list is rebuilt on each call, so rows from the previous call are dropped, and
        // an empty map leaves the list empty.
        items.clear();
        // LinkedHashMap keeps sections in the order their first accepted rubric appears: accepted
        // rubrics R1 (section A), R2 (section B), R3 (section A) give header A, R1, R3, header B,
        // R2.
        final Map<String, List<CategoryItem>> grouped = new LinkedHashMap<String, List<CategoryItem>>();

        for (String key : modifiedRubrics.keySet()) {
            final RubricStats item = modifiedRubrics.get(key);
            if (mapper.accepts(item)) {
                // The group key comes from the first segment of item.rubric, not from the map key;
                // a section whose rubrics are all rejected by the mapper gets no header.
                final String rubric = RubricPath.segment(item.rubric, 0);
                if (!grouped.containsKey(rubric))
                    grouped.put(rubric, new ArrayList<CategoryItem>());
                grouped.get(rubric).add(mapper.createItem(item));
            }
        }

        for (String key: grouped.keySet()) {
            final List<CategoryItem> groupedItems = grouped.get(key);
            // The header is built from the section key alone; getView shows only its sectionName.
            items.add(new HeaderItem(key));
            items.addAll(groupedItems);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return itemAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever updateCategories reorders rows.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the values 0 and 1 returned by getItemViewType; the ListView recycles
        // convertView only within the same type, which keeps the tag casts in getView valid.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return itemAt(position) instanceof HeaderItem ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CategoryViewHolder holder;
        switch (getItemViewType(position)) {
            // Рубрика
            case 0:
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_category, parent, false);
                    holder = new CategoryViewHolder();
                    holder.title = (TextView) convertView.findViewById(android.support.design.R.id.title);
                    holder.count = (TextView) convertView.findViewById(R.id.count);
                    convertView.setTag(holder);
                } else holder = (CategoryViewHolder) convertView.getTag();
                final CategoryItem item = itemAt(position);
                final RubricPath path = item.item;
                // Рубрика и, если есть, подрубрика через запятую
                final StringBuilder titleText = new StringBuilder();
                // The subsection name comes first and the detail name is added only after it, so a
                // path with a detail but no subsection gets an empty title.
                if (!TextUtils.isEmpty(path.subsectionName)) {
                    titleText.append(path.subsectionName);
                    if (!TextUtils.isEmpty(path.detailName))
                        titleText.append(", ").append(path.detailName);
                }
                holder.title.setText(titleText.toString());
                // Активные/общее кол-во, активные выделяются цветом
                final Spannable countText;
                // With no active ads only the total is shown, e.g. 15; otherwise it shows
                // active/total, e.g. 3/15 with the 3 in green. A negative active count still gets
                // the slash form but no color.
                if (item.activeCount == 0) {
                    countText = new SpannableString(String.valueOf(item.totalCount));
                } else {
                    final String active = String.valueOf(item.activeCount);
                    final String total = String.valueOf(item.totalCount);
                    countText = new SpannableString(active + "/" + total);
                    if (item.activeCount > 0)
                        countText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context,
                                R.color.basic_green)), 0, active.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
                holder.count.setText(countText);
                break;
            // Раздел
            case 1:
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_rubric_header, parent, false);
                    holder = new CategoryViewHolder();
                    holder.title = (TextView) convertView.findViewById(android.support.design.R.id.title);
                    // setOnClickListener marks the view clickable even with a null listener, so
                    // taps on a header are consumed by the header view instead of reaching the
                    // list as an item click.
                    convertView.setOnClickListener(null);
                    convertView.setTag(holder);
                } else holder = (CategoryViewHolder) convertView.getTag();
                final HeaderItem header = (HeaderItem) itemAt(position);
                holder.title.setText(header.item.sectionName);
                break;
            // Not reached while getItemViewType returns only 0 or 1.
            default: throw new IllegalArgumentException("CategoriesAdapter: Unknown type of view");
        }
        return convertView;
    }
}
