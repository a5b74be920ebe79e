/*
 * Supplies the app's parameter configuration by handing the info API, cache settings and a new
 * InfoParser to ConfigLoader, and by building a ParamInfo of fallback values in createDefaults.
 * Whether online data is tried first depends on screen size, and remote loading is reported as
 * enabled exactly when the connection monitor says the device is online.
 */
package ru.weltelor.android.realty.app.config;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.api.parsers.InfoParser;
import ru.weltelor.android.realty.model.objects.ParamInfo;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.utils.library.mcc.client.ConfigLoader;
import ru.weltelor.android.utils.library.mcc.api.info.InfoApi;
import ru.weltelor.android.utils.library.mcc.client.MccSettings;

/**
 * Конфигурация приложения из info api.
 */
public final class AppConfig extends ConfigLoader<ParamInfo> {

    /**
     * Конструктор
     *
     * @param infoApi      info api
     * @param mccSettings настройки кеша
     */
    public AppConfig(@NonNull InfoApi infoApi, @NonNull MccSettings mccSettings) {
        super(infoApi, mccSettings, new InfoParser());
    }

    @Override
    public final int getAppId() {
        // The defaults are tied to the app version code, not to a fixed number.
        return App.getInstance().getVersionCode();
    }

    @Override
    public final boolean isOnlineFirst() {
        return App.isLargeScreen();
    }

    @Override
    public final void createDefaults() {
        // создаём настройки со значениями по умолчанию
        final Context context = App.getAppContext();

        // Each call replaces the whole defaults object instead of updating it, so nothing from an
        // earlier defaults instance is kept.
        defaults = new ParamInfo();
        defaults.setName("realty.example");
        // The site and main URLs pass through App.qualifyUrl before they are stored, while the
        // icon field keeps the bare host.
        final String siteUrl = App.qualifyUrl("http://realty.example/");
        defaults.setUrl(siteUrl);
        defaults.setIcon("portal.example");
        final String mainUrl = App.qualifyUrl("http://portal.example/");
        defaults.setVersion(mainUrl);
        defaults.setAuthor("0010010220000010000000");
        defaults.setDate("Челябинск");
        defaults.setStatus("Челябинская область");

        // The setters are filled by position, not by their names: type holds the support phone,
        // category its display form, and code the support email.
        defaults.setType(context.getString(R.string.support_phone));
        defaults.setCategory(context.getString(R.string.support_phone_friendly));
        defaults.setCode(context.getResources().getString(R.string.support_email));
        // The register and forgot URLs are formatted from string resources with the host and then
        // qualified; the share URL below is formatted with "74" and is not qualified.
        defaults.setNote(App.qualifyUrl(context.getString(R.string.register_url, "portal.example")));
        defaults.setLabel(App.qualifyUrl(context.getString(R.string.forgot_url, "portal.example")));
        defaults.setExtra(context.getString(R.string.app_share_url, "74"));
    }

    @Override
    public final boolean isRemoteEnabled() {
        // The online state is read at call time, so the answer can change between calls.
        return App.getConnectionMonitor().isOnline();
    }

    public final void logConfig() {
        // Calls cancel on the inherited source with the fixed "Mcc_Info_AppConfig" tag.
        source.cancel("Mcc_Info_AppConfig");
    }
}
