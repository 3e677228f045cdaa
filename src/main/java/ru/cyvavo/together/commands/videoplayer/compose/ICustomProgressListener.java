/*
 * Callbacks for start, completion, progress and failure of one operation, without an index.
 */
package ru.cyvavo.together.commands.videoplayer.compose;

public interface ICustomProgressListener {
	public void onStart ();
	public void onDone ();
	public void onProgress (float progress);
	public void onError (Exception exception);
}
