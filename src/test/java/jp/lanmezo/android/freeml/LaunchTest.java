package jp.lanmezo.android.freeml;

import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchWithNoAccountOpensAccountAdd() {
        TestSupport.startServer();
        TestSupport.clearAccounts();
        FreemlActivity launcher = Robolectric.buildActivity(FreemlActivity.class).setup().get();

        Intent next = TestSupport.nextStarted(launcher);
        assertEquals(AccountAddActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(33, next.getIntExtra("from_activity", 0));

        AccountAddActivity accountAdd = TestSupport.launch(AccountAddActivity.class, next);
        Button login = (Button) accountAdd.findViewById(R.id.aa_save);
        assertEquals(accountAdd.getString(R.string.button_login), login.getText().toString());
        assertNotNull(accountAdd.findViewById(R.id.header_title));
    }
}
