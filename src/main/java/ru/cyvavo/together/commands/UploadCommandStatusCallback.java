/*
 * Receives ready, cancel, fault and progress events, each passing the command itself.
 */
package ru.cyvavo.together.commands;

public interface UploadCommandStatusCallback {

    void onReady(IUploadCommand command);

    void onCancel(IUploadCommand command);

    void onFault(IUploadCommand command);

    void onProgress(IUploadCommand command);
}
