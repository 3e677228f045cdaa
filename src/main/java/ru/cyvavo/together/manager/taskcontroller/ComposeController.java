/*
 * Tracks at most one compose command per album id and holds the notificator for compose progress.
 * An id of -1 is ignored by every method.
 */
package ru.cyvavo.together.manager.taskcontroller;

import android.util.SparseArray;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.videoplayer.compose.ComposerTranscodeCommand;
import ru.cyvavo.together.manager.notify.ComposeNotificator;

public class ComposeController {
    private SparseArray<ComposerTranscodeCommand> transcodeCmdMap = new SparseArray<ComposerTranscodeCommand>();
    public ComposeNotificator notificator = new ComposeNotificator();

    public void releaseAnyComposeTask(int albumId, boolean cancelTask){
        if(albumId!=-1){
            // Killing must come before the delete, because killComposeTask finds the command
            // through the map.
            if(cancelTask) killComposeTask(albumId);
            transcodeCmdMap.delete(albumId);
        }
    }

    public void addComposeTask(int albumId, ComposerTranscodeCommand command){
        if(albumId!=-1 && command!=null) {
            TLog.d(this, "Add compose task for ", albumId);
            // put replaces any command already stored for this album.
            transcodeCmdMap.put(albumId, command);
        }
    }

    private void killComposeTask(int albumId){
        if(albumId!=-1){
            ComposerTranscodeCommand cm = transcodeCmdMap.get(albumId);
            if(cm!=null){
                TLog.d(this, "Kill old composer command for ", albumId);
                cm.kill();
            }
        }
    }
}
