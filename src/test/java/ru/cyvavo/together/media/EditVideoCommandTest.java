package ru.cyvavo.together.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.cyvavo.together.commands.trimvideo.EditVideoCommand;

/**
 * Trimming through EditVideoCommand (hardware path on this SDK) writes the output and reports
 * completion. Needs TogetherApplication, which EditVideoHardware reads.
 */
@RunWith(RobolectricTestRunner.class)
public class EditVideoCommandTest {

    @Test
    public void trimWritesOutputAndCallsBack() throws Exception {
        File input = File.createTempFile("input", ".mp4");
        byte[] content = new byte[]{0, 0, 0, 8, 'f', 'r', 'e', 'e', 1, 2, 3};
        FileOutputStream out = new FileOutputStream(input);
        out.write(content);
        out.close();
        File output = new File(input.getParentFile(), "trimmed_" + input.getName());

        final CountDownLatch done = new CountDownLatch(1);
        final String[] fault = new String[1];
        EditVideoCommand command = new EditVideoCommand(new EditVideoCommand.EditVideoCallback() {
            @Override
            public void onComplete() {
                done.countDown();
            }

            @Override
            public void onFault(String result) {
                fault[0] = result;
                done.countDown();
            }
        }, input.getAbsolutePath(), output.getAbsolutePath(), 0, 1000);
        command.run();

        assertTrue(done.await(30, TimeUnit.SECONDS));
        assertEquals(null, fault[0]);
        assertEquals("HLS_INIT_NO_ERRORS", command.errorResult);
        assertArrayEquals(content, Files.readAllBytes(output.toPath()));
    }
}
