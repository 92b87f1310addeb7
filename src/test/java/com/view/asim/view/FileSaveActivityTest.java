/*
 * Opens FileSaveActivity for a successfully received file message whose attachment points at a
 * temporary file. It confirms without choosing a folder. The file must then be copied, under its
 * own name, into the external storage root.
 */
package com.view.asim.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.os.Environment;

import com.view.asim.R;
import com.view.asim.model.Attachment;
import com.view.asim.model.ChatMessage;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The picker of the folder a received file is saved into. */
@RunWith(RobolectricTestRunner.class)
public class FileSaveActivityTest {

    /**
     * JUnit creates this folder before each test and deletes it afterwards.
     */
    @Rule
    public final TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void confirmWithNoFolderPickedSavesIntoTheShownFolder() throws Exception {
        // Marks external storage as mounted before the activity starts, and creates its root so
        // the copy has somewhere to land.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        File doc = dir.newFile("notes.txt");
        // Files.write and readAllLines both use UTF-8, so the Chinese line checks that the content
        // survives the copy unchanged.
        Files.write(doc.toPath(), Arrays.asList("小红的笔记"));
        ChatMessage msg = new ChatMessage();
        // Status success and a srcUri pointing at the temp file are what the activity receives
        // through the download_file_message extra.
        msg.setStatus("success");
        Attachment att = new Attachment();
        att.setSrcUri(doc.getPath());
        msg.setAttachment(att);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileSaveActivity.class)
                .putExtra("download_file_message", msg);

        FileSaveActivity activity = Robolectric.buildActivity(FileSaveActivity.class, intent).setup().get();
        activity.findViewById(R.id.fileok).performClick();

        assertEquals(Arrays.asList("小红的笔记"), Files.readAllLines(new File(root, "notes.txt").toPath()));
        // Nothing may be written under the name "null".
        assertFalse(new File(root, "null").exists());
    }
}
