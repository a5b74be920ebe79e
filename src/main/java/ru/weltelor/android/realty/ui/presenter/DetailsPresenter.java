/*
 * Presenter for one advert's details screen; the advert is identified by advertId and rubric, both
 * set through setAdvert. The constructor subscribes it to nine sources: the details cache, three
 * favorites caches and five my-ads task loaders. update dispatches on the observable's class, and
 * each branch except the details one filters by advertId. A result then either reaches the view or
 * has its error code routed to the matching error method. Only successful add and visibility
 * results that arrive while no view is attached are queued as PendingAction and replayed in order
 * by attachView; every other result is dropped while view is null.
 */
package ru.weltelor.android.realty.ui.presenter;

import android.support.annotation.NonNull;

import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Queue;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.realty.app.RequestManager.ResultHolder;
import ru.weltelor.android.realty.app.TimedResult;
import ru.weltelor.android.realty.app.myads.MyAdsRepository.AddTask;
import ru.weltelor.android.realty.app.myads.MyAdsRepository.DeleteTask;
import ru.weltelor.android.realty.app.myads.MyAdsRepository.HideTask;
import ru.weltelor.android.realty.app.myads.MyAdsRepository.ProlongTask;
import ru.weltelor.android.realty.app.myads.MyAdsRepository.ShowTask;
import ru.weltelor.android.realty.app.search.SearchRepository.DetailsSource;
import ru.weltelor.android.realty.app.favorites.FavoritesRepository.FavFlagCache;
import ru.weltelor.android.realty.app.favorites.FavoritesRepository.FavIdCache;
import ru.weltelor.android.realty.app.favorites.FavoritesRepository.RemarkCache;
import ru.weltelor.android.realty.model.objects.AdvFull;
import ru.weltelor.android.realty.model.objects.IdListWithName;
import ru.weltelor.android.realty.model.objects.NamedId;
import ru.weltelor.android.realty.helpers.FlurryLogger;

public final class DetailsPresenter implements Observer, Presenter<DetailsPresenter.DetailsView> {

	private static PresenterFactory<DetailsPresenter> factory;

	public DetailsView view;

	public RubricParams rubric;
	/**
	 * Defaults to 0 until setAdvert runs, and every id-filtered branch of update compares against
	 * it.
	 */
	public long advertId;

	/**
	 * FIFO of view calls deferred while view is null; attachView drains it completely.
	 */
	public Queue<PendingAction> pending = new LinkedList<>();

	/**
	 * Each instance adds itself to all nine holders, so if two instances exist, both receive every
	 * result.
	 */
	private DetailsPresenter() {
		App.getSearchRepository().detailsCache.holder.addObserver(this);

		App.getFavoritesRepository().favoriteCache.holder.addObserver(this);
		App.getFavoritesRepository().remarkCache.holder.addObserver(this);
		App.getFavoritesRepository().favFlagCache.holder.addObserver(this);

		App.getMyAdsRepository().addLoader.holder.addObserver(this);
		App.getMyAdsRepository().deleteLoader.holder.addObserver(this);
		App.getMyAdsRepository().hideLoader.holder.addObserver(this);
		App.getMyAdsRepository().prolongLoader.holder.addObserver(this);
		App.getMyAdsRepository().showLoader.holder.addObserver(this);
	}

	/**
	 * The null check is not synchronized, and each create call registers a new set of observers.
	 */
	public static PresenterFactory<DetailsPresenter> getFactory() {
		if (factory == null) {
			factory = new PresenterFactory<DetailsPresenter>() {
				@NonNull
				@Override
				public DetailsPresenter create() {
					return new DetailsPresenter();
				}
			};
		}

		return factory;
	}

	/**
	 * Loads the advert's details again, e.g. after it was edited.
	 */
	public static void reloadDetails() {
		App.getSearchRepository().detailsCache.reload();
	}

	/**
	 * Should run before results arrive, since the id filters in update compare against advertId.
	 */
	public void setAdvert(long advertId, RubricParams rubric) {
		this.advertId = advertId;
		this.rubric = rubric;
	}

	/**
	 * Replays deferred actions in the order they arrived. For example, an AddTask success followed
	 * by a HideTask success while detached yields onAdvertRemoved, then setAdvertVisible(false).
	 * Passing null throws inside apply as soon as any action is queued.
	 */
	public void attachView(DetailsView view) {
		this.view = view;

		while (!pending.isEmpty()) {
			pending.poll().apply(this.view);
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// The observable is cast to ResultHolder for logging before dispatch, so a subscribed
		// source that is not a ResultHolder throws ClassCastException here.
		FlurryLogger.logDataUpdate("DetailsFragment", (ResultHolder) observable);

		// Details result: a non-zero errorCode goes to onItemRemoved, otherwise the result is cast
		// to AdvFull and shown. This branch has no advertId check.
		if (observable instanceof DetailsSource) {
			TimedResult timedResult = ((DetailsSource) observable).result;
			if (view != null) {
				long errorCode = timedResult.errorCode;
				if (errorCode != 0) {
					view.onItemRemoved(errorCode);
				} else {
					AdvFull advFull = (AdvFull) timedResult.result;
					view.showDetails(advFull);
				}
			}
		} else if (observable instanceof FavIdCache) {
			ResultHolder holder = (FavIdCache) observable;
			// params is the advert id as a Long. A match reports the advert as a favorite, and its
			// errors always reach an attached view.
			long id = (Long) holder.result.params;
			if (id == advertId) {
				handleFavoriteResult(holder.result, true, true);
			}
		} else if (observable instanceof RemarkCache) {
			ResultHolder holder = (RemarkCache) observable;
			List<Long> ids = ((IdListWithName) holder.result.params).ids;
			// Only single-id requests are considered, so a batch that includes this advert is
			// ignored. A match reports the advert as not a favorite, and an error is shown only
			// when the request's name is "DetailsPresenter".
			if (ids.size() == 1) {
				long firstId = ids.get(0);
				if (firstId == advertId) {
					TimedResult timedResult = holder.result;
					handleFavoriteResult(timedResult, false, "DetailsPresenter".equals(((IdListWithName) timedResult.params).name));
				}
			}
		} else if (observable instanceof FavFlagCache) {
			ResultHolder holder = (FavFlagCache) observable;
			NamedId result = (NamedId) holder.result.params;
			long id = result.id;
			if (id == advertId) {
				// This cache reports only failures, through showRemarkError; a success causes no
				// view call here.
				long errorCode = holder.result.errorCode;
				if (errorCode != 0 && view != null) {
					view.showRemarkError(errorCode);
				}
			}
		} else if (observable instanceof AddTask) {
			TimedResult timedResult = ((AddTask) observable).result;
			long errorCode = timedResult.errorCode;
			// A success whose result id equals advertId calls onAdvertRemoved, or defers it while
			// detached. A non-zero errorCode produces no call at all.
			if (errorCode == 0) {
				long id = (Long) timedResult.result;
				if (id == advertId) {
					if (view != null) {
						view.onAdvertRemoved();
					} else {
						pending.add(new PendingAction() {
							@Override
							public void apply(DetailsView view) {
								view.onAdvertRemoved();
							}
						});
					}
				}
			}
		} else if (observable instanceof DeleteTask) {
			TimedResult timedResult = ((DeleteTask) observable).result;
			List params = (List) timedResult.params;
			// params is a raw List of ids. contains(advertId) boxes the long to Long, so it
			// matches only Long elements.
			if (params.contains(advertId)) {
				long errorCode = timedResult.errorCode;
				if (errorCode == 0) {
					// Unlike removal, a delete success is not queued, so it is lost if no view is
					// attached.
					if (view != null) {
						view.onAdvertDeleted();
					}
				} else {
					String stack = timedResult.message;
					if (view != null) {
						view.showDeleteError(errorCode, stack);
					}
				}
			}
		} else if (observable instanceof HideTask) {
			// Hide and show share one handler; the boolean is the visibility applied on success.
			onVisibilityChanged(((HideTask) observable).result, false);
		} else if (observable instanceof ShowTask) {
			onVisibilityChanged(((ShowTask) observable).result, true);
		} else if (observable instanceof ProlongTask) {
			TimedResult timedResult = ((ProlongTask) observable).result;
			List ids = (List) timedResult.params;
			// Uses the same id filter and success/error split as delete, again without queuing.
			if (ids.contains(advertId)) {
				long errorCode = timedResult.errorCode;
				if (errorCode == 0) {
					if (view != null) {
						view.onAdvertProlonged();
					}
				} else {
					String stack = timedResult.message;
					if (view != null) {
						view.showProlongError(errorCode, stack);
					}
				}
			}
		}
	}

	/**
	 * Success sets the visibility on the view, or queues it while detached; final lets the
	 * anonymous action capture the flag. Errors go to showVisibilityError with the message as
	 * stack text and are dropped while detached.
	 */
	private void onVisibilityChanged(TimedResult<List, Long> result, final boolean visible) {
		if (result.params.contains(advertId)) {
			long errorCode = result.errorCode;
			if (errorCode == 0) {
				if (view != null) {
					view.setAdvertVisible(visible);
				} else {
					pending.add(new PendingAction() {
						@Override
						public void apply(DetailsView view) {
							view.setAdvertVisible(visible);
						}
					});
				}
			} else {
				String stack = result.message;
				if (view != null) {
					view.showVisibilityError(errorCode, stack);
				}
			}
		}
	}

	/**
	 * isFav is the state shown on success. overrideEnabledState gates only the error path, so a
	 * failed remark request not named DetailsPresenter stays silent.
	 */
	private void handleFavoriteResult(TimedResult timedResult, boolean isFav, boolean overrideEnabledState) {
		long errorCode = timedResult.errorCode;
		if (errorCode == 0) {
			if (view != null) {
				view.setFavorite(isFav);
			}
		} else {
			if (overrideEnabledState && view != null) {
				view.showFavoriteError(errorCode);
			}
		}
	}

	/**
	 * A deferred view call, held in pending until attachView supplies a view.
	 */
	interface PendingAction {

		void apply(DetailsView view);
	}

	public interface DetailsView extends PresenterView {

		void showFavoriteError(long errorCode);
		void showVisibilityError(long errorCode, String stack);

		void showDetails(AdvFull advFull);

		void showSimilar();
		void showOwner();
		void showDeleteError(long errorCode, String stack);

		void setFavorite(boolean enabled);
		void showRemarkError(long errorCode);
		void showProlongError(long errorCode, String stack);

		void setAdvertVisible(boolean visible);
		void onAdvertRemoved();
		void onAdvertDeleted();
		void onAdvertProlonged();
	}
}
