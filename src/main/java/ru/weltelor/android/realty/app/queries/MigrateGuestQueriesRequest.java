/*
 * Copies guest queries to the server one at a time through api.saveQuery. It returns the number of
 * saves that succeeded as an Integer, and failures are skipped rather than stopping the loop.
 */
package ru.weltelor.android.realty.app.queries;

import android.os.Handler;

import java.util.List;

import ru.weltelor.android.realty.app.BaseCallable;
import ru.weltelor.android.realty.model.objects.TitledQuery;

/**
 * Перенос запросов гостя.
 */
public final class MigrateGuestQueriesRequest extends BaseCallable {

    final DataRepository owner;
    final List queries;
    final Handler handler;

    public MigrateGuestQueriesRequest(DataRepository owner, List queries, Handler handler) {
        this.owner = owner;
        this.queries = queries;
        this.handler = handler;
    }

    @Override
    public Object call() {
        return migrate();
    }

    private Integer migrate() {
        int migratedCnt = 0;
        for (int i = 0; i < queries.size(); i++) {
            try {
                if (handler != null) {
                    // The 1-based index is sent before each save, e.g. three queries send 1, 2 and
                    // 3, even if a save then fails.
                    handler.sendEmptyMessage(i + 1);
                }
                // A non-TitledQuery element throws ClassCastException, which is caught like any
                // other failure.
                TitledQuery cq = (TitledQuery) queries.get(i);
                owner.api.saveQuery(cq.rubricParams, cq.params, cq.getName());
                migratedCnt++;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return migratedCnt;
    }
}
