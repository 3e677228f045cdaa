package ru.cyvavo.together.manager;

/**
 * Класс-константа статусных сообщений о результатах выполнения команды.
 *
 */
public class CommandStatusMessage {
	/**
	 * Команда завершена успешно.
	 */
	public final static int STATUS_COMPLETE = 1;
	
	/**
	 * Команда отменена
	 */
	public final static int STATUS_CANCELED = 2;
	
	/**
	 * Произошла ошибка при выполнении команды.
	 */
	public final static int STATUS_FAULT = 3;
	
	/**
	 * Команда добавлена в очередь на выполнение
	 */
	public final static int STATUS_ADD_TO_QUEUE = 4;
}
