/*
 * Lists saved search queries and, while showCounters is on, a per-query counter fetched on demand.
 * getView starts a count request for a row that has no counter, no request in flight and no
 * earlier failure, but only while the adapter is active and the device is online. Results arrive
 * through the repository's observable holder in update, which moves the id out of pendingIds into
 * counters or failedIds and refreshes the list while active. The constructor registers the
 * observer; release cancels requests and unregisters it.
 */
package ru.weltelor.android.realty.ui.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.app.RequestManager;
import ru.weltelor.android.realty.app.TimedResult;
import ru.weltelor.android.realty.app.queries.DataRepository;
import ru.weltelor.android.realty.helpers.FlurryLogger;
import ru.weltelor.android.realty.model.objects.SavedQuery;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.utils.library.view.PaddingHelper;

public final class QueryAdapter extends SelectableListAdapter<SavedQuery> implements Observer {

    public boolean showCounters = false;
    private boolean active = false;
    /**
     * Counters by query id. pendingIds holds ids with a request in flight and failedIds those
     * whose request failed, so getView requests neither again.
     */
    public HashMap<Long, Long> counters = new HashMap<>();
    private ArrayList<Long> pendingIds = new ArrayList<>();
    private ArrayList<Long> failedIds = new ArrayList<>();

    public QueryAdapter(Context context) {
        super(context);
        // The counts arrive through update until release.
        App.getDataRepository().newCountRequest.holder.addObserver(this);
    }

    /**
     * Deactivating cancels every count request and forgets pending and failed ids, so once active
     * again rows request counts anew, failed ones included. Counters already received are kept.
     */
    public void setActive(boolean active) {
        this.active = active;

        if (!active) {
            App.getDataRepository().newCountRequest.cancelAll();
            pendingIds.clear();
            failedIds.clear();
        }
    }

    @Override
    public void clear() {
        // Counters are dropped together with the items, so a new list fetches fresh counts.
        counters.clear();
        super.clear();
    }

    public void release() {
        // Cancels every count request of the repository, not only this adapter's, before
        // unregistering.
        App.getDataRepository().newCountRequest.cancelAll();
        App.getDataRepository().newCountRequest.holder.deleteObserver(this);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        QueryViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_query, parent, false);
            holder = new QueryViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.query_name);
            holder.textView = (TextView) convertView.findViewById(R.id.query_text);
            holder.counterView = (TextView) convertView.findViewById(R.id.query_counter);
            holder.progressView = (ProgressBar) convertView.findViewById(R.id.query_counter_progress);

            convertView.setTag(holder);
        } else {
            // Views were looked up once when the row was created and stored in its tag.
            holder = (QueryViewHolder) convertView.getTag();
        }

        SavedQuery query = items.get(position);

        holder.nameView.setText(query.getName());
        // An empty text query hides the second line entirely instead of leaving a blank line.
        holder.textView.setVisibility(TextUtils.isEmpty(query.getTextQuery()) ? View.GONE : View.VISIBLE);
        holder.textView.setText(TextUtils.isEmpty(query.getTextQuery()) ? "" : query.getTextQuery());

        if (showCounters) {
            if (counters.containsKey(query.getQueryId())) {
                long counter = counters.get(query.getQueryId());
                // A zero count keeps the counter's space but hides it, and counts over 99 read
                // 99+: 150 shows 99+, while 7 shows 7.
                holder.counterView.setVisibility(counter > 0 ? View.VISIBLE : View.INVISIBLE);
                holder.progressView.setVisibility(View.GONE);
                holder.counterView.setText(String.valueOf(counter > 99 ? "99+" : counter));
            } else {
                // The id is added to pendingIds before the request, so a rebind while waiting does
                // not request it a second time.
                if (!(pendingIds.contains(query.getQueryId()) || failedIds.contains(query.getQueryId()))
                        && active && App.getConnectionMonitor().checkOnline(false)) {
                    pendingIds.add(query.getQueryId());
                    App.getDataRepository().requestQueryCount(query.getQueryId());
                }
                holder.counterView.setVisibility(View.GONE);
                // The spinner shows only while the request is in flight; a failed or unrequested
                // row keeps an empty space instead.
                if (pendingIds.contains(query.getQueryId())) {
                    holder.progressView.setVisibility(View.VISIBLE);
                } else {
                    holder.progressView.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            // Text is cleared too, so a recycled row shows no stale count.
            holder.counterView.setVisibility(View.GONE);
            holder.progressView.setVisibility(View.GONE);
            holder.counterView.setText("");
        }

        int bgResId;
        if (isSelected(position)) {
            bgResId = R.drawable.item_checked;
        } else {
            bgResId = 0;
        }

        // changing the background may reset the padding, so it is kept and restored
        Rect rect = PaddingHelper.getPadding(convertView);
        convertView.setBackgroundResource(bgResId);
        PaddingHelper.setPadding(convertView, rect);

        return convertView;
    }

    @Override
    public void update(Observable observable, Object o) {
        // Every notification is logged, including ones for other result types.
        FlurryLogger.logDataUpdate("QueryAdapter", (RequestManager.ResultHolder) observable);

        if (observable instanceof DataRepository.NewCountResult) {
            TimedResult timedResult = ((DataRepository.NewCountResult) observable).result;
            // The request params carry the query id.
            Long queryId = (Long) timedResult.params;

            pendingIds.remove(queryId);
            // A non-zero error code marks the id as failed; it stays without a counter until
            // setActive(false) clears failedIds.
            if (timedResult.errorCode != 0) {
                failedIds.add(queryId);
                if (active) {
                    // Rebinding swaps this row's spinner for empty space.
                    notifyDataSetChanged();
                }
                return;
            }

            // The result is unboxed as a long count and replaces any earlier counter for the id.
            long counter = (long) timedResult.result;
            counters.put(queryId, counter);
            if (active) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Plain holder stored in each row's tag so getView skips findViewById on recycled rows.
     */
    static final class QueryViewHolder {
        public TextView nameView;
        public TextView textView;
        public TextView counterView;
        public ProgressBar progressView;
    }
}
