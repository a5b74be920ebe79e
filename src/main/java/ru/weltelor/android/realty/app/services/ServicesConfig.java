/*
 * Builds the data for the Other services widget from the SiteConstants maps. getServices adds a
 * ServiceInfo for each site id present in SITE_PACKAGES, and getIcons adds an InfoItem for each id
 * present in SITE_URLS, both in a fixed order with absent ids skipped. Online data is preferred on
 * large screens, and remote loading is reported as enabled exactly when the connection monitor
 * says the device is online.
 */
package ru.weltelor.android.realty.app.services;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.SiteConstants;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.utils.library.mcc.client.MccSettings;
import ru.weltelor.android.utils.library.mcc.client.ServicesLoader;
import ru.weltelor.android.utils.library.mcc.api.info.InfoApi;
import ru.weltelor.android.utils.library.mcc.api.info.InfoItem;
import ru.weltelor.android.utils.library.mcc.api.info.ServiceInfo;

/**
 * Конфигурация виджета Другие сервисы.
 */
public final class ServicesConfig extends ServicesLoader {

    /**
     * Конструктор
     *
     * @param infoApi        info api
     * @param mccSettings    настройки кеша
     */
    public ServicesConfig(@NonNull InfoApi infoApi, @NonNull MccSettings mccSettings) {
        // The application instance goes to the base loader as its first argument.
        super(App.getInstance(), infoApi, mccSettings);
    }

    /**
     * Создание сервиса из шаблона.
     *
     * @param sourceId   идентификатор сайта
     * @param label      заголовок
     * @param iconResId  иконка
     * @return сервис
     */
    @NonNull
    private static ServiceInfo buildInfoItem(int sourceId, String label, int iconResId) {
        // The drawable resource id is stored through setPriority, and the name is the package
        // taken from SITE_PACKAGES.
        ServiceInfo item = new ServiceInfo();
        item.setTitle(label);
        item.setPriority(iconResId);
        // Every caller checks SITE_PACKAGES.containsKey first, so this lookup always uses a key
        // that is present.
        item.setName(SiteConstants.SITE_PACKAGES.get(sourceId));
        if (SiteConstants.SITE_SECTIONS.containsKey(sourceId)) {
            // When sourceId has no SITE_SECTIONS entry, url2 is left at whatever ServiceInfo
            // starts with.
            item.setUrl2(SiteConstants.SITE_SECTIONS.get(sourceId));
        }
        return item;
    }

    /**
     * Создание сервиса для иконки.
     *
     * @param sourceId   идентификатор сайта
     * @param label      заголовок
     * @param iconResId  иконка
     * @return сервис
     */
    @NonNull
    private static InfoItem buildServiceItem(int sourceId, String label, int iconResId) {
        // цепляем локально данные о сервисе
        InfoItem item = new InfoItem();
        // The label argument goes into the title field of the icon item.
        item.setTitle(label);
        // As in buildInfoItem, the icon resource id is stored through setPriority.
        item.setPriority(iconResId);
        // The url holds the site URL after App.qualifyUrl; it is called only for ids
        // present in SITE_URLS.
        item.setUrl(App.qualifyUrl(SiteConstants.SITE_URLS.get(sourceId)));
        return item;
    }

    @Override
    public final boolean isOnlineFirst() {
        // On large screens the online data is preferred to the cached one.
        return App.isLargeScreen();
    }

    @Override
    public final List<ServiceInfo> getServices() {
        // доступные сервисы
        List<ServiceInfo> services = new ArrayList<>();
        // Each block is guarded by its own containsKey check, so the list keeps this block order
        // and missing ids simply drop out; if SITE_PACKAGES holds only the news and job ids, the
        // result is [Новости, Работа].
        if (SiteConstants.SITE_PACKAGES.containsKey(SiteConstants.SITE_NEWS)) {
            services.add(buildInfoItem(SiteConstants.SITE_NEWS, "Новости", R.drawable.services_ic_news));
        }
        if (SiteConstants.SITE_PACKAGES.containsKey(SiteConstants.SITE_WEATHER)) {
            services.add(buildInfoItem(SiteConstants.SITE_WEATHER, "Погода", R.drawable.services_ic_weather));
        }
        if (SiteConstants.SITE_PACKAGES.containsKey(SiteConstants.SITE_EXCHANGE)) {
            services.add(buildInfoItem(SiteConstants.SITE_EXCHANGE, "Курсы валют", R.drawable.services_ic_exchange));
        }
        if (SiteConstants.SITE_PACKAGES.containsKey(SiteConstants.SITE_JOB)) {
            services.add(buildInfoItem(SiteConstants.SITE_JOB, "Работа", R.drawable.services_ic_job));
        }
        if (SiteConstants.SITE_PACKAGES.containsKey(SiteConstants.SITE_AUTO)) {
            services.add(buildInfoItem(SiteConstants.SITE_AUTO, "Авто", R.drawable.services_ic_auto));
        }
        if (SiteConstants.SITE_PACKAGES.containsKey(SiteConstants.SITE_BOARD)) {
            services.add(buildInfoItem(SiteConstants.SITE_BOARD, "Объявления", R.drawable.services_ic_board));
        }
        if (SiteConstants.SITE_PACKAGES.containsKey(SiteConstants.SITE_AFISHA)) {
            services.add(buildInfoItem(SiteConstants.SITE_AFISHA, "Афиша", R.drawable.services_ic_afisha));
        }
        // A new list is built on every call, and it is empty when none of the checked ids is
        // present.
        return services;
    }

    @Override
    public final boolean isRemoteEnabled() {
        // The online state is read at call time, so the answer can change between calls.
        return App.getConnectionMonitor().isOnline();
    }

    @Override
    public final List<InfoItem> getIcons() {
        // иконки
        List<InfoItem> icons = new ArrayList<>();
        // The icons list opens with the main site, labelled with its host; unlike getServices, it
        // also checks the main and realty ids.
        if (SiteConstants.SITE_URLS.containsKey(SiteConstants.SITE_MAIN)) {
            icons.add(buildServiceItem(SiteConstants.SITE_MAIN, "portal.example", R.drawable.services_ic_title));
        }
        if (SiteConstants.SITE_URLS.containsKey(SiteConstants.SITE_NEWS)) {
            icons.add(buildServiceItem(SiteConstants.SITE_NEWS, "Новости", R.drawable.services_ic_news));
        }
        if (SiteConstants.SITE_URLS.containsKey(SiteConstants.SITE_WEATHER)) {
            icons.add(buildServiceItem(SiteConstants.SITE_WEATHER, "Погода", R.drawable.services_ic_weather));
        }
        if (SiteConstants.SITE_URLS.containsKey(SiteConstants.SITE_EXCHANGE)) {
            icons.add(buildServiceItem(SiteConstants.SITE_EXCHANGE, "Курсы валют", R.drawable.services_ic_exchange));
        }
        if (SiteConstants.SITE_URLS.containsKey(SiteConstants.SITE_JOB)) {
            icons.add(buildServiceItem(SiteConstants.SITE_JOB, "Работа", R.drawable.services_ic_job));
        }
        if (SiteConstants.SITE_URLS.containsKey(SiteConstants.SITE_AUTO)) {
            icons.add(buildServiceItem(SiteConstants.SITE_AUTO, "Авто", R.drawable.services_ic_auto));
        }
        // The realty site is only checked in getIcons, never in getServices.
        if (SiteConstants.SITE_URLS.containsKey(SiteConstants.SITE_REALTY)) {
            icons.add(buildServiceItem(SiteConstants.SITE_REALTY, "Недвижимость", R.drawable.services_ic_realty));
        }
        if (SiteConstants.SITE_URLS.containsKey(SiteConstants.SITE_BOARD)) {
            icons.add(buildServiceItem(SiteConstants.SITE_BOARD, "Объявления", R.drawable.services_ic_board));
        }
        if (SiteConstants.SITE_URLS.containsKey(SiteConstants.SITE_AFISHA)) {
            icons.add(buildServiceItem(SiteConstants.SITE_AFISHA, "Афиша", R.drawable.services_ic_afisha));
        }
        // A new list is built on every call, and it is empty when SITE_URLS holds none of the
        // checked ids.
        return icons;
    }
}
