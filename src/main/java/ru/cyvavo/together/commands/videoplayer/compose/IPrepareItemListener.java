/*
 * Callbacks that report the start, completion or failure of the item at an index.
 */
package ru.cyvavo.together.commands.videoplayer.compose;

public interface IPrepareItemListener {
	public void onStart(int index);
	public void onDone(int index);
	public void onError(int index, Exception e);
}
