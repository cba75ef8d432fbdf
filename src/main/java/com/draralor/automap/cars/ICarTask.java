package com.draralor.automap.cars;

/**
 * Интерфейс для класса работы со всеми видами объектов на карте
 */

public interface ICarTask {

    /**
     * Устанавливает кластеры для заполнения объектами.
     */
    void setClusters();

    /**
     * Обновляет счётчики всех видом транспортный средств
     */
    void updateCarCounts(Integer... integers);


    /**
     * Все действия, которые должны произойти после загрузки объектов на карту.
     */
    void onPost();
}
