package com.draralor.automap.fragments;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * API для взаимодействия фрагментов.
 */
public interface FragmentsCallbacks {

    /**
     * Получение сохранённых состояний
     */
    Bundle getSavedStates();

    /**
     * Получение фрагмента карты
     */
    MapFragment getMapFragment();

    /**
     * Обновление карты
     */
    void updateMap();

    /**
     * Обновление статистики
     */
    void updateMapStatistics();

    /**
     * Отправка данных для поиска ТС
     */
    void searchCars();

    /**
     * Получение помощника навигации по фрагментам
     */
    NavigationHelper getNavigationHelper();

    /**
     * Установка идентификаторов меток ТС
     */
    void setCarsTagIds(ArrayList<Long> carsTagIds);

    /**
     * Получение идентификаторов меток ТС
     */
    ArrayList<Long> getCarsTagIds();

    /**
     * Отображение ТС на карте
     */
    void showFoundCar(Long carId);

    /**
     * Отслеживание
     * за ТС
     */
    void followCar(Long carId);
}
