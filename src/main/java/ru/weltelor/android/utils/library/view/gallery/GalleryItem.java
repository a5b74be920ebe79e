package ru.weltelor.android.utils.library.view.gallery;

import android.view.View;
import android.widget.ImageView;

/**
 * Интерфейс для элемента галереи
 */
public interface GalleryItem {

    /**
     * Ключ элемента, по нему отслеживается прогресс загрузки.
     *
     * @return ключ или null
     */
    String getKey();

    /**
     * Задает imageView и placeholder соответствующими
     * местной ситуации, т.е. масштабирование, фон, итп.
     */
    void bindView(ImageView imageView, View placeholder);

    /**
     * Тип элемента (-1 для кнопки добавления)
     */
    int getType();
}
