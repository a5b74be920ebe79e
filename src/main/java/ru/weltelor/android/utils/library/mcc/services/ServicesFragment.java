/*
 * Shows a grid of either web services or installable applications and opens the tapped one. The
 * type and an optional launch-source id come through the fragment arguments set by the factory
 * methods. onAttach takes the data provider from the parent fragment, or else the activity.
 * onCreate, which the lifecycle runs after it, asks that provider for the matching list and wraps
 * it in ServicesAdapter. Clicking an application launches the installed package or opens its
 * market page. Clicking a service opens its URL. Failures to start an activity end in a toast.
 */
package ru.weltelor.android.utils.library.mcc.services;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import ru.weltelor.android.utils.library.R;
import ru.weltelor.android.utils.library.mcc.api.info.InfoItem;
import ru.weltelor.android.utils.library.mcc.api.info.ServiceInfo;

/**
 * Фрагмент списка сервисов/приложений.
 */
public final class ServicesFragment
        extends Fragment
        implements AdapterView.OnItemClickListener {

    /**
     * Services grid with no launch source; onCreate then reads a missing from key, so fromSource
     * becomes null rather than "".
     */
    public static ServicesFragment newInstance() {
        return createInstance(TYPE_SERVICE, null);
    }

    /**
     * Applications grid; from is handed to every launched app as the from extra.
     */
    public static ServicesFragment newInstanceFrom(String from) {
        return createInstance(TYPE_APPLICATION, from);
    }

    /**
     * Settings go into the arguments Bundle instead of fields, so the fragment can read them again
     * in onCreate after being recreated.
     */
    private static ServicesFragment createInstance(int type, String from) {
        ServicesFragment fragment = new ServicesFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        if (from != null) {
            args.putString(ARG_FROM, from);
        }
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Returns null when the package is not installed; onItemClick relies on that to choose between
     * the market page and a launch. Needs an attached activity.
     */
    private PackageInfo getPackageInfo(String packageName) {
        PackageManager pm = getActivity().getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException ignored) {}
        return packageInfo;
    }

    //region Константы

    /**
     * Тип фрагмента "Сервисы".
     */
    private static final int TYPE_SERVICE = 1;
    /**
     * Тип фрагмента "Приложения".
     */
    private static final int TYPE_APPLICATION = 0;
    /**
     * Argument keys; ARG_FROM is also reused as the extra name put into the launch intent.
     */
    private static final String ARG_TYPE = "type";
    private static final String ARG_FROM = "from";

    //endregion

    //region Поля

    /**
     * Провайдер списков.
     */
    protected ServicesProvider provider;
    /**
     * Адаптер списка.
     */
    protected ServicesAdapter adapter;
    /**
     * Контейнер визуального интерфейса.
     */
    protected GridView gridView;
    /**
     * Тип загружаемого списка.
     *
     * @see #TYPE_SERVICE
     * @see #TYPE_APPLICATION
     */
    protected int serviceType = TYPE_SERVICE;
    /**
     * Идентификатор источника запуска, передаваемый в запускаемое приложение.
     */
    protected String fromSource = "";

    //endregion

    //region Фрагмент

    @Override
    public final void onAttach(Context context) {
        // The parent must implement ServicesProvider before onCreate runs, because onCreate calls
        // it at once.
        super.onAttach(context);

        // Проверяем родительское активити или фрагмент и требуем от него интерфейсов, если что
        Object parent = getParentFragment();
        // A nested fragment takes its data from the enclosing fragment; a top-level one takes it
        // from the activity.
        if (parent == null) {
            parent = getActivity();
        }
        try {
            provider = (ServicesProvider) parent;
        } catch (ClassCastException e) {
            // The cast failure is rethrown with the parent's description so the missing interface
            // is easy to spot.
            throw new ClassCastException(parent.toString() + " must implement IServicesProvider");
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Определяем тип фрагмента
        Bundle args = getArguments();
        // With no arguments the fields keep their defaults: the services type and an empty source.
        if (args != null) {
            // A missing type defaults to TYPE_SERVICE (1); a stored 0 selects applications.
            serviceType = args.getInt(ARG_TYPE, TYPE_SERVICE);
            fromSource = args.getString(ARG_FROM);
        }

        // The adapter keeps the provider's list itself and calls size on it, so the list must not
        // be null.
        switch (serviceType) {
            case TYPE_APPLICATION:
                // The application branch needs ServiceInfo items, which onClick later casts to;
                // onHidden supplies that type.
                adapter = new ServicesAdapter(getActivity(), provider.onHidden());
                break;

            case TYPE_SERVICE:
                adapter = new ServicesAdapter(getActivity(), provider.onLoadMore());
                break;

            default:
                // Any stored type other than 0 or 1 stops creation here.
                throw new IllegalStateException("Wrong type of fragment.");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater,
                                   ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View result = inflater.inflate(R.layout.services_content, container, false);
        // The layout must contain a GridView with the platform list id, or later calls on gridView
        // fail.
        gridView = (GridView) result.findViewById(android.R.id.list);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);

        return result;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();

        // Releases the grid so a fragment kept on the back stack does not hold a destroyed view.
        gridView = null;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view,
                                  int position, long id) {
        if (serviceType == TYPE_APPLICATION) {
            // The cast holds because in this mode the adapter was built from the ServiceInfo list.
            ServiceInfo service = (ServiceInfo) adapter.getService(position);

            // name holds the package name, filled from the application's url key by the services
            // parser.
            if (TextUtils.isEmpty(service.getName())) {
                throw new IllegalStateException("Specified service \"" + service.getTitle() + "\" has empty package name.");
            }

            PackageInfo pi = getPackageInfo(service.getName());
            if (pi == null) {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                marketIntent.setData(Uri.parse("market://details?id=" + service.getName()));
                try {
                    startActivity(marketIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    // No app can handle market links, so the user is told instead of the fragment
                    // crashing.
                    Toast.makeText(getActivity(), R.string.start_market_for_another_app_error, Toast.LENGTH_LONG).show();
                }
            } else {
                PackageManager pm = getActivity().getPackageManager();
                // A package with no launcher activity gives null here, so a toast is shown
                // instead.
                Intent intent = pm.getLaunchIntentForPackage(service.getName());
                if (intent == null) {
                    Toast.makeText(getActivity(), R.string.start_another_app_error, Toast.LENGTH_LONG).show();
                    return;
                }
                // fromSource is null for fragments built through newInstance, and then no from
                // extra is added.
                if (fromSource != null) {
                    intent.putExtra(ARG_FROM, fromSource);
                }
                // url2, filled from the application's reference key, is passed under the activity
                // extra for the launched app.
                intent.putExtra("activity", service.getUrl2());
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), R.string.start_another_app_error, Toast.LENGTH_LONG).show();
                }
            }
        } else if (serviceType == TYPE_SERVICE) {
            // Services mode: the item only needs a URL to open.
            InfoItem service = adapter.getService(position);

            if (TextUtils.isEmpty(service.getUrl())) {
                throw new IllegalStateException("Specified service \"" + service.getTitle() + "\" has empty url.");
            }

            // Uri.parse does not validate the text; a URL that no app can handle fails at
            // startActivity and ends in the toast below.
            Uri url = Uri.parse(service.getUrl());
            Intent intent = new Intent(Intent.ACTION_VIEW, url);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), R.string.start_web_app_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    //endregion

    //region Вспомогательные интерфейсы

    /**
     * Классы, поставляющие данные.
     */
    public interface ServicesProvider {

        /**
         * Приложения, по клику запускаемые или открываемые на витрине.<br>
         * Если приложение не установлено, открывается его страница в Google play.
         *
         * @return Список.
         */
        List<ServiceInfo> onHidden();

        /**
         * Сервисы, по клику открываемые по ссылке.<br>
         * Напрямую активируют сервис по ссылке.
         *
         * @return Список.
         */
        List<InfoItem> onLoadMore();
    }

    //endregion

    //region Вспомогательные классы

    /**
     * Адаптер, загружающий сервисы и обеспечивающий работу сетки.
     */
    public final class ServicesAdapter
            extends BaseAdapter {
        //region Вспомогательные классы

        private final class ViewHolder {
            /**
             * Caches the row's views in the row's tag so getView looks them up only once per
             * inflated row.
             */
            public TextView titleView;
            public ImageView iconView;
        }

        //endregion

        //region Поля

        /**
         * Список данных.
         */
        protected List<? extends InfoItem> items;

        /*
         * Провайдер разметки.
         */
        protected LayoutInflater inflater;

        //endregion

        //region Конструктор

        /**
         * Конструктор для одинаково работающих со списком сервисов и приложений объектов.
         *
         * @param context    Контекст для работы адаптера.
         * @param itemsInput Список.
         */
        public ServicesAdapter(Context context,
                               List<? extends InfoItem> itemsInput) {
            // The inflater comes from the given context, which is the fragment's activity when
            // built in onCreate.
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            items = itemsInput;
        }

        //endregion

        //region Чистый адаптер

        public final InfoItem getService(int position) {
            // Positions come from the grid, so they stay within 0 to getCount minus one.
            return items.get(position);
        }

        //endregion

        //region Адаптер

        @Override
        public final int getCount() {
            return items.size();
        }

        @Override
        public final Object getItem(int position) {
            return getService(position);
        }

        @Override
        public final long getItemId(int position) {
            // Rows have no stable ids, so the position serves as the id.
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A null convertView means no recycled row is available: inflate one and attach a new
            // holder. Otherwise reuse the holder stored in its tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.services_item, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.text);
                viewHolder.iconView = (ImageView) convertView.findViewById(R.id.icon);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            InfoItem service = items.get(position);
            // Every bind overwrites both views, so nothing shown by a recycled row survives into
            // the new one.
            viewHolder.titleView.setText(service.getTitle());
            viewHolder.iconView.setImageResource(service.getPriority());

            return convertView;
        }

        //endregion
    }

    //endregion
}
