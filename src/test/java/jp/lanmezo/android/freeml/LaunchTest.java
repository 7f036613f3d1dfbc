/*
 * Checks the first launch with no stored account: setting up the launcher must start the
 * account-add screen and must leave a photo in the saved-pictures folder in place. The test starts
 * the test server, clears accounts and removes the cache folder, then builds the launcher and
 * follows the intent it starts into the account-add activity.
 */
package jp.lanmezo.android.freeml;

import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import jp.lanmezo.android.freeml.util.ImageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchWithNoAccountOpensAccountAdd() throws Exception {
        TestSupport.startServer();
        TestSupport.clearAccounts();
        // a photo the user saved, and no dot-prefixed cache folder yet: the photo stays
        ImageManager.deleteFileRecursively(new File((String) ReflectionHelpers.getStaticField(ImageManager.class, "SD_FILEPATH")));
        File saved = new File((String) ReflectionHelpers.getStaticField(ImageManager.class, "SD_FILEPATH_SAV"), "Saved at launch.jpg");
        saved.getParentFile().mkdirs();
        saved.createNewFile();
        FreemlActivity launcher = Robolectric.buildActivity(FreemlActivity.class).setup().get();
        // delete() returns true only if the file still exists, so this one call checks that the
        // photo survived and also removes it for later tests.
        assertTrue("the saved photo stays", saved.delete());

        Intent next = TestSupport.nextStarted(launcher);
        assertEquals(AccountAddActivity.class.getName(), next.getComponent().getClassName());
        // The default of 0 makes a missing extra fail; the expected value is 33 as it stands.
        assertEquals(33, next.getIntExtra("from_activity", 0));

        AccountAddActivity accountAdd = TestSupport.launch(AccountAddActivity.class, next);
        Button login = (Button) accountAdd.findViewById(R.id.aa_save);
        assertEquals(accountAdd.getString(R.string.button_login), login.getText().toString());
        assertNotNull(accountAdd.findViewById(R.id.header_title));
    }
}
