package ru.cyvavo.core.utils.log;

/**
 * TLog calls internalLog for every message and uses getWithTime to decide on the prefix. Checking
 * the active flag is left to each target.
 */
public interface ILoggerTarget {

    /**
     *  Задать состояние логгера.
     * @param value true - активен.
     */
    public void setActive(boolean value);

    /**
     *  Получить состояние логгера.
     * @return true - активен.
     */
    public boolean getActive();

    /**
     *  Задать включение/выключение даты/времени перед сообщением в лог.
     * @param value true - включено.
     */
    public void setWithTime(boolean value);

    /**
     *  Получить состояние вкл/выкл даты/времени перед сообщением в лог.
     * @return true - включено.
     */
    public boolean getWithTime();

    /**
     *  Отправка сообщения в лог.
     * @param message сообщение.
     * @param level уровень лога.
     */
    public void internalLog(String message, int level);

}
