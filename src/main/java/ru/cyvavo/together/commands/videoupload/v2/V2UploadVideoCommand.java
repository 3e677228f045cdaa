/*
 * Uploads one recorded video as a resumable state machine kept in UploadRecordDataV2. State 1
 * prepares the record, 2 gets a host from the balancer, 3 sends the file in 500000-byte segments,
 * and 4 fetches the finished record from the server. Each run() resumes from the stored state and
 * error code; while the steps succeed, one call passes from prepare through balance and load to
 * finish. Exits go through completeExecution, which reports to the uploading controller. A kill is
 * checked at the start of run and of load and after each segment.
 */
package ru.cyvavo.together.commands.videoupload.v2;

import android.content.ContentValues;

import java.io.File;
import java.util.ArrayList;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.R;
import ru.cyvavo.together.commands.CommandsFactory;
import ru.cyvavo.together.commands.IUploadCommand;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.ReportData;
import ru.cyvavo.together.commands.data.UploadRecordDataV2;
import ru.cyvavo.together.commands.data.UploadSegmentData;
import ru.cyvavo.together.download.commands.getdata.GetRecordDataRemoteRunnable;
import ru.cyvavo.together.utils.FileUtils;

public class V2UploadVideoCommand extends V2BaseUploadVideoCommand {
    /**
     * Segment size in bytes. It only affects newly built segment lists, because an existing list
     * is reused as it is.
     */
    private static final int MAX_BYTES_TO_SEND = 500000;
    /**
     * Once a segment's tryNumber reaches this value, load reports the failure and stops without
     * delay.
     */
    private static final int MAX_NUMBER_OF_TRIES = 10;
    public V2UploadVideoCommand(UploadRecordDataV2 intData, UploadCommandStatusCallback statusCallback) {
        super(intData, statusCallback);
        // Passes false to the shared data's kill; kill() on this command passes true.
        getInternalData().kill(false);
    }

    @Override
    public void run() {
        // A kill before any work leaves the state untouched, and completeExecution then takes its
        // isKilled branch.
        if(isKilled) {
            TLog.d(this, "Handle interrupt with intention to delay:", intentionToDelay);
            canBeDelayed = intentionToDelay;
            completeExecution();
            return;
        }
        // A blocked record (uploadState 5) is put off until later rather than failed.
        if(checkUploadIsBlocked()){
            TLog.d(this, "Uploading task is blocked");
            canBeDelayed = true;
            completeExecution();
            return;
        }
        if(isNetworkSuitable()) {
            // A NETWORK_PROBLEM left over from an earlier run is cleared now that the network is
            // usable. Other codes are kept because balance() and load() branch on them.
            if(getInternalData().getErrorCode().equals("NETWORK_PROBLEM"))
                getInternalData().setErrorCode("NONE");

            if (model.auth.checkHasReachedCloudLimit()) {
                TLog.e(this, "Prevent uploading as user reached cloud storage limit");
                canBeDelayed = false;
                model.config.setNeedNotifyCloudExceed(true, true);
                getInternalData().setErrorCode("CLOUD_LIMIT");
                completeExecution();
                return;
            }
            
            // In state 3, a code starting with BALANCER sends the command back to balancing
            // instead of reusing streamUrl. Any state other than 2, 3 or 4 starts at prepare.
            switch (getInternalData().getState()) {
                case 2:
                    balance();
                    break;
                case 3:
                    if(getInternalData().getErrorCode().startsWith("BALANCER")){
                        balance();
                    }else{
                        load();
                    }
                    break;
                case 4:
                    finish();
                    break;
                default:
                    prepare();
                    break;
            }

        }else{
            // NETWORK_PROBLEM makes completeExecution pick the cellular-use message.
            canBeDelayed = true;
            getInternalData().setErrorCode("NETWORK_PROBLEM");
            TLog.w(this, "Network is not suitable, command delayed...");

            completeExecution();
        }
    }

    private void prepare(){
        TLog.d(this, "Preparing");
        getInternalData().setState(1);

        ContentValues cv = findRecordData();

        // A missing row or a missing local file is fatal. CLIENT_IO_ERROR without delay makes
        // completeExecution remove the upload.
        if(cv == null || cv.size() == 0) {
            canBeDelayed = false;
            getInternalData().setErrorCode("CLIENT_IO_ERROR");
            completeExecution();
            return;
        }

        getInternalData().localVideoPath = cv.getAsString("localVideoPath");

        if(getInternalData().localVideoPath == null || getInternalData().localVideoPath.isEmpty() || !FileUtils.checkFileExist(getInternalData().localVideoPath)) {
            TLog.e(this, "Can't find local video file");
            canBeDelayed = false;
            getInternalData().setErrorCode("CLIENT_IO_ERROR");
            completeExecution();
            return;
        }

        // A mongo id already in the data takes precedence over the one in the row.
        if(getInternalData().mongoId == null || getInternalData().mongoId.isEmpty())
            getInternalData().mongoId = cv.getAsString("mongoID");

        if(getInternalData().session == null || getInternalData().session.isEmpty()){
            // The session is generated once and kept on later runs. It joins the absolute hash of
            // the path with the absolute hash of the mongo id, so hashes -12 and 34 give "1234".
            // mongoId must be non-null here, or hashCode throws.
            getInternalData().session = String.valueOf(Math.abs(getInternalData().localVideoPath.hashCode())) + String.valueOf(Math.abs(getInternalData().mongoId.hashCode()));
            TLog.d(this, "New session generated", getInternalData().session);
        }


        balance();
    }
    private void balance(){
        TLog.d(this, "Balancing");
        getInternalData().setState(2);
        // Finding BALANCER_IO_ERROR on entry means the previous balancer call failed with an I/O
        // error, and this time the upload stops without delay.
        if(getInternalData().getErrorCode().equals("BALANCER_IO_ERROR")){
            TLog.e(this, "Last time failed to balance with some IO error");
            canBeDelayed = false;
            completeExecution();
            return;
        }else if(getInternalData().getErrorCode().equals("BALANCER_SERVER_ERROR")
                || getInternalData().getErrorCode().equals("BALANCER_RESET_ERROR")){

            // After a server or reset error, the code is reset to NONE so the next call sets a
            // fresh one. The plain request is used when all hosts are OK, the alternative request
            // when only some are valid, and the command waits when none are valid.
            if(model.streaming.allUrlsAreOK()){
                TLog.d(this, "All urls are OK");
                getInternalData().setErrorCode("NONE");
                getBalancedUrl();
            }else{
                if(!model.streaming.hasValidUrls()){
                    TLog.d(this, "Can't balance. Delay until balancer would be ready");
                    canBeDelayed = true;
                    completeExecution();
                    return;
                }else{
                    TLog.d(this, "Some urls are OK");
                    getInternalData().setErrorCode("NONE");
                    getAlternativeBalancedUrl();
                }
            }
        }else{
            if(getInternalData().getErrorCode().equals("NONE")){
                getBalancedUrl();
            }else{
                // Any other code skips the balancer, and the check below either goes on with an
                // existing streamUrl or delays.
                TLog.e(this, "Wrong situation");
            }
        }
        TLog.d(this, "Stream url is", getInternalData().streamUrl);
        // A missing host with code NONE, such as from an unparseable reply, is recorded as
        // BALANCER_SERVER_ERROR so the next run balances again. This branch always delays the
        // command.
        if(getInternalData().streamUrl == null || getInternalData().streamUrl.isEmpty()){
            TLog.e(this, "Didn't get stream url", getInternalData().getErrorCode());
            if(getInternalData().getErrorCode().equals("NONE")){
                getInternalData().setErrorCode("BALANCER_SERVER_ERROR");
            }

            canBeDelayed = true;

            completeExecution();
        }else{
            load();
        }
    }

    private void load(){
        if(isKilled) {
            TLog.d(this, "Handle interrupt with intention to delay:", intentionToDelay);
            canBeDelayed = intentionToDelay;
            completeExecution();
            return;
        }

        TLog.d(this, "Loading");
        getInternalData().setState(3);
        // The list is built only once. A resumed run reuses the stored segments with their
        // uploaded flags, so finished segments are skipped.
        ensureSegments();
        // segments stay null when the file is empty; execution is already completed then
        if(getInternalData().segments == null) return;
        for(UploadSegmentData segmentData:getInternalData().segments){
            if(segmentData.uploaded) continue;

            // The cap is checked before the next attempt. A report command runs synchronously,
            // then the upload stops without delay.
            if(segmentData.tryNumber >= MAX_NUMBER_OF_TRIES) {
                TLog.e(this, "Exceeded max number of tries for the segment ", segmentData.rangeFrom, "-", segmentData.rangeTo, "unique:", getInternalData().session);
                String message = "HTTP POST Response " + segmentData.responseCode + "\n Url " + getInternalData().streamUrl + "\n Unique " + getInternalData().session + "_" + getInternalData().mongoId + "\n Meaning Exceeded max number of tries";
                IUploadCommand errorReporter = CommandsFactory.getInstance().getCommand(11, 3, new ReportData(message), null);

                errorReporter.run();
                canBeDelayed = false;
                completeExecution();
                return;
            }

            // The upload runs synchronously, and its outcome is read back from
            // segmentData.uploaded and the shared error code.
            uploadSegment(segmentData);

            // A kill during the upload skips error handling; the check after the loop completes
            // the command.
            if(isKilled) break;

            if(!segmentData.uploaded) {
                // True means the handler has already completed execution. Otherwise the loop goes
                // on to the next segment.
                if(manageSegmentUploadingErrors(segmentData)) return;
            }
        }

        if(isKilled) {
            TLog.d(this, "Handle interrupt with intention to delay:", intentionToDelay);
            canBeDelayed = intentionToDelay;
            completeExecution();
            return;
        }

        // Segments still left after the loop, for example after SEND_SEGMENT_ERROR, delay the
        // command, and the next run resumes in state 3.
        if (checkSegmentsAreUploaded()) {
            finish();
        }else{
            canBeDelayed = true;
            completeExecution();
        }
    }

    private boolean checkSegmentsAreUploaded(){
        // Success requires every segment uploaded and at least one response code of 200. If all
        // are uploaded but none got 200, the last segment is reset to unsent with zero progress
        // and zero tries. For example, three uploaded segments with no 200 return false and queue
        // the third segment again.
        boolean allsegmentsAreUploaded = true, hasFinalStatusCode = false;
        if (getInternalData().segments == null || getInternalData().segments.size() == 0)
            return false;
        for (UploadSegmentData segmentData : getInternalData().segments){
            allsegmentsAreUploaded &= segmentData.uploaded;
            hasFinalStatusCode |= (segmentData.responseCode == 200);
        }
        if (allsegmentsAreUploaded && !hasFinalStatusCode && getInternalData().segments != null && getInternalData().segments.size() != 0) {
            UploadSegmentData segmentData = getInternalData().segments.get(getInternalData().segments.size() - 1);
            segmentData.uploaded = false;
            segmentData.uploadProgress = 0;
            segmentData.tryNumber = 0;
        }
        return allsegmentsAreUploaded && hasFinalStatusCode;
    }

    private void finish() {
        TLog.d(this, "Finishing");
        getInternalData().setState(4);
        // The remote record fetch runs synchronously. State 4 then makes completeExecution report
        // the upload as finished.
        Runnable sendRequest = new GetRecordDataRemoteRunnable(getInternalData().mongoId);
        sendRequest.run();
        completeExecution();
    }

    private void getBalancedUrl(){
        TLog.d(this, "Get balanced url");
        BalancerGetUrlV2 balancer = new BalancerGetUrlV2(getInternalData());
        balancer.run();
    }
    private void getAlternativeBalancedUrl(){
        TLog.d(this, "Get alternative balanced url");
        BalancerGetAlternativeUrlV2 balancer = new BalancerGetAlternativeUrlV2(getInternalData());
        balancer.run();
    }

    /**
     * Returns true only when execution is already completed and the loop must stop.
     * BALANCER_SERVER_ERROR marks the host failed, clears it, reports, and returns to state 2 with
     * delay so the next run balances again. CLIENT_IO_ERROR completes without delay.
     * SEND_SEGMENT_ERROR and unknown codes only log. Code NONE does nothing.
     */
    private boolean manageSegmentUploadingErrors(UploadSegmentData segmentData){
        String meaningMessage;
        boolean interrupt = false, sendReport = false;
        if(!getInternalData().getErrorCode().equals("NONE")){
            if(getInternalData().getErrorCode().equals("BALANCER_SERVER_ERROR")){
                meaningMessage = "Segment hasn't been sent. Need to balance and send again.";
                model.streaming.setFailedUrl(getInternalData().streamUrl);
                getInternalData().streamUrl = null;
                sendReport = true;
                interrupt = true;
            }else if(getInternalData().getErrorCode().equals("SEND_SEGMENT_ERROR")){
                meaningMessage = "Segment hasn't been sent. Just try again later";
            }else if(getInternalData().getErrorCode().equals("CLIENT_IO_ERROR")){
                meaningMessage = "Seems like local file does not exist";
                canBeDelayed = false;
                interrupt = true;
                completeExecution();
            }else{
                meaningMessage = "Unexpected behavior";
            }

            TLog.e(this, meaningMessage);

            if(sendReport){
                String message = "HTTP POST Response " + segmentData.responseCode + "\n Url " + getInternalData().streamUrl + "\n Unique " + getInternalData().session + "_" + getInternalData().mongoId + "\n Meaning " + meaningMessage;
                IUploadCommand errorReporter = CommandsFactory.getInstance().getCommand(11, 3, new ReportData(message), null);

                errorReporter.run();
                getInternalData().setState(2);
                canBeDelayed = true;
                completeExecution();
            }
        }
        return interrupt;
    }
    private void uploadSegment(UploadSegmentData segmentData){
        V2UploadVideoSegment uploadSegment = new V2UploadVideoSegment(getInternalData(), segmentData.segmentOrder);
        uploadSegment.run();
    }

    private void ensureSegments(){
        if(getInternalData().segments == null){
            ArrayList<UploadSegmentData> segmentsList = new ArrayList<UploadSegmentData>();
            File file = new File(getInternalData().localVideoPath);
            long total = file.length();
            // A 1,200,000-byte file gives ceil(2.4) = 3 segments: 0-499999, 500000-999999 and
            // 1000000-1199999. A 0-byte file gives 0 segments, which is fatal.
            int segmentsCount = (int) Math.ceil(total / (MAX_BYTES_TO_SEND * 1.0));
            if(segmentsCount == 0) {
                TLog.e(this, "File is empty?");
                canBeDelayed = false;
                getInternalData().setErrorCode("CLIENT_IO_ERROR");
                completeExecution();
                return;
            }

            UploadSegmentData sgm;
            for(int i=0; i < segmentsCount; i++){
                sgm = new UploadSegmentData();
                sgm.total = total;
                sgm.segmentOrder = i;
                sgm.rangeFrom = (long) i * MAX_BYTES_TO_SEND;
                sgm.rangeTo = Math.min((i + 1L) * MAX_BYTES_TO_SEND - 1, total - 1); //Cuz i-th segment starts from (i*MAX_BYTES_TO_SEND) bytes.
                // The proportion is the percentage of the file the segment covers. For the example
                // above the values are about 41.67, 41.67 and 16.67.
                sgm.progressProportion = ((sgm.rangeTo - sgm.rangeFrom) * 100) / (float) sgm.total;

                TLog.d(this, "Segment", sgm.rangeFrom, "-", sgm.rangeTo, "/", sgm.total);

                segmentsList.add(sgm);
            }

            getInternalData().segments = segmentsList;
        }
    }

    private void completeExecution(){
        int errorId;

        // A kill or a block ends without any controller callback.
        if(isKilled || checkUploadIsBlocked()){
            completeExecution(true, false);
            return;
        }

        // State 4 writes uploadState 4 locally, zeroes the shown progress and signals finish.
        if(getInternalData().getState() == 4){
            updateUploadState(4);
            app.uploadingController.postProgress(getInternalData().getRecordId(), 0);
            app.uploadingController.onFinish(getInternalData().getRecordId());
            completeExecution(true, true);
            return;
        }
        if(getInternalData().getErrorCode().equals("NETWORK_PROBLEM")){
            errorId = R.string.message_uploading_problem_use_cellular;
        }else if (getInternalData().getErrorCode().equals("CLOUD_LIMIT")) {
            errorId = R.string.dialog_cloud_limit;
        }else{
            // BALANCER_RESET_ERROR gets errorId 0; every other code not matched above gets the
            // generic uploading message.
            if(getInternalData().getErrorCode().equals("BALANCER_RESET_ERROR")){
                errorId = 0;
            }else{
                errorId = R.string.message_uploading_problem;
            }
        }

        // Delayable errors are reported, and the data is kept so the next run resumes from it.
        if(canBeDelayed){
            app.uploadingController.onError(getInternalData().getRecordId(), errorId);
        }else{
            if(getInternalData().getErrorCode().equals("CLIENT_IO_ERROR")){
                //No way to recover from such error.

                TLog.e(this, "Fatal exception", getInternalData().getErrorCode());


                app.uploadingController.onError(getInternalData().getRecordId(), errorId);
                app.uploadingController.remove(getInternalData().getRecordId());
                completeExecution(false, false);
                return;
            }

            // Any other non-delayable error pauses the upload and replaces the data with a new
            // UploadRecordDataV2 built only from the record id, then forces canBeDelayed to true.
            app.uploadingController.pause(getInternalData().getRecordId(), false);
            internalData = new UploadRecordDataV2(getInternalData().getRecordId());
            canBeDelayed = true;


        }
        completeExecution(canBeDelayed, false);
    }

    @Override
    public synchronized void kill(boolean intentionToDelay) {
        super.kill(intentionToDelay);

        getInternalData().kill(true);
    }
}
