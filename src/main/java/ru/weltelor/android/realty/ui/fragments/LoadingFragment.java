/*
 * Retained fragment that runs the app's startup load through a MainPresenter with an AppLoader,
 * acting as the presenter's TaskScheduler. Delayed posts go through a Handler tied to the thread
 * that creates the fragment, with a fixed delay. stop shows a load error whose retry button
 * restarts the presenter's task, and start forwards to the host activity's LoadingCallback if it
 * implements one. onDestroy stops the task, calls the presenter host's onSuccess, then clears the
 * presenter's links.
 */
package ru.weltelor.android.realty.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.loader.AppLoader;
import ru.weltelor.android.realty.ui.presenter.MainPresenter;
import ru.weltelor.android.utils.library.view.EmptyView;

public final class LoadingFragment extends Fragment implements MainPresenter.TaskScheduler {

    private LoadingCallback callback;
    private EmptyView emptyView;
    private MainPresenter presenter;
    private Handler handler = new Handler();

    @Override
    public final void start() {
        if (callback != null) {
            callback.onRetry();
        }
    }

    @Override
    public final void postDelayed(Runnable runnable) {
        // Every runnable is delayed by the same 5000 ms.
        handler.postDelayed(runnable, 5000L);
    }

    @Override
    public final void stop() {
        // The window background is reset before the error and its retry button are shown.
        getActivity().getWindow().setBackgroundDrawableResource(R.color.window_background);
        emptyView.setVisibility(View.VISIBLE);
        // Ошибка
        emptyView.showEmptyWithAction(getString(R.string.error_load_application), getString(R.string.error_button), new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                emptyView.showLoading("");
                presenter.startTask();
            }
        });
    }

    @Override
    public final void removeCallbacks(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);

        FragmentActivity act = getActivity();
        if (act instanceof LoadingCallback) {
            callback = (LoadingCallback) act;
        }
    }

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the presenter and its running task across activity
        // recreation, so onCreate starts the task only once.
        setRetainInstance(true);

        presenter = new MainPresenter(this, new AppLoader());
        presenter.startTask();
    }

    @Nullable
    @Override
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                   Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.main, container, false);
        emptyView = (EmptyView) mainView.findViewById(R.id.empty);
        return mainView;
    }

    @Override
    public final void onDestroy() {
        presenter.stopTask();
        presenter.host.onSuccess();
        presenter.host = null;
        // Nulling the host and scheduler leaves the presenter with no reference to this fragment
        // or its host.
        presenter.scheduler = null;
        presenter = null;
        super.onDestroy();
    }

    @Override
    public final void onDetach() {
        callback = null;
        super.onDetach();
    }

    public interface LoadingCallback {
        void onRetry();
    }
}
