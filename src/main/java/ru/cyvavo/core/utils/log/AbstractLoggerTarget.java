package ru.cyvavo.core.utils.log;

/**
 * Starts active with timestamps on. internalLog does nothing here, so a subclass must override it
 * for messages to go anywhere.
 */
public class AbstractLoggerTarget implements ILoggerTarget {
    private boolean _active = true;

    public AbstractLoggerTarget() {
        // The _withTime declaration below has no initializer, so the true set here is kept.
        _withTime = true;
    }

    private boolean _withTime ;

    public void setActive(boolean value) {
        _active = value;
    }

    public boolean getActive() {
        return _active;
    }

    public void setWithTime(boolean value)
    {
        _withTime = value;
    }

    public boolean getWithTime()
    {
        return _withTime;
    }


    /**
     * Отправка сообщения в лог. Данный метод необходимо переопределить в реализации, для того чтобы сообщения попадали
     * в нужное подключенное назначение.
     */
    public void internalLog(String message, int level) {};
}
