/*
 * Shows a list of short adverts passed in the arguments together with the rubric parameters, and
 * keeps their favorite state current. onStart fills the adapter, or shows an empty view with a
 * back action. A tapped row goes with the rubric parameters to the activity's AdvertCardView, and
 * a context menu adds or removes the advert from favorites. Four repository holders, observed from
 * onCreate to onDestroy, report favorite additions, removals, note changes and loaded details.
 * update() patches the matching adapter item, and any visible row, in place.
 */
package ru.weltelor.android.realty.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.realty.app.AppSettings;
import ru.weltelor.android.realty.app.RequestManager;
import ru.weltelor.android.realty.app.favorites.FavoritesRepository;
import ru.weltelor.android.realty.app.search.SearchRepository;
import ru.weltelor.android.realty.helpers.FlurryLogger;
import ru.weltelor.android.realty.model.objects.AdvFull;
import ru.weltelor.android.realty.model.objects.AdvShort;
import ru.weltelor.android.realty.model.objects.IdListWithName;
import ru.weltelor.android.realty.model.objects.NamedId;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.adapter.AdsAdapter;
import ru.weltelor.android.realty.ui.contract.AdvertCardView;
import ru.weltelor.android.realty.ui.contract.PanelView;
import ru.weltelor.android.utils.library.view.DividerItemDecoration;
import ru.weltelor.android.utils.library.view.EmptyView;

///////////////////////////////////////////////////////////////////////
// Списки объявлений
///////////////////////////////////////////////////////////////////////
public class AdsListFragment extends BaseFragment implements Observer, PanelView.PanelListener {

	// Адаптер для списка
	protected AdsAdapter adapter;
	// Список для вставки в адаптер
	protected List<AdvShort> advList;
	// Параметры рубрики
	protected RubricParams rubricParams;
	// Слушатель для клика по объявлению
	private AdvertCardView advClickListener;
	// Класс, отображающий список объявлений
	protected RecyclerView recyclerView;
    // Класс, выводящий сообщение если список пуст
	protected EmptyView emptyView;
    // id объявления для контекстного меню
    long contextAdvId;

    /**
     * Back action for the empty list: pops the fragment back stack.
     */
    private View.OnClickListener backClickListener;

	///////////////////////////////////////////////////////////////////////
	// Статический метод
	///////////////////////////////////////////////////////////////////////
	// Получение списка для отображения
	public static Bundle createArguments(List<AdvShort> list, RubricParams params) {
		// The list must be an ArrayList for the cast; a null list or null params are left out, and
		// onCreate then reads null for that key.
		Bundle args = new Bundle();
		
		if (list != null) {
            args.putParcelableArrayList("DataKey", (ArrayList<AdvShort>) list);
		}

		if (params != null) {
			args.putParcelable("RubricParams", params);				
		}
		
		return args;
	}
	
	///////////////////////////////////////////////////////////////////////
	// Переопределенные методы
	///////////////////////////////////////////////////////////////////////
	//Определение возвращаемого значения
    @Override
    protected final String getScreenName() {
        return "AdsListFragment";
    }

    @Override
    public final void onHidden() {
		// Обновление текущей учетной записи пользователя
		rubricParams.token = App.getAuthManager().storage.loadAuth().token;

        // Для подсчета статуса избранного
        adapter.canLongClick = App.isAuthorized();
    }	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The title is set only after a completed attach, and flag 8 records that.
		if (hasFlag(1)) {
			setTitleRes(R.string.title_result);
			this.addFlag(8);
		}
	}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        FragmentActivity activity = getActivity();

        try {
            advClickListener = (AdvertCardView) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnAdvClickListener");
        }

        this.addFlag(1);
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Item 1 adds and item 2 removes, matching the ids given in onCreateContextMenu; each
			// acts only when online, and the stored id is cleared either way.
			case 1:
				if (App.getConnectionMonitor().checkOnline(true)) {
					App.getFavoritesRepository().addFavorite(rubricParams, contextAdvId);
				}

				contextAdvId = 0L;
				return true;
			case 2:
				if (App.getConnectionMonitor().checkOnline(true)) {
					// The removal list is built here from contextAdvId, before the reset below
					// clears it.
					App.getFavoritesRepository().removeFavorites(rubricParams, new SelectedIdList(this), "AdsListFragment");
				}

				contextAdvId = 0L;
				return true;
		}

		return super.onContextItemSelected(item);
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Observers are added before the arguments are read and removed in onDestroy; update()
        // receives results from all four holders.
        App.getFavoritesRepository().favoriteCache.holder.addObserver(this);
        App.getFavoritesRepository().remarkCache.holder.addObserver(this);
        App.getFavoritesRepository().favFlagCache.holder.addObserver(this);
        App.getSearchRepository().detailsCache.holder.addObserver(this);
		
		if (getArguments() != null) {
			rubricParams = getArguments().getParcelable("RubricParams");	
			advList = getArguments().getParcelableArrayList("DataKey");
		}

		backClickListener = new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		};
		
		FragmentActivity context = getActivity();

        App.getAppSettings();
        AppSettings.isNightMode();
		adapter = new AdsAdapter(context, new AdvClickListener(), null, this);
		// rubricParams comes only from the arguments, so createArguments must have been given
		// params for this to work.
		adapter.setArea(rubricParams.deal, 2L);
        // Binds this fragment as panel listener; onDestroy removes it.
        errorHandler.bindPanelListener(this);
        this.addFlag(2);
	}

    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) v.getLayoutParams();
		// The row's adapter position picks the advert; at NO_POSITION no menu is built.
		final int pos = lp.getViewAdapterPosition();

		if (pos != RecyclerView.NO_POSITION) {
			AdvShort adv = adapter.getItem(pos);
			menu.setHeaderTitle(adv.address);

			if (adv.favorite) {
				menu.add(Menu.NONE, 2, 0, R.string.favorites_remove);
			} else {
				menu.add(Menu.NONE, 1, 0, R.string.favorites_add);
			}

			// Remembered for onContextItemSelected, which acts on it and then resets it to 0.
			contextAdvId = adv.advId;
		}
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.common_ads_list, container, false);

        // Разрешение избранного
        adapter.canLongClick = App.isAuthorized();

        emptyView = (EmptyView) v.findViewById(R.id.empty);
        recyclerView = (RecyclerView) v.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext()));
        this.addFlag(4);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Observer and panel cleanup runs only if onCreate finished, after which the flag is
        // cleared.
        if (hasFlag(2)) {
            errorHandler.removePanelListener(this);
            App.getFavoritesRepository().favoriteCache.holder.deleteObserver(this);
            App.getFavoritesRepository().remarkCache.holder.deleteObserver(this);
            App.getFavoritesRepository().favFlagCache.holder.deleteObserver(this);
            App.getSearchRepository().detailsCache.holder.deleteObserver(this);

            this.toggleFlag(2);
        }
    }

    @Override
	public void onDestroyView() {
		super.onDestroyView();
		
		if (hasFlag(4)) {
			this.toggleFlag(4);
        }
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		if (hasFlag(1)) {
			advClickListener = null;
			
			this.toggleFlag(1);
		}
	}
	
    @Override
	public void onStart() {
		super.onStart();

        // Проверка и добавление объявлений в адаптер с их отображением
		adapter.setItems(advList);

        // setItems runs on every start with the argument list, so an empty or missing list shows
        // the empty view with a back action instead.
        boolean hasContent = adapter.getItemCount() > 0;

        if (hasContent) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.showEmptyWithAction(getString(R.string.empty),
                    getString(R.string.eav_error_button_back_text),
                    backClickListener);
        }

        this.addFlag(16);
    }
	
	@Override
	public void onStop() {
		super.onStop();
		
		if (hasFlag(16)) {

			this.toggleFlag(16);
		}
	}

    @Override
    public void update(Observable observable, Object data) {
        // Every observed holder is logged first; the branch is then chosen by the holder's type.
        FlurryLogger.logDataUpdate("AdsListFragment", (RequestManager.ResultHolder) observable);

        if (observable instanceof FavoritesRepository.FavIdCache) {
            FavoritesRepository.FavIdCache task = (FavoritesRepository.FavIdCache) observable;
            // FavIdCache carries the advert id as its params, and that advert is marked favorite.
            updateFavorite((Long) task.result.params, task.result.errorCode, true);
        } else if (observable instanceof FavoritesRepository.RemarkCache) {
            FavoritesRepository.RemarkCache task = (FavoritesRepository.RemarkCache) observable;
            // RemarkCache carries an id list whose first id is marked not favorite; an empty list
            // yields 0, which updateFavorite ignores.
            updateFavorite(((IdListWithName) task.result.params).ids.size() > 0
                    ? ((IdListWithName) task.result.params).ids.get(0) : 0, task.result.errorCode, false);
        } else if (observable instanceof FavoritesRepository.FavFlagCache) {
            FavoritesRepository.FavFlagCache task = (FavoritesRepository.FavFlagCache) observable;

            // A note change updates the item's favRemark and, if its row is on screen, the note
            // shown in it.
            if (task.result.errorCode == 0 && adapter != null) {
                NamedId params = (NamedId) task.result.params;

                int pos = adapter.indexOfId(params.id);

                if (pos != -1) {
                    AdvShort adv = adapter.getItem(pos);

                    if (adv != null) {
                        adv.favRemark = params.value;
                        AdsAdapter.AdvViewHolder holder = (AdsAdapter.AdvViewHolder) recyclerView.findViewHolderForAdapterPosition(pos);

                        if (holder != null) {
                            holder.showNote(params.value, pos);
                        }
                    }
                }
            }
        } else if (observable instanceof SearchRepository.DetailsSource) {
            SearchRepository.DetailsSource task = (SearchRepository.DetailsSource) observable;

            // Loaded details are copied into the matching short item, and its row is redrawn.
            if (task.result.errorCode == 0) {
                AdvFull adv = (AdvFull) task.result.result;

                int pos = 0;
                AdvShort updateAdv = null;

                if (adapter != null && adv != null) {
                    pos = adapter.indexOfId(adv.advId);

                    if (pos != RecyclerView.NO_POSITION) {
                        updateAdv = adapter.getItem(pos);
                    }
                }

                if (updateAdv != null) {
                    updateAdv.copyFrom(adv);
                    // landArea is reformatted after copyFrom so it uses the adapter's area
                    // format.
                    updateAdv.landArea = App.getAppSettings().convertArea(updateAdv.landArea, adv.areaUnit, adapter.areaFormatRule);
                    adapter.notifyItemChanged(pos);
                }
            }
        }
    }

    private void updateFavorite(long id, long error, boolean isFav) {
        // Failed results, id 0 and ids not in the adapter change nothing.
        if (error == 0 && adapter != null && id != 0) {
            int pos = adapter.indexOfId(id);

            if (pos != -1) {
                AdvShort adv = adapter.getItem(pos);

                if (adv != null) {
                    adv.favorite = isFav;
                    // Any note is cleared on both add and remove; rows not on screen return a null
                    // holder, so only the model changes for them.
                    adv.favRemark = "";
                    AdsAdapter.AdvViewHolder holder = (AdsAdapter.AdvViewHolder) recyclerView.findViewHolderForAdapterPosition(pos);

                    if (holder != null) {
                        holder.setItemSelected(isFav);
                        holder.hideNote();
                    }
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////
	// Вспомогательные классы
	///////////////////////////////////////////////////////////////////////
	// Отслеживание клика
	public final class AdvClickListener implements View.OnClickListener {
		
		///////////////////////////////////////////////////////////////////////
		// Переопределенные методы
		///////////////////////////////////////////////////////////////////////
		@Override
		public final void onClick(View v) {
			// The tapped view's adapter position finds the advert, which is passed with the rubric
			// parameters to the activity.
			final RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) v.getLayoutParams();
			final int pos = lp.getViewAdapterPosition();
			
			if (pos != RecyclerView.NO_POSITION) {
				AdvShort adv = adapter.getItem(pos);
				advClickListener.showShortAdvert(adv, rubricParams);
			}
		}
		
	}
}
