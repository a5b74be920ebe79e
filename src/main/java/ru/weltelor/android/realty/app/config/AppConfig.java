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
        // The parser passed here turns info api responses into ParamInfo; every config this loader
        // yields comes through it.
        super(infoApi, mccSettings, new InfoParser());
    }

    @Override
    protected final int loadDefaults() {
        // The defaults are tied to the app version taken from App.getAppInfo(), not to a fixed
        // number.
        return App.getAppInfo().getVersion();
    }

    @Override
    protected final boolean isOnlineFirst() {
        // On large screens the online config is preferred to the cached one; on others the local
        // config comes first.
        return App.isLargeScreen();
    }

    @Override
    protected final void createDefaults() {
        // создаём настройки со значениями по умолчанию
        final Context context = App.getAppContext();

        // A fresh ParamInfo is built on each call, so values set on an earlier defaults object are
        // dropped.
        defaults = new ParamInfo();
        defaults.setSiteName("realty.example");
        final String siteUrl = App.qualifyUrl("http://realty.example/");
        defaults.setSiteUrl(siteUrl);
        defaults.setMainSite("portal.example");
        final String mainUrl = App.qualifyUrl("http://portal.example/");
        defaults.setMainUrl(mainUrl);
        defaults.setRegionCode("0010010220000010000000");
        defaults.setCity("Челябинск");
        defaults.setRegionName("Челябинская область");

        defaults.setSupportPhone(context.getString(R.string.support_phone));
        defaults.setSupportPhoneFriendly(context.getString(R.string.support_phone_friendly));
        defaults.setSupportEmail(context.getResources().getString(R.string.support_email));
        // The register and forgot links are filled from string resources with the main site host,
        // then passed through App.qualifyUrl like the other site links.
        defaults.setRegisterUrl(App.qualifyUrl(context.getString(R.string.register_url, "portal.example")));
        defaults.setForgotUrl(App.qualifyUrl(context.getString(R.string.forgot_url, "portal.example")));
        // The share link is not passed through App.qualifyUrl, unlike the register and forgot
        // links.
        defaults.setShareUrl(context.getString(R.string.app_share_url, "74"));
    }

    @Override
    protected final boolean isRemoteEnabled() {
        // Remote loading is allowed only while the connection monitor reports the device online.
        return App.getConnectionMonitor().isOnline();
    }

    public final void logConfig() {
        // Cancels the request under the "Mcc_Info_AppConfig" tag; despite the method name, nothing
        // is logged here.
        api.cancel("Mcc_Info_AppConfig");
    }
}
